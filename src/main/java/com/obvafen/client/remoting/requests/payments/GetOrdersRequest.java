/*
 * Fetches a list of the signed-in user's orders, limited by a Range and an OrderFilter. doRequest
 * forwards both with the inherited credentials to getOrders and hands the raw reply to
 * convertResult. deserializeResult reads a JSON array into a List of Order.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.payment.Order;
import com.obvafen.client.model.payment.OrderFilter;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetOrdersRequest extends AbstractRequest<List<Order>>{

    /**
     * Range and filter are stored and passed to the client unchanged, and neither is checked for
     * null here.
     */
    private Range range;

    private OrderFilter filter;

    public GetOrdersRequest(VizaarApplication application, RESTClient client, Range range, OrderFilter filter, DataRequestCallback<List<Order>> callback) {
        super(application, client, callback);
        this.range = range;
        this.filter = filter;
    }

    @Override
    public List<Order> doRequest() {
        return convertResult(client.getOrders(authUserId, authAccessToken, range, filter));
    }

    @Override
    protected List<Order> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // The anonymous TypeReference keeps the element type at run time. Without it, erasure
        // would leave Jackson building plain maps instead of Order objects.
        return mapper.readValue(data, new TypeReference<List<Order>>(){});
    }
}
