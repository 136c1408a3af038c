/*
 * Sets one boolean state for a list of notification names under a single delivery type, for the
 * signed-in user. doRequest forwards the list, the delivery type and the flag to
 * client.setNotificationState and returns null. There is no reply to parse and no alterCache
 * override.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class SetNotificationStateRequest extends AbstractRequest<Void> {
    /**
     * Sent in one call together with the single shared state flag, so every listed name gets the
     * same value.
     */
    private List<String> notifications;
    private String deliveryType;
    private boolean state;

    public SetNotificationStateRequest(VizaarApplication application, RESTClient client, List<String> notifications,
            String deliveryType, boolean state, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.notifications = notifications;
        this.deliveryType = deliveryType;
        this.state = state;
    }

    @Override
    public Void doRequest() {
        client.setNotificationState(authUserId, authAccessToken, notifications, deliveryType, state);
        return null;
    }

    @Override
    protected Void deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

}
