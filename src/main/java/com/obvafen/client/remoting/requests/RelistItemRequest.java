/*
 * Asks the server to relist an item, optionally under a parent id, and hands back the server's
 * reply string unparsed. Relisting changes item lists, so afterwards every cached
 * GetItemMetasRequest result is dropped, whatever its parameters.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.Map;

public class RelistItemRequest extends AbstractRequest<String> {

    private Item item;
    private String parentId;

    public RelistItemRequest(VizaarApplication application, RESTClient client,
                             Item item, String parentId, DataRequestCallback<String> callback) {
        super(application, client, callback);
        this.item = item;
        this.parentId = parentId;
    }

    @Override
    public String doRequest() {
        // Returns the raw response, since deserializeResult below passes any string through
        // unchanged.
        return client.relistItem(authUserId, authAccessToken, item, parentId);
    }

    @Override
    protected String deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return data;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // invalidate item lists
        // TODO refactor, this invalidates multiple searches, even not necessary ones
        for (Map.Entry<AbstractRequest<?>, Optional<Object>> entry : cache.asMap().entrySet()) {
            AbstractRequest<?> request = entry.getKey();
            if (request instanceof GetItemMetasRequest) {
                cache.invalidate(request);
            }
        }
    }

    /**
     * Never equal to anything, so every relist counts as a distinct request.
     */
    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int hashCode() {
        // parentId is not part of the hash, so two relists of the same item under different
        // parents hash alike.
        return Objects.hashCode(super.hashCode(),
                item);
    }
}
