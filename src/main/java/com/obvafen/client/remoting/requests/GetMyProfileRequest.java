/*
 * Loads the signed-in user's profile: doRequest sends only the inherited auth id and token to the
 * REST client and passes the reply string to convertResult, and deserializeResult maps that JSON
 * onto MyProfileResult with the shared Jackson mapper.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.MyProfileResult;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetMyProfileRequest extends AbstractRequest<MyProfileResult> {

	public GetMyProfileRequest(VizaarApplication application, RESTClient client, DataRequestCallback<MyProfileResult> callback) {
		super(application, client, callback);
	}

	@Override
	public MyProfileResult doRequest() {
		return convertResult(client.getMyProfile(authUserId, authAccessToken));
	}

	@Override
	protected MyProfileResult deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// Malformed or mismatched JSON surfaces as the declared Jackson exceptions, not as a null
		// result.
		return mapper.readValue(data, new TypeReference<MyProfileResult>(){});
	}

}
