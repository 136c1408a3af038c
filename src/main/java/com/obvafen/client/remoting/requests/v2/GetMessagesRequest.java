/*
 * Fetches the messages of one conversation: doRequest sends the inherited authUserId and
 * authAccessToken with the stored conversationId to getMessages, passes the response through
 * convertResult, and deserializeResult reads a JSON array into Message objects. equals and
 * hashCode extend the base class versions with conversationId, so two requests for different
 * conversations are not equal.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.List;

public class GetMessagesRequest extends AbstractRequest<List<Message>> {

	private String conversationId;

	public GetMessagesRequest(VizaarApplication application, RESTClient client, String conversationId,
			DataRequestCallback<List<Message>> callback) {
		super(application, client, callback);

		this.conversationId = conversationId;
	}

	@Override
	public List<Message> doRequest() {
		// conversationId is passed as given after the two credential arguments.
		return convertResult(client.getMessages(authUserId, authAccessToken, conversationId));
	}

	@Override
	protected List<Message> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the Message element type through erasure.
		return mapper.readValue(data, new TypeReference<List<Message>>() {
		});
	}

	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}

		// The cast relies on super.equals having returned true only for an object of this class;
		// any other type reaching this line would throw ClassCastException.
		GetMessagesRequest other = (GetMessagesRequest) o;

		// conversationId is compared through the inherited isEqual helper.
		return isEqual(conversationId, other.conversationId);
	}

	@Override
	public int hashCode() {
		// Guava combines both values like Arrays.hashCode, treating null as 0; with
		// super.hashCode() of 5 and a null conversationId the result is 31 * (31 + 5) + 0 = 1116.
		// Including conversationId here keeps equal requests hashing alike, matching equals.
		return Objects.hashCode(super.hashCode(), conversationId);
	}

}
