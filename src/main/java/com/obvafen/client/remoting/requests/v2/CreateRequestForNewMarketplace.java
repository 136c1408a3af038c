/*
 * Sends a request for a new marketplace, giving a name and an email address. doRequest calls the
 * client with just these two values and no user credentials, then returns null for its Void
 * result.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class CreateRequestForNewMarketplace extends AbstractRequest<Void>
{
    private String name;
    private String email;

    public CreateRequestForNewMarketplace(final VizaarApplication application,
	                                  final RESTClient client,
	                                  final String name,
	                                  final String email,
	                                  final DataRequestCallback<Void> callback)
    {
	super(application, client, callback);

	this.name  = name;
	this.email = email;
    }

    @Override
    public Void doRequest()
    {
	// Unlike most requests here, authUserId and authAccessToken are not sent, so this call does
	// not depend on a signed-in user.
	client.createRequestForNewMarketplace(name, email);
	return null;
    }

    @Override
    protected Void deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	return null;
    }
}
