/*
 * Fetches the list of countries: doRequest sends the inherited authUserId and authAccessToken to
 * getCountries, passes the response through convertResult, and deserializeResult reads a JSON
 * array into Country objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Country;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetCountriesRequest extends AbstractRequest<List<Country>> {

	public GetCountriesRequest(VizaarApplication application, RESTClient client,
			DataRequestCallback<List<Country>> callback) {
		super(application, client, callback);
	}

	@Override
	public List<Country> doRequest() {
		// No filter is sent, only the two credential fields.
		return convertResult(client.getCountries(authUserId, authAccessToken));
	}

	@Override
	protected List<Country> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the Country element type through erasure.
		return mapper.readValue(data, new TypeReference<List<Country>>() {
		});
	}

}
