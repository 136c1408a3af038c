/*
 * Submits a new Brand to the server on behalf of the signed-in user. The call's reply is discarded
 * and doRequest returns null for its Void result, so the created brand is not handed back to the
 * caller.
 */
package com.obvafen.client.remoting.requests.sell;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.sell.Brand;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class CreateBrandRequest extends AbstractRequest<Void>
{
    private Brand brand;

    public CreateBrandRequest(final VizaarApplication application,
	                      final RESTClient client,
	                      final Brand brand,
	                      final DataRequestCallback<Void> callback)
    {
	super(application, client, callback);
	
	this.brand = brand;
    }

    @Override
    public Void doRequest()
    {
	// Uses the base class's authUserId and authAccessToken; the Brand object is passed to the
	// client as given.
	client.createBrand(authUserId, authAccessToken, brand);
	return null;
    }

    @Override
    protected Void deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	return null;
    }
}
