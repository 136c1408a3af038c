/*
 * Fetches the sizes available for one subcategory and parses the server reply into a SizesWrapper.
 * doRequest sends the subcategory with the user's credentials and passes the raw string to
 * convertResult; deserializeResult is the Jackson parse it relies on.
 */
package com.obvafen.client.remoting.requests.sell;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.sell.SizesWrapper;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetSizesRequest extends AbstractRequest<SizesWrapper>
{
    private String subcategory;

    public GetSizesRequest(final VizaarApplication application,
	                   final RESTClient client,
	                   final String subcategory,
	                   final DataRequestCallback<SizesWrapper> callback)
    {
	super(application, client, callback);

	this.subcategory = subcategory;
    }

    @Override
    public SizesWrapper doRequest()
    {
	return convertResult(client.getSizes(authUserId, authAccessToken, subcategory));
    }

    @Override
    protected SizesWrapper deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	// SizesWrapper is not generic, so this TypeReference reads the same as passing
	// SizesWrapper.class.
	return mapper.readValue(result, new TypeReference<SizesWrapper>() {});
    }
}
