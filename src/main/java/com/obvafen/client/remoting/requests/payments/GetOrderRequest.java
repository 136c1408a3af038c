/*
 * Fetches a single Order for the signed-in user. The request carries both an order id and an order
 * number, and both are forwarded, together with the inherited credentials, to the client's
 * getOrder. The raw reply goes through convertResult, and deserializeResult maps JSON text to an
 * Order.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.Order;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetOrderRequest extends AbstractRequest<Order> {

    private String orderID;

    private String orderNumber;

    public GetOrderRequest(VizaarApplication application, RESTClient client, String orderID, String orderNumber, DataRequestCallback<Order> callback) {
        super(application, client, callback);
        this.orderID = orderID;
        this.orderNumber = orderNumber;
    }

    @Override
    public Order doRequest() {
        // Both identifiers are passed as stored, and neither is checked for null here.
        return convertResult(client.getOrder(authUserId, authAccessToken, orderID, orderNumber));
    }

    @Override
    protected Order deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // Malformed JSON or fields that don't fit Order make readValue throw.
        return mapper.readValue(data, Order.class);
    }

}
