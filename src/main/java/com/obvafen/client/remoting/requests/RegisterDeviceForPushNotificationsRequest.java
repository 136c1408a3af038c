/*
 * Sends the signed-in user's push-notification on/off flag for one device id to the server and
 * returns null, discarding any reply. After the call, the settings entry is evicted from the
 * shared request cache so the next settings read reloads it.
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

public class RegisterDeviceForPushNotificationsRequest extends AbstractRequest<Void> {

    private String deviceId;
    private boolean state;

    public RegisterDeviceForPushNotificationsRequest(VizaarApplication application, RESTClient client,
                                                     String deviceId, boolean state, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.deviceId = deviceId;
        this.state = state;
    }

    @Override
    public Void doRequest() {
        // authUserId and authAccessToken come from the AbstractRequest base, and the REST call's
        // return value is ignored.
        client.registerDeviceForPushNotificationsRequest(authUserId, authAccessToken, deviceId, state);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    /**
     * The fresh GetSettingsRequest, built with a null callback, serves only as a lookup key. It
     * removes a cached entry only if that class's equals and hashCode match it.
     */
    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // settings changed, update cache
        cache.invalidate(new GetSettingsRequest(application, client, null));
    }

    /**
     * Compares unequal to every object, itself included, so no two instances ever count as the
     * same request.
     */
    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(),
                deviceId,
                state);
    }
}
