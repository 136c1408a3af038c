/*
 * Tells the server to cancel the offer tied to one collection ID, then clears the whole request
 * cache. doRequest discards the client's reply and returns null for its Void result.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class CancelOfferRequest extends AbstractRequest<Void>
{
    private String collectionID;

    public CancelOfferRequest(final VizaarApplication application,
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
	client.cancelOffer(authUserId, authAccessToken, collectionID);
	return null;
    }

    @Override
    protected Void deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	return null;
    }
    
    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache)
    {
        // Clears every cached response rather than chosen entries, so all later requests go back
        // to the server; this is broader than evicting only offer-related lookups.
        cache.invalidateAll();
    }
}
