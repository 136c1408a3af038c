/*
 * Reports an order as paid by sending an OrderPaidParameters object, with the inherited user id
 * and access token, to the client's orderPaid method. The result type is Void, so doRequest
 * ignores anything the client returns and answers null once the call comes back without throwing.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.OrderPaidParameters;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class SetOrderPaidRequest extends AbstractRequest<Void>{

    private OrderPaidParameters params;

    public SetOrderPaidRequest(VizaarApplication application, RESTClient client, OrderPaidParameters params, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.params = params;
    }

    @Override
    public Void doRequest() {
        client.orderPaid( authUserId, authAccessToken, params);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // There is nothing to parse for a Void result, so any response text maps to null.
        return null;
    }
}
