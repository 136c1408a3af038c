/*
 * Fetches the marketplaces tied to the authenticated user: doRequest sends the inherited
 * authUserId and authAccessToken to myMarketplaces, passes the response through convertResult, and
 * deserializeResult reads a JSON array into Marketplace objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetMyMarketplaces extends AbstractRequest<List<Marketplace>> {

	public GetMyMarketplaces(VizaarApplication application, RESTClient client,
			DataRequestCallback<List<Marketplace>> callback) {
		super(application, client, callback);
	}

	@Override
	public List<Marketplace> doRequest() {
		// Only the two credential fields are sent, whereas GetMarketplaces sends a country and no
		// credentials.
		return convertResult(client.myMarketplaces(authUserId, authAccessToken));
	}

	@Override
	protected List<Marketplace> deserializeResult(String data)
			throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the Marketplace element type through erasure.
		return mapper.readValue(data, new TypeReference<List<Marketplace>>() {
		});
	}

}
