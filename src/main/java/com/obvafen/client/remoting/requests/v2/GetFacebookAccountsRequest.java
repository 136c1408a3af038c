/*
 * Fetches Facebook accounts for the authenticated user: doRequest sends the inherited authUserId
 * and authAccessToken to getFacebookAccounts, passes the response through convertResult, and
 * deserializeResult reads a JSON array into FacebookAccount objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.FacebookAccount;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetFacebookAccountsRequest extends AbstractRequest<List<FacebookAccount>> {

	public GetFacebookAccountsRequest(VizaarApplication application, RESTClient client,
			DataRequestCallback<List<FacebookAccount>> callback) {
		super(application, client, callback);
	}

	@Override
	public List<FacebookAccount> doRequest() {
		// The two credential fields are the only arguments; the constructor stores nothing extra.
		return convertResult(client.getFacebookAccounts(authUserId, authAccessToken));
	}

	@Override
	protected List<FacebookAccount> deserializeResult(String data)
			throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the FacebookAccount element type so Jackson builds typed objects
		// rather than maps.
		return mapper.readValue(data, new TypeReference<List<FacebookAccount>>() {
		});
	}

}
