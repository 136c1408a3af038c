/*
 * Sends a new Price for the collection named by collectionID through RESTClient.updateOffer,
 * authenticated with the inherited user id and access token. The call returns nothing, so
 * deserializeResult yields null. After the call, alterCache empties the whole response cache
 * instead of selecting entries.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Price;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class UpdateOfferRequest extends AbstractRequest<Void> {

    private String collectionID;
    private Price price;

    public UpdateOfferRequest(
            VizaarApplication application,
            RESTClient client, String collectionID, Price price, DataRequestCallback<Void> callback) {

        super(application, client, callback);
        this.collectionID = collectionID;
        this.price = price;
    }

    @Override
    public Void doRequest() {
        client.updateOffer(authUserId, authAccessToken, collectionID, price);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // Drops every cached entry, whatever request type produced it, so nothing cached before
        // the offer change stays in the cache.
        cache.invalidateAll();
    }

}
