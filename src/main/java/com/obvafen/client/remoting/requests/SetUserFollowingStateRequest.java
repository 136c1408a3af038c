/*
 * Follows or unfollows another user for the signed-in account and yields no value. Afterwards it
 * evicts the cached following list and the cached friends list. Each is addressed by a request
 * built with null or false arguments that serves only as a lookup key.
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

public class SetUserFollowingStateRequest extends AbstractRequest<Void> {

    private String userId;
    private boolean state;

    public SetUserFollowingStateRequest(VizaarApplication application, RESTClient client, String userId, boolean state,
                                        DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.userId = userId;
        this.state = state;
    }

    @Override
    public Void doRequest() {
        client.setUserFollowingState(authUserId, authAccessToken, userId, state);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // These key objects match cached entries only through the equals and hashCode of
        // GetFollowingRequest and MyFriendsRequest.
        cache.invalidate(new GetFollowingRequest(application, client, null, null, null));
        cache.invalidate(new MyFriendsRequest(application, client, null, null, false, null, null));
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
        // The hash mixes the base hash with the target userId and state.
        return Objects.hashCode(super.hashCode(),
                userId,
                state);
    }
}
