/*
 * Asks the server to set a payout, named by its ID, to a given state string. doRequest ignores the
 * client's reply and returns null, matching the Void result type, so callers learn only whether
 * the call completed.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class UpdatePayoutRequest extends AbstractRequest<Void>
{
    private String payoutID;
    private String state;

    public UpdatePayoutRequest(final VizaarApplication application,
	                       final RESTClient client,
	                       final String payoutID,
	                       final String state,
	                       final DataRequestCallback<Void> callback)
    {
	super(application, client, callback);
	
	this.payoutID = payoutID;
	this.state    = state;
    }

    @Override
    public Void doRequest()
    {
	// The state string is passed through unchecked; unlike the order-state request, no set of
	// allowed names is enforced here.
	client.updatePayout(authUserId, authAccessToken, payoutID, state);
	return null;
    }

    @Override
    protected Void deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	return null;
    }
}
