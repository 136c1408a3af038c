/*
 * Asks the server for an order's total in a chosen currency and returns it as a Price. The order
 * id and target currency are stored by the constructor and forwarded with the inherited
 * credentials to orderConvertedTotal. doRequest passes the raw reply to convertResult, and
 * deserializeResult reads JSON into a Price.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Price;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetOrderConvertedTotalRequest extends AbstractRequest<Price> {

    private String orderID;

    private String targetCurrency;

    public GetOrderConvertedTotalRequest(VizaarApplication application, RESTClient client, String orderID, String targetCurrency, DataRequestCallback<Price> callback) {
        super(application, client, callback);
        this.orderID = orderID;
        // Both values reach the client unchanged, and no check is made here that the currency code
        // is known.
        this.targetCurrency = targetCurrency;
    }

    @Override
    public Price doRequest() {
        return convertResult(client.orderConvertedTotal(authUserId, authAccessToken, orderID, targetCurrency));
    }

    @Override
    protected Price deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // readValue throws if the reply is not valid JSON or does not fit Price.
        return mapper.readValue(data, Price.class);
    }

}
