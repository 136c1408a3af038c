/*
 * Marks an order as shipped, sending the order id, tracking code and courier name, and returns the
 * Order from the server's reply. The constructor stores the three values unchanged. doRequest
 * forwards them with the inherited credentials to orderShipped and passes the raw reply to
 * convertResult, and deserializeResult maps JSON to an Order.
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

public class OrderShippedRequest extends AbstractRequest<Order>{

    private String orderID;

    private String trackingCode;

    private String courierName;

    public OrderShippedRequest(VizaarApplication application, RESTClient client, String orderID, String trackingCode, String courierName, DataRequestCallback<Order> callback) {
        super(application, client, callback);
        this.orderID = orderID;
        this.trackingCode = trackingCode;
        this.courierName = courierName;
    }

    @Override
    public Order doRequest() {
        // The argument order must match the client's orderShipped signature: order id, tracking
        // code, courier name.
        return convertResult(client.orderShipped( authUserId, authAccessToken, orderID, trackingCode, courierName));
    }

    @Override
    protected Order deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // readValue throws if the reply is malformed JSON or does not fit Order.
        return mapper.readValue(data, Order.class);
    }
}
