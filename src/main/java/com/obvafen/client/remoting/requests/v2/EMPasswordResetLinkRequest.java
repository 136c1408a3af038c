/*
 * Asks the server to send a password reset link to an email address and returns the client's
 * Boolean answer. No user credentials are sent.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class EMPasswordResetLinkRequest extends AbstractRequest<Boolean>
{
    private String email;

    public EMPasswordResetLinkRequest(final VizaarApplication application,
	                              final RESTClient client,
	                              final String email,
	                              final DataRequestCallback<Boolean> callback)
    {
	super(application, client, callback);

	this.email = email;
    }

    @Override
    public Boolean doRequest()
    {
	// Returns the client's result directly, without convertResult, so deserializeResult plays no
	// part in the value.
	return client.requestEMPasswordResetLink(email);
    }

    @Override
    protected Boolean deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	// Returns null, which is harmless as long as doRequest keeps bypassing convertResult.
	return null;
    }
}
