/*
 * Registers a username for a user whose id and access token are passed in explicitly, instead of
 * using the inherited authUserId and authAccessToken. doRequest returns client.registerUsername's
 * reply directly, without convertResult. The class is marked @Deprecated.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

@Deprecated
public class RegisterUsernameRequest extends AbstractRequest<String> {
    private String userName;
    /**
     * Supplied by the caller, so it may name a different user than the inherited credentials do.
     */
    private String userId;
    private String accessToken;

    public RegisterUsernameRequest(VizaarApplication application,
            RESTClient client, String userName, String userId,
            String accessToken, DataRequestCallback<String> callback) {
        super(application, client, callback);
        this.userName = userName;
        this.userId = userId;
        this.accessToken = accessToken;

    }

    @Override
    public String doRequest() {
        return client.registerUsername(userId, accessToken, userName);
    }

    @Override
    protected String deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        // Not used by doRequest, which returns the raw reply; yields null for any input.
        return null;
    }
}
