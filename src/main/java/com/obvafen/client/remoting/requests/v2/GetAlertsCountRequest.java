/*
 * Fetches an alert count as a string from the REST client, sending the inherited authUserId and
 * authAccessToken, and hands the result to the callback given to the base constructor.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetAlertsCountRequest extends AbstractRequest<String> {

	public GetAlertsCountRequest(VizaarApplication application, RESTClient client,
			DataRequestCallback<String> callback) {
		super(application, client, callback);
	}

	@Override
	public String doRequest() {
		// The client's string is returned as is, without convertResult, so no JSON parsing happens
		// on this path.
		return client.alertsCount(authUserId, authAccessToken);
	}

	@Override
	protected String deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// Returns null for any input; this class does no deserialization of its own.
		return null;
	}
}
