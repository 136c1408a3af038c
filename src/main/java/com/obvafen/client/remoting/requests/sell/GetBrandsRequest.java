/*
 * Fetches brands from the server, filtered by a name string and limited by a Range, and parses the
 * reply into a list of Brand. doRequest hands the client's raw string to convertResult, and
 * deserializeResult supplies the Jackson parse used for that list.
 */
package com.obvafen.client.remoting.requests.sell;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.sell.Brand;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetBrandsRequest extends AbstractRequest<List<Brand>>
{
    private String name;
    private Range  range;

    public GetBrandsRequest(final VizaarApplication application,
	                    final RESTClient client,
	                    final String name,
	                    final Range range,
	                    final DataRequestCallback<List<Brand>> callback)
    {
	super(application, client, callback);

	this.name  = name;
	this.range = range;
    }

    @Override
    public List<Brand> doRequest()
    {
	return convertResult(client.getBrands(authUserId, authAccessToken, name, range));
    }

    @Override
    protected List<Brand> deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	// The anonymous TypeReference subclass keeps the generic element type, which a plain
	// List.class would lose to erasure, so Jackson builds Brand objects rather than maps.
	return mapper.readValue(result, new TypeReference<List<Brand>>() {});
    }
}
