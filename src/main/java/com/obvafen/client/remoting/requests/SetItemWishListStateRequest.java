/*
 * Adds an item to, or removes it from, the signed-in user's wish list and yields no value.
 * Afterwards two cached results are evicted: the single item, keyed by its id, and the wish list
 * from the v2 GetWishListRequest.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.v2.GetWishListRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class SetItemWishListStateRequest extends AbstractRequest<Void> {

    private String itemId;
    private boolean state;

    public SetItemWishListStateRequest(VizaarApplication application, RESTClient client,
                                       String itemId, boolean state, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.itemId = itemId;
        this.state = state;
    }

    @Override
    public Void doRequest() {
        client.setItemWishListState(authUserId, authAccessToken, itemId, state);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // Both keys are built with null arguments and serve only for lookup. They match cached
        // entries only through the equals and hashCode of their own classes.
        cache.invalidate(new GetItemRequest(application, client, itemId, null));
        cache.invalidate(new GetWishListRequest(application, client, null, null));
    }

    /**
     * Never equal to any object, itself included.
     */
    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int hashCode() {
        // The hash mixes the base hash with itemId and state.
        return Objects.hashCode(super.hashCode(),
                itemId,
                state);
    }
}
