/*
 * Asks the server whether a username is free, passing the username together with an Auth object
 * given at construction rather than the id and token that executeRequest loads into the base
 * fields.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Auth;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class CheckUsernameAvailabilityRequest extends AbstractRequest<Boolean> {

    private String       username;
    private Auth         auth;

    /**
     * Only the Auth passed in here reaches the client; the auth id and token set by executeRequest
     * are not sent.
     */
    public CheckUsernameAvailabilityRequest(VizaarApplication application, RESTClient client,
                                            String username, Auth auth,
                                            DataRequestCallback<Boolean> callback) {
        super(application, client, callback);
        this.username = username;
        this.auth = auth;
    }

    @Override
    public Boolean doRequest() {
        // The Boolean comes straight from the client, so convertResult is skipped and
        // deserializeResult's null never enters this path.
        return client.checkUsernameAvailability(username, auth);
    }

    @Override
    protected Boolean deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

}
