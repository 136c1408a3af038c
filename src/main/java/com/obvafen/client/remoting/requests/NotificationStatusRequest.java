/*
 * Sends a status update for one Notification with the inherited auth id and token. Nothing comes
 * back, so doRequest returns null and deserializeResult is a stub.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Notification;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;

public class NotificationStatusRequest extends AbstractRequest<Void> {
	/**
	 * The notification is fixed at construction and sent as given.
	 */
	private final Notification notification;

	public NotificationStatusRequest(Notification notification, VizaarApplication application, RESTClient client,
			DataRequestCallback<Void> callback) {
		super(application, client, callback);
		this.notification = notification;
	}

	@Override
	public Void doRequest() {
		client.setNotificationStatus(authUserId, authAccessToken, notification);
		return null;
	}

	@Override
	protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// this will never happen as it is already handled for
		// NotificationStatusRequest
		return null;
	}

	@Override
	public boolean equals(Object o) {
		// Always false, so no two instances compare equal and each instance is its own request,
		// even for the same notification.
		return false;
	}

	@Override
	public int hashCode() {
		// Mixes the base hash with the notification. Because equals is always false, unequal
		// objects sharing a hash still meets the equals and hashCode contract.
		return Objects.hashCode(super.hashCode(), this.notification);
	}
}
