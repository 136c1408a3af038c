/*
 * Fetches Facebook groups for the authenticated user: doRequest sends the inherited authUserId and
 * authAccessToken to facebookGroups, passes the response through convertResult, and
 * deserializeResult reads a JSON array into FacebookGroup objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.FacebookGroup;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetFacebookGroupsRequest extends AbstractRequest<List<FacebookGroup>> {

	public GetFacebookGroupsRequest(VizaarApplication application, RESTClient client,
			DataRequestCallback<List<FacebookGroup>> callback) {
		super(application, client, callback);
	}

	@Override
	public List<FacebookGroup> doRequest() {
		// The client method here is facebookGroups, without the get prefix of most other calls;
		// the two credential fields are its only arguments.
		return convertResult(client.facebookGroups(authUserId, authAccessToken));
	}

	@Override
	protected List<FacebookGroup> deserializeResult(String data)
			throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the FacebookGroup element type through erasure.
		return mapper.readValue(data, new TypeReference<List<FacebookGroup>>() {
		});
	}

}
