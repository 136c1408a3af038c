/*
 * Fetches the signed-in user's PayPal account details as a plain string, using only the inherited
 * user id and access token. doRequest returns the client's reply directly, without convertResult,
 * so no JSON mapping is applied.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetPaypalAccountDetailsRequest extends AbstractRequest<String> {

    public GetPaypalAccountDetailsRequest(VizaarApplication application, RESTClient client, DataRequestCallback<String> callback) {
        super(application, client, callback);
    }

    @Override
    public String doRequest() {
        return client.paypalAccountDetails(authUserId, authAccessToken);
    }

    @Override
    protected String deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // Because doRequest bypasses convertResult, this parser answers null.
        return null;
    }
}
