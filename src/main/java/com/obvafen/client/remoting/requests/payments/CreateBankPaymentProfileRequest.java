/*
 * Submits a BankPaymentProfile for the signed-in user through the REST client, passing the user id
 * and access token inherited from AbstractRequest. The request yields no value: doRequest ignores
 * anything the client call returns and answers null, which is the only value a Void result can
 * hold.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.BankPaymentProfile;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class CreateBankPaymentProfileRequest extends AbstractRequest<Void>{

    private BankPaymentProfile profile;

    public CreateBankPaymentProfileRequest(VizaarApplication application, RESTClient client, BankPaymentProfile profile, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.profile = profile;
    }

    @Override
    public Void doRequest() {
        client.createBankPaymentProfile(authUserId, authAccessToken, profile);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // There is nothing to parse for a Void result, so any response text maps to null.
        return null;
    }
}
