/*
 * Fetches one marketplace by id: doRequest sends the stored marketplaceId to the client's
 * marketplace call, passes the response through convertResult, and deserializeResult reads a JSON
 * object into a Marketplace.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Marketplace;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetMarketplace extends AbstractRequest<Marketplace> {

	private String marketplaceId;

	public GetMarketplace(VizaarApplication application, RESTClient client, String marketplaceId,
			DataRequestCallback<Marketplace> callback) {
		super(application, client, callback);

		this.marketplaceId = marketplaceId;
	}

	@Override
	public Marketplace doRequest() {
		// Only marketplaceId is sent; no credentials go with this call.
		return convertResult(client.marketplace(marketplaceId));
	}

	@Override
	protected Marketplace deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// Marketplace is read with a plain class literal instead of a TypeReference, since the
		// target is a single object rather than a generic list.
		return mapper.readValue(data, Marketplace.class);
	}

}
