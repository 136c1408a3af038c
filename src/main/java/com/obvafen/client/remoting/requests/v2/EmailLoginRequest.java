/*
 * Logs a user in with a Passport, a locale and a device ID and parses the server reply into an
 * AuthResult. doRequest calls the client's logIn with these three values only, then passes the raw
 * string to convertResult, which relies on deserializeResult for the Jackson parse.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.AuthResult;
import com.obvafen.client.model.v2.Passport;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class EmailLoginRequest extends AbstractRequest<AuthResult>
{
    private Passport passport;
    private String   locale;
    private String   deviceId;

    public EmailLoginRequest(final VizaarApplication application,
	                     final RESTClient client,
	                     final Passport passport,
	                     final String locale,
	                     final String deviceId,
	                     final DataRequestCallback<AuthResult> callback)
    {
	super(application, client, callback);
	
	this.passport = passport;
	this.locale   = locale;
	this.deviceId = deviceId;
    }

    @Override
    public AuthResult doRequest()
    {
	// No authUserId or authAccessToken is sent, since this call is what obtains the user's login
	// result.
	return convertResult(client.logIn(passport, locale, deviceId));
    }

    @Override
    protected AuthResult deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
	// The TypeReference form parses the reply into one AuthResult object, the same as passing
	// AuthResult.class.
	return mapper.readValue(result, new TypeReference<AuthResult>() {});
    }
}
