/*
 * Fetches the signed-in user's AccountBalance. The only inputs are the inherited user id and
 * access token. doRequest passes the client's raw reply to the inherited convertResult, and
 * deserializeResult maps JSON text to an AccountBalance with Jackson.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.AccountBalance;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetAccountBalanceRequest extends AbstractRequest<AccountBalance> {

    public GetAccountBalanceRequest(VizaarApplication application, RESTClient client, DataRequestCallback<AccountBalance> callback) {
        super(application, client, callback);
    }

    @Override
    public AccountBalance doRequest() {
        return convertResult(client.getAccountBalance(authUserId, authAccessToken));
    }

    @Override
    protected AccountBalance deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // Malformed JSON or fields that don't fit AccountBalance make readValue throw.
        return mapper.readValue(data, AccountBalance.class);
    }
}
