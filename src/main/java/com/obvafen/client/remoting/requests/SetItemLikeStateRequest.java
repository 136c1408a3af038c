/*
 * Sets whether the signed-in user likes one item, passes a share flag through to the server, and
 * yields no value. alterCache is overridden with an empty body, so this request leaves the cache
 * untouched. hashCode is inherited from the base class.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class SetItemLikeStateRequest extends AbstractRequest<Void> {

    private String itemId;
    private boolean likeState;
    private boolean share;

    /**
     * The constructor takes share before likeState, the reverse of the field order. Swapping the
     * two booleans at a call site still compiles without any warning.
     */
    public SetItemLikeStateRequest(VizaarApplication application, RESTClient client,
                                   String itemId, boolean share, boolean likeState, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.itemId = itemId;
        this.share = share;
        this.likeState = likeState;
    }


    @Override
    public Void doRequest() {
        client.setItemLikeState(authUserId, authAccessToken, itemId, share, likeState);
        return null;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    /**
     * Unequal to every object, itself included.
     */
    @Override
    public boolean equals(Object o) {
        return false;
    }
}
