/*
 * Asks the server to move one order into a named state and turns the reply into an Order. The
 * constructors store the target state, the order ID and an optional Payment. doRequest maps the
 * state string to one of seven RESTClient calls, each sent with the base class's authUserId and
 * authAccessToken. The raw response string then goes to convertResult, and deserializeResult
 * supplies the Jackson parse into Order.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.Order;
import com.obvafen.client.model.payment.Payment;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class SetOrderStateRequest extends AbstractRequest<Order>
{
    /**
     * Compared case-sensitively against exact names in doRequest, so "Canceled" matches nothing; a
     * null value makes doRequest throw NullPointerException at the first equals call.
     */
    private String  state;
    private String  orderID;
    private Payment payment;

    /**
     * @param payment
     *            - sent along when {@code state} is "canceled", "declined"
     *            or "refunded"; ignored for the other states
     */
    public SetOrderStateRequest(final VizaarApplication application,
                                final RESTClient client,
                                final String state,
                                final String orderID,
                                final Payment payment,
                                final DataRequestCallback<Order> callback)
    {
        super(application, client, callback);

        this.state = state;
        this.orderID = orderID;
        this.payment = payment;
    }

    /**
     * Shorthand for states that carry no payment; it passes null, so if this form is used with
     * "canceled", "declined" or "refunded", the client call receives a null Payment.
     */
    public SetOrderStateRequest(final VizaarApplication application,
                                final RESTClient client,
                                final String state,
                                final String orderID,
                                final DataRequestCallback<Order> callback)
    {
        this(application, client, state, orderID, null, callback);
    }

    @Override
    public Order doRequest()
    {
        // Stays empty when state matches none of the seven names; then no client call is made and
        // this empty string is what convertResult receives.
        String rawResult = new String();

        if (state.equals("received"))
        {
            rawResult = client.orderReceived(authUserId, authAccessToken, orderID);
        } else if (state.equals("disputed"))
        {
            rawResult = client.orderDisputed(authUserId, authAccessToken, orderID);
        } else if (state.equals("meetup_confirmed"))
        {
            rawResult = client.orderMeetupConfirmed(authUserId, authAccessToken, orderID);
        } else if (state.equals("canceled"))
        {
            rawResult = client.orderCanceled(authUserId, authAccessToken, orderID, payment);
        } else if (state.equals("declined"))
        {
            rawResult = client.orderDeclined(authUserId, authAccessToken, orderID, payment);
        } else if (state.equals("refunded"))
        {
            rawResult = client.orderRefunded(authUserId, authAccessToken, orderID, payment);
        } else if (state.equals("completed"))
        {
            rawResult = client.orderCompleted(authUserId, authAccessToken, orderID);
        }

        return convertResult(rawResult);
    }

    @Override
    protected Order deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
        // Reads the whole response as a single Order object through the shared Jackson mapper.
        return mapper.readValue(result, Order.class);
    }
}
