/*
 * Looks up users whose names complete a partial username and delivers them through a
 * DataRequestCallback: doRequest sends username to getAutocompleteUsername, passes the response
 * through convertResult, and deserializeResult reads a JSON array into BasicUser objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetAutocompleteUsernameRequest extends AbstractRequest<List<BasicUser>> {

	private String username;

	public GetAutocompleteUsernameRequest(VizaarApplication application, RESTClient client, String username,
			DataRequestCallback<List<BasicUser>> callback) {
		super(application, client, callback);

		this.username = username;
	}

	@Override
	public List<BasicUser> doRequest() {
		// Same client call as GetAutocompleteUsernameAsyncRequest; the two classes differ only in
		// the callback handed to the base constructor.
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
