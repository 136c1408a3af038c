/*
 * Fetches the signed-in user's PaypalPaymentProfile using only the inherited user id and access
 * token. doRequest passes the client's raw reply to the inherited convertResult, and
 * deserializeResult maps JSON text onto a PaypalPaymentProfile with Jackson.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.PaypalPaymentProfile;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetPaypalPaymentProfileRequest extends AbstractRequest<PaypalPaymentProfile>{

    public GetPaypalPaymentProfileRequest(VizaarApplication application, RESTClient client, DataRequestCallback<PaypalPaymentProfile> callback) {
        super(application, client, callback);
    }

    @Override
    public PaypalPaymentProfile doRequest() {
        // The client method here is named paypalPaymentProfile, with no get prefix.
        return convertResult(client.paypalPaymentProfile(authUserId, authAccessToken));
    }

    @Override
    protected PaypalPaymentProfile deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // Jackson throws JsonParseException on malformed text and JsonMappingException when the
        // fields don't fit PaypalPaymentProfile.
        return mapper.readValue(data, PaypalPaymentProfile.class);
    }
}
