/*
 * Deletes one search alert on the server with the auth id and token that executeRequest loads,
 * returns no value, and then empties the whole request cache through alterCache, because any
 * cached result may depend on the alert. Its equals always answers false, so no two delete
 * requests, not even one instance compared with itself, count as the same entry.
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

public class DeleteSearchAlertRequest extends AbstractRequest<Void> {

    private String       searchId;

    public DeleteSearchAlertRequest(VizaarApplication application, RESTClient client,
                                    String searchId, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.searchId = searchId;
    }

    @Override
    public Void doRequest() {
        // Nothing from the client call is kept; the method returns null to satisfy the Void result
        // type.
        client.deleteSearchAlert(authUserId, authAccessToken, searchId);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> requestCache) {
        // Cached results may be affected, so clear the whole cache
        requestCache.invalidateAll();
    }

    @Override
    public boolean equals(Object obj) {
        return false;
    }

    @Override
    public int hashCode() {
        // hashCode still varies by searchId; since equals never returns true, this places no extra
        // constraint on the hashes.
        return Objects.hashCode(super.hashCode(), searchId);
    }

}
