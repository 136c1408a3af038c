/*
 * Creates an order on the server from an OrderInsertion and returns the resulting Order. doRequest
 * sends the insertion with the inherited user id and access token and passes the client's raw
 * reply to the inherited convertResult. deserializeResult maps JSON text to an Order with Jackson.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.Order;
import com.obvafen.client.model.payment.OrderInsertion;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class CreateOrderRequest extends AbstractRequest<Order> {

    private OrderInsertion order;

    public CreateOrderRequest(VizaarApplication application, RESTClient client, OrderInsertion order, DataRequestCallback<Order> callback) {
        super(application, client, callback);
        this.order = order;
    }

    @Override
    public Order doRequest() {
        return convertResult(client.createOrder(authUserId, authAccessToken, order));
    }

    @Override
    protected Order deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // readValue throws JsonParseException on malformed JSON and JsonMappingException when the
        // fields don't fit Order.
        return mapper.readValue(data, Order.class);
    }
}
