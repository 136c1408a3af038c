/*
 * Sends an edited Item to the server through RESTClient.updateItem, using the inherited user id
 * and access token, and yields no value. After the update, alterCache drops every cached
 * GetItemRequest and GetItemMetasRequest entry, so later item reads are not served from stale
 * cache entries. Entries cached for any other request type are kept.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.obvafen.client.remoting.requests.GetItemMetasRequest;
import com.obvafen.client.remoting.requests.GetItemRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Map;

public class UpdateItemRequest extends AbstractRequest<Void> {

    private Item item;

    public UpdateItemRequest(
            VizaarApplication application,
            RESTClient client, Item item, DataRequestCallback<Void> callback) {

        super(application, client, callback);
        this.item = item;
    }

    @Override
    public Void doRequest() {
        client.updateItem(authUserId, authAccessToken, item);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // The asMap view of a Guava cache is a concurrent map, so invalidating entries while
        // looping over it does not throw.
        for (Map.Entry<AbstractRequest<?>,Optional<Object>> entry : cache.asMap().entrySet()){
            AbstractRequest<?> request = entry.getKey();
            if (!(request instanceof GetItemRequest || request instanceof GetItemMetasRequest)) {
                continue;
            }
            cache.invalidate(request);
        }
    }

    /**
     * Returns false for every argument, so no two instances ever count as equal.
     */
    @Override
    public boolean equals(Object o) {
        // Not checkable
        return false;
    }

    @Override
    public int hashCode() {
        // Combines the inherited hash with the item's hash.
        return Objects.hashCode(super.hashCode(), item);
    }

}
