/*
 * Creates an item from an Item model for the signed-in user through client.quickItem. The reply
 * goes to convertResult, and deserializeResult returns the text unchanged. alterCache drops only
 * GetItemMetasRequest entries. equals is overridden so that no request instance compares equal to
 * this one.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.obvafen.client.remoting.requests.GetItemMetasRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Map;

public class NewQuickItemRequest extends AbstractRequest<String> {
    private Item item;

    public NewQuickItemRequest(VizaarApplication application,
            RESTClient client, Item item, DataRequestCallback<String> callback) {
        super(application, client, callback);
        this.item = item;
    }

    @Override
    public String doRequest() {
        return client.quickItem(authUserId, authAccessToken, item);
    }

    @Override
    protected String deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        // Identity mapping: the reply string itself is the result, with no JSON parsing.
        return result;
    }

    @Override
    public void alterCache(
            LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // Walks the cache's map view and invalidates every GetItemMetasRequest key, whatever its
        // parameters; entries of all other request types stay cached.
        for (Map.Entry<AbstractRequest<?>, Optional<Object>> e : cache.asMap()
                .entrySet()) {
            AbstractRequest<?> request = e.getKey();
            if (request instanceof GetItemMetasRequest) {
                cache.invalidate(request);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // always execute
        return false;
    }

    @Override
    public int hashCode() {
        // Mixes the base hash with the item, so requests for equal items hash alike even though
        // equals still reports them as different.
        return Objects.hashCode(super.hashCode(), item);
    }
}
