/*
 * Fetches the signed-in user's MolpayAccountDetails using only the inherited user id and access
 * token. doRequest hands the client's raw reply to the inherited convertResult, and
 * deserializeResult maps JSON text onto MolpayAccountDetails with Jackson.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.MolpayAccountDetails;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetMolpayAccountDetailsRequest extends AbstractRequest<MolpayAccountDetails> {

    public GetMolpayAccountDetailsRequest(VizaarApplication application, RESTClient client, DataRequestCallback<MolpayAccountDetails> callback) {
        super(application, client, callback);
    }

    @Override
    public MolpayAccountDetails doRequest() {
        return convertResult(client.getMolpayAccountDetails(authUserId, authAccessToken));
    }

    @Override
    protected MolpayAccountDetails deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // Jackson throws JsonParseException for malformed text and JsonMappingException when the
        // fields don't fit MolpayAccountDetails.
        return mapper.readValue(data,  MolpayAccountDetails.class);
    }
}
