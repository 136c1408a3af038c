/*
 * Fetches the regions and cities for one country, sending the country value with the inherited
 * auth id and token, and parses the reply into a CountryRegionsCities object. The country string
 * is stored unchanged and read only when doRequest runs. Equality and hashing come from the base
 * class, since this class overrides neither.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.CountryRegionsCities;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetRegionsCitiesRequest extends AbstractRequest<CountryRegionsCities> {
	private String country;

	public GetRegionsCitiesRequest(VizaarApplication application, RESTClient client, String country, DataRequestCallback<CountryRegionsCities> callback) {
		super(application, client, callback);
		this.country = country;
	}

	@Override
	public CountryRegionsCities doRequest() {
		return convertResult(client.getRegionsCities(authUserId, authAccessToken, country));
	}

	@Override
	protected CountryRegionsCities deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		return mapper.readValue(data, new TypeReference<CountryRegionsCities>() {
		});
	}

}
