/*
 * Looks up users whose names complete a partial username, with no callback: doRequest sends
 * username to getAutocompleteUsername and passes the response through convertResult, and
 * deserializeResult reads a JSON array into BasicUser objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetAutocompleteUsernameAsyncRequest extends AbstractRequest<List<BasicUser>> {

	private String username;

	public GetAutocompleteUsernameAsyncRequest(VizaarApplication application, RESTClient client, String username) {
		// Null is passed as the callback, so the base class receives none and the caller uses
		// doRequest's return value.
		super(application, client, null);

		this.username = username;
	}

	@Override
	public List<BasicUser> doRequest() {
		// No credentials are sent; the stored username is the only argument.
		return convertResult(client.getAutocompleteUsername(username));
	}

	@Override
	protected List<BasicUser> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the BasicUser element type so Jackson builds BasicUser objects, not
		// untyped maps.
		return mapper.readValue(data, new TypeReference<List<BasicUser>>() {
		});
	}

}
