/*
 * Registers a new account by email: the constructor stores the passport, language, device id and
 * profile, and doRequest hands all four to the REST client's emailRegisterV2 call, passing the
 * response through the inherited convertResult. deserializeResult reads a JSON string into one
 * AuthResult.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.UpdateProfile;
import com.obvafen.client.model.v2.AuthResult;
import com.obvafen.client.model.v2.Passport;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;

public class EmailRegisterUserRequest extends AbstractRequest<AuthResult> {
	
	/**
	 * These fields are package-private, unlike the private fields of the other requests in this
	 * package, and are set once by the constructor.
	 */
	Passport passport;
	String language;
	String deviceId;
	UpdateProfile profile;
	
	public EmailRegisterUserRequest(VizaarApplication application, RESTClient client, Passport passport, String language, 
			String deviceId, UpdateProfile profile, DataRequestCallback<AuthResult> callback) {
		super(application, client, callback);
		
		this.passport = passport;
		this.language = language;
		this.deviceId = deviceId;
		this.profile = profile;
	}

	@Override
	public AuthResult doRequest() {
		// Unlike most requests in this package, no authUserId or authAccessToken is sent; the four
		// stored fields are the only arguments.
		return convertResult(client.emailRegisterV2(passport, language, deviceId, profile));
	}

	@Override
	protected AuthResult deserializeResult(String data) throws IOException {
		// The anonymous TypeReference subclass gives Jackson the target type to build from the
		// JSON text.
		return mapper.readValue(data, new TypeReference<AuthResult>() {
		});
	}

}
