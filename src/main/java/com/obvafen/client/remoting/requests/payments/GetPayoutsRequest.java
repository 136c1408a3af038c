/*
 * Fetches every payout the server returns for the signed-in user, with no range or filter
 * arguments. doRequest calls the client's payouts method with the inherited credentials and hands
 * the raw reply to convertResult. deserializeResult reads a JSON array into a List of Payout.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.Payout;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetPayoutsRequest extends AbstractRequest<List<Payout>> {

    public GetPayoutsRequest(VizaarApplication application, RESTClient client, DataRequestCallback<List<Payout>> callback) {
        super(application, client, callback);
    }

    @Override
    public List<Payout> doRequest() {
        return convertResult(client.payouts(authUserId, authAccessToken));
    }

    @Override
    protected List<Payout> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // The anonymous TypeReference keeps the List's element type, so Jackson builds Payout
        // objects rather than maps.
        return mapper.readValue(data,  new TypeReference<List<Payout>>(){});
    }
}
