/*
 * Marks one conversation as read or unread for the signed-in user and yields no value. Afterwards
 * it clears the cached collection for that conversation id and every cached GetItemRequest entry.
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
import java.util.Map;

public class SetConversationReadStateRequest extends AbstractRequest<Void> {

    private String conversationId;
    private boolean state;

    public SetConversationReadStateRequest(VizaarApplication application, RESTClient client,
                                           String conversationId, boolean state, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.conversationId = conversationId;
        this.state = state;
    }

    @Override
    public Void doRequest() {
        client.setConversationReadState(authUserId, authAccessToken, conversationId, state);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // The collection key is built from conversationId with a null callback. It matches a
        // cached entry only through GetCollectionRequest's equals and hashCode.
        cache.invalidate(new GetCollectionRequest(application, client, conversationId, null));
        // invalidate all cached items
        for (Map.Entry<AbstractRequest<?>, Optional<Object>> entry : cache.asMap().entrySet()) {
            AbstractRequest<?> request = entry.getKey();
            if (request instanceof GetItemRequest) {
                cache.invalidate(request);
            }
        }
    }

    /**
     * Never equal to any object, even itself.
     */
    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int hashCode() {
        // The hash combines the base hash, conversationId and state.
        return Objects.hashCode(super.hashCode(),
                conversationId,
                state);
    }
}
