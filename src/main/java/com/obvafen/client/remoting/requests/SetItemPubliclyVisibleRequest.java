/*
 * Shows or hides one item publicly for the signed-in user and yields no value. After the change it
 * evicts only that item's cached GetItemRequest entry, so cached lists that include the item stay
 * as they are.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class SetItemPubliclyVisibleRequest extends AbstractRequest<Void> {

    private String itemId;
    private boolean isVisible;

    public SetItemPubliclyVisibleRequest(VizaarApplication application, RESTClient client,
                                         String itemId, boolean isVisible,
                                         DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.itemId = itemId;
        this.isVisible = isVisible;
    }

    @Override
    public Void doRequest() {
        // The server reply is ignored, and deserializeResult also returns null.
        client.setItemPubliclyVisibleState(authUserId, authAccessToken, itemId, isVisible);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // A new GetItemRequest for itemId with a null callback is the eviction key. It removes the
        // cached entry only if GetItemRequest's equality depends on the item id rather than on the
        // callback.
        cache.invalidate(new GetItemRequest(application, client, itemId, null));
    }

    /**
     * Never equal to any object.
     */
    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int hashCode() {
        // The hash covers only the base hash and itemId, not isVisible.
        return Objects.hashCode(super.hashCode(),
                itemId);
    }
}
