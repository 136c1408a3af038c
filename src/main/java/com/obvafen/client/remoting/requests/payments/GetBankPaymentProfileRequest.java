/*
 * Fetches the signed-in user's BankPaymentProfile. No arguments beyond the inherited user id and
 * access token are sent. doRequest passes the client's raw reply to convertResult, and
 * deserializeResult maps JSON text to a BankPaymentProfile with Jackson.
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

public class GetBankPaymentProfileRequest extends AbstractRequest<BankPaymentProfile>{

    public GetBankPaymentProfileRequest(VizaarApplication application, RESTClient client, DataRequestCallback<BankPaymentProfile> callback) {
        super(application, client, callback);
    }

    @Override
    public BankPaymentProfile doRequest() {
        // The client method here is named bankPaymentProfile, with no get prefix.
        return convertResult(client.bankPaymentProfile(authUserId, authAccessToken));
    }

    @Override
    protected BankPaymentProfile deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // readValue throws on malformed JSON or on fields that don't fit BankPaymentProfile.
        return mapper.readValue(data, BankPaymentProfile.class);
    }

}
