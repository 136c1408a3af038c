/*
 * Fetches one Payout by its id for the signed-in user. doRequest sends the id with the inherited
 * user id and access token to the client's payout method and passes the raw reply to
 * convertResult. deserializeResult maps JSON text to a Payout with Jackson.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.Payout;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetPayoutRequest extends AbstractRequest<Payout>{

    private String payoutID;

    public GetPayoutRequest(VizaarApplication application, RESTClient client, String payoutID, DataRequestCallback<Payout> callback) {
        super(application, client, callback);
        // The id is stored as given and sent to the client unchanged.
        this.payoutID = payoutID;
    }

    @Override
    public Payout doRequest() {
        return convertResult(client.payout(authUserId, authAccessToken, payoutID));
    }

    @Override
    protected Payout deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // readValue throws on malformed JSON or on fields that don't fit Payout.
        return mapper.readValue(data, Payout.class);
    }

}
