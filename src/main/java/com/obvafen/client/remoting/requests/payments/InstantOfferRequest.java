/*
 * Sends an instant offer request for one item on behalf of the signed-in user and returns the
 * resulting BiddingSummary. doRequest forwards the item id with the inherited credentials and
 * passes the raw reply to convertResult. deserializeResult reads JSON into a BiddingSummary.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.BiddingSummary;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;

import java.io.IOException;

public class InstantOfferRequest extends AbstractRequest<BiddingSummary>{

    private String itemID;

    public InstantOfferRequest(VizaarApplication application, RESTClient client, String itemID, DataRequestCallback<BiddingSummary> callback) {
        super(application, client, callback);
        this.itemID = itemID;
    }

    @Override
    public BiddingSummary doRequest() {
        return convertResult(client.instantOffer(authUserId, authAccessToken, itemID));
    }

    @Override
    protected BiddingSummary deserializeResult(String data) throws IOException{
        return mapper.readValue(data, BiddingSummary.class);
    }

}
