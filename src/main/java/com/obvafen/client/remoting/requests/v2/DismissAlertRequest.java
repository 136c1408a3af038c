/*
 * Tells the server to dismiss one alert, given by its ID, for the signed-in user. doRequest
 * ignores the client's reply and returns null for its Void result.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class DismissAlertRequest extends AbstractRequest<Void>
{
    private String alertId;

    public DismissAlertRequest(final VizaarApplication application,
	                       final RESTClient client,
	                       final String alertId,
	                       final DataRequestCallback<Void> callback)
    {
	super(application, client, callback);
	
	this.alertId = alertId;
    }

    @Override
    public Void doRequest()
    {
	// Sends the user's authUserId and authAccessToken from the base class along with the alert ID.
	client.dismissAlert(authUserId, authAccessToken, alertId);
	return null;
    }

    @Override
    protected Void deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	return null;
    }
}
