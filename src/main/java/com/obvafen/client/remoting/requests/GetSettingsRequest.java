/*
 * Fetches the signed-in user's settings and maps the returned JSON onto a Settings object through
 * the shared mapper.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Settings;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetSettingsRequest extends AbstractRequest<Settings> {

	public GetSettingsRequest(VizaarApplication application, RESTClient client, DataRequestCallback<Settings> callback) {
		super(application, client, callback);
	}

	@Override
	public Settings doRequest() {
		String result = client.getSettings(authUserId, authAccessToken);
		return convertResult(result);
	}

	@Override
	protected Settings deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// Settings is not generic, so a class literal is enough here in place of a TypeReference;
		// bad JSON raises the declared Jackson exceptions.
		return mapper.readValue(data, Settings.class);
	}

}
