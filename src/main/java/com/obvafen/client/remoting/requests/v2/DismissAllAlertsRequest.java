/*
 * Tells the server to dismiss all alerts of the signed-in user. Only the user's credentials are
 * sent; the reply is dropped and doRequest returns null.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class DismissAllAlertsRequest extends AbstractRequest<Void>
{
    public DismissAllAlertsRequest(final VizaarApplication application,
	                           final RESTClient client,
	                           final DataRequestCallback<Void> callback)
    {
	super(application, client, callback);
    }

    @Override
    public Void doRequest()
    {
	// No further argument is needed, since the user's authUserId and authAccessToken select which
	// alerts are dismissed.
	client.dismissAllAlerts(authUserId, authAccessToken);
	return null;
    }

    @Override
    protected Void deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	return null;
    }
}
