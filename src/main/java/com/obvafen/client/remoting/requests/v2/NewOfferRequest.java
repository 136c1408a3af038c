/*
 * Submits a price offer on the item identified by itemID on behalf of the signed-in user.
 * doRequest returns the string from client.newOffer as is, without convertResult. alterCache
 * empties the entire request cache.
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

public class NewOfferRequest extends AbstractRequest<String> {
    private String itemID;
    private Price price;

    public NewOfferRequest(VizaarApplication application, RESTClient client, String itemID, Price price, DataRequestCallback<String> callback) {
        super(application, client, callback);
        this.itemID = itemID;
        this.price = price;
    }

    @Override
    public String doRequest() {
        return client.newOffer(authUserId, authAccessToken, itemID, price);
    }

    @Override
    protected String deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        // Not used by doRequest, which returns the raw reply; yields null for any input.
        return null;
    }

    @Override
    public void alterCache(
            LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // Clears all entries, including those of unrelated request types and other items, not just
        // data about this item.
        cache.invalidateAll();
    }
}
