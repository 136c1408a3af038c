/*
 * Asks the server whether an email address is free by handing the stored email to the client's
 * availability check and returning its Boolean as is.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Auth;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;

import java.io.IOException;

public class CheckEmailAvailabilityRequest extends AbstractRequest<Boolean> {

    private String       email;
    private Auth         auth;

    public CheckEmailAvailabilityRequest(VizaarApplication application, RESTClient client,
                                         String email, DataRequestCallback<Boolean> callback) {
        super(application, client, callback);
        this.email = email;
        this.auth = auth;
    }

    @Override
    public Boolean doRequest() {
        // The client already returns a Boolean, so no string goes through convertResult and the
        // null from deserializeResult plays no part here.
        return client.checkEmailAvailability(email);
    }

    @Override
    protected Boolean deserializeResult(String data) throws IOException {
        return null;
    }

}
