/*
 * Turns the signed-in user's newsletter subscription on or off and yields no value. Afterwards the
 * cached settings result is evicted, so the next settings read is loaded again.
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

public class SetNewsletterStateRequest extends AbstractRequest<Void> {

    private boolean state;

    public SetNewsletterStateRequest(VizaarApplication application, RESTClient client, boolean state,
                                     DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.state = state;
    }

    @Override
    public Void doRequest() {
        // Only the state flag is sent, together with the authenticated user's id and token.
        client.setNewsletterState(authUserId, authAccessToken, state);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // settings changed, update cache
        cache.invalidate(new GetSettingsRequest(application, client, null));
    }

    /**
     * Unequal to every object, itself included.
     */
    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int hashCode() {
        // The hash mixes the base hash with state.
        return Objects.hashCode(super.hashCode(),
                state);
    }
}
