/*
 * Asks the server for the signed-in user's unread notification count. The REST client already
 * returns an Integer, so doRequest skips convertResult, and deserializeResult is a stub that
 * returns null.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetUnreadNotificationCountRequest extends AbstractRequest<Integer> {

	public GetUnreadNotificationCountRequest(VizaarApplication application, RESTClient client,
			DataRequestCallback<Integer> callback) {
		super(application, client, callback);
	}

	@Override
	public Integer doRequest() {
		return client.getUnreadNotificationsCount(authUserId, authAccessToken);
	}

	@Override
	protected Integer deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// this will never happen as it is already handled for
		// GetUnreadNotificationCountRequest
		return null;
	}

	@Override
	public boolean equals(Object o) {
		// Returning false means no instance equals any other, so each count request stands on its
		// own even when built from the same application and client.
		return false;
	}
}
