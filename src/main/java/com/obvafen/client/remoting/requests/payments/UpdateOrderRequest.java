/*
 * Tells the server to set the shipping address of an existing order, both given as ID strings. It
 * yields no value: doRequest discards whatever orderUpdate returns and reports null as its Void
 * result.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class UpdateOrderRequest extends AbstractRequest<Void>
{
    private String orderID;
    private String shippingAddressID;

    public UpdateOrderRequest(final VizaarApplication application,
	                      final RESTClient client,
	                      final String orderID,
	                      final String shippingAddressID,
	                      final DataRequestCallback<Void> callback)
    {
	super(application, client, callback);
	
	this.orderID           = orderID;
	this.shippingAddressID = shippingAddressID;
    }

    @Override
    public Void doRequest()
    {
	// Uses the caller's authUserId and authAccessToken held by the base class; any response text
	// is dropped.
	client.orderUpdate(authUserId, authAccessToken, orderID, shippingAddressID);
	return null;
    }

    @Override
    protected Void deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	return null;
    }
}
