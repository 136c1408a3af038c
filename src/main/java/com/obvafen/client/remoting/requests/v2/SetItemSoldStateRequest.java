/*
 * Sets the sold state of one item through client.setItemSoldState, passing the isVisible flag, and
 * returns null. alterCache removes the cached GetItemRequest for the same itemId. equals never
 * reports a match, and hashCode combines the base hash with itemId.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.obvafen.client.remoting.requests.GetItemRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class SetItemSoldStateRequest extends AbstractRequest<Void> {
    private String itemId;
    /**
     * Sent to the client as the state flag for the item; no other code here reads it.
     */
    private boolean isVisible;

    public SetItemSoldStateRequest(VizaarApplication application, RESTClient client,
            String itemId, boolean isVisible,
            DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.itemId = itemId;
        this.isVisible = isVisible;
    }

    @Override
    public Void doRequest() {
        client.setItemSoldState(authUserId, authAccessToken, itemId, isVisible);
        return null;
    }

    @Override
    protected Void deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public void alterCache(
            LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // Builds a GetItemRequest for the same itemId with a null callback purely as a lookup key.
        // invalidate removes the entry equal to it and leaves other items cached.
        cache.invalidate(new GetItemRequest(application, client, itemId, null));
    }

    @Override
    public boolean equals(Object o) {
        // always execute
        return false;
    }

    @Override
    public int hashCode() {
        // Equal item ids give equal hashes, though equals still never treats two instances as the
        // same request.
        return Objects.hashCode(super.hashCode(), itemId);
    }
}
