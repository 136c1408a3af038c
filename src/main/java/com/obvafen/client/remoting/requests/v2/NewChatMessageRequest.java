/*
 * Posts a text message into the conversation named by conversationId for the signed-in user.
 * doRequest returns the string from client.newChatMessage directly, bypassing convertResult.
 * alterCache clears the whole request cache.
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

public class NewChatMessageRequest extends AbstractRequest<String> {
    private String conversationId;
    private String text;

    public NewChatMessageRequest(VizaarApplication application,
            RESTClient client, String conversationId, String text,
            DataRequestCallback<String> callback) {
        super(application, client, callback);
        this.conversationId = conversationId;
        this.text = text;
    }

    @Override
    public String doRequest() {
        return client.newChatMessage(authUserId, authAccessToken,
                conversationId, text);
    }

    @Override
    protected String deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        // Not used by doRequest, which returns the raw reply itself; yields null for any input.
        return null;
    }

    @Override
    public void alterCache(
            LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // Drops every cached entry, so no cached result from before the message was sent remains
        // in the cache.
        cache.invalidateAll();
    }
}
