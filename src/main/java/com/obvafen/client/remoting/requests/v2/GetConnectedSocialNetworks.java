/*
 * Fetches the social networks connected to an account: doRequest sends the inherited authUserId
 * and authAccessToken to getConnectedSocialNetworks, passes the response through convertResult,
 * and deserializeResult reads a JSON array into ConnectedSocialNetwork objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ConnectedSocialNetwork;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetConnectedSocialNetworks extends AbstractRequest<List<ConnectedSocialNetwork>> {

	public GetConnectedSocialNetworks(VizaarApplication application, RESTClient client,
			DataRequestCallback<List<ConnectedSocialNetwork>> callback) {
		super(application, client, callback);
	}

	@Override
	public List<ConnectedSocialNetwork> doRequest() {
		// The two credential fields are the only arguments; the constructor stores nothing extra.
		return convertResult(client.getConnectedSocialNetworks(authUserId, authAccessToken));
	}

	@Override
	protected List<ConnectedSocialNetwork> deserializeResult(String data)
			throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the ConnectedSocialNetwork element type so Jackson builds typed
		// objects rather than maps.
		return mapper.readValue(data, new TypeReference<List<ConnectedSocialNetwork>>() {
		});
	}

}
