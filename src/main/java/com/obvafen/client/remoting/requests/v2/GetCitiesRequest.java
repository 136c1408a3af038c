/*
 * Fetches city names for a country and region: doRequest sends the inherited authUserId and
 * authAccessToken plus both stored values to getCities, passes the response through convertResult,
 * and deserializeResult reads a JSON array of strings.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetCitiesRequest extends AbstractRequest<List<String>> {

	private String country;
	private String region;

	public GetCitiesRequest(VizaarApplication application, RESTClient client, String country, String region,
			DataRequestCallback<List<String>> callback) {
		super(application, client, callback);

		this.country = country;
		this.region = region;
	}

	@Override
	public List<String> doRequest() {
		// Country and region are passed as given; null or empty values reach the client unchanged,
		// since nothing here checks them.
		return convertResult(client.getCities(authUserId, authAccessToken, country, region));
	}

	@Override
	protected List<String> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the String element type that a plain List class literal would lose
		// to erasure.
		return mapper.readValue(data, new TypeReference<List<String>>() {
		});
	}

}
