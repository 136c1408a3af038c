/*
 * Tells the server to accept the offer tied to one collection ID. doRequest ignores the client's
 * reply and returns null for its Void result, so the request carries no data back.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class AcceptOfferRequest extends AbstractRequest<Void>
{
    private String collectionID;

    public AcceptOfferRequest(final VizaarApplication application,
	                      final RESTClient client,
	                      final String collectionID,
	                      final DataRequestCallback<Void> callback)
    {
	super(application, client, callback);
	
	this.collectionID = collectionID;
    }

    @Override
    public Void doRequest()
    {
	// The collection ID is the only request-specific value sent; the user is identified by the
	// base class's authUserId and authAccessToken.
	client.acceptOffer(authUserId, authAccessToken, collectionID);
	return null;
    }

    @Override
    protected Void deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	return null;
    }
}
