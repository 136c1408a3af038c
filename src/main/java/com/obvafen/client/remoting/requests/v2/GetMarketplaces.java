/*
 * Fetches the marketplaces for a country: doRequest sends the stored country to the client's
 * marketplaces call, passes the response through convertResult, and deserializeResult reads a JSON
 * array into Marketplace objects.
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

public class GetMarketplaces extends AbstractRequest<List<Marketplace>> {

	private String country;

	public GetMarketplaces(VizaarApplication application, RESTClient client, String country,
			DataRequestCallback<List<Marketplace>> callback) {
		super(application, client, callback);

		this.country = country;
	}

	@Override
	public List<Marketplace> doRequest() {
		// Only country is sent, as given and with no null check; no credentials go with this call,
		// unlike GetMyMarketplaces.
		return convertResult(client.marketplaces(country));
	}

	@Override
	protected List<Marketplace> deserializeResult(String data)
			throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the Marketplace element type through erasure.
		return mapper.readValue(data, new TypeReference<List<Marketplace>>() {
		});
	}

}
