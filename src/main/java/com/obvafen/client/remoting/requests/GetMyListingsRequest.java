/*
 * Fetches the signed-in user's own listings with the inherited auth id and token and parses the
 * JSON array into a list of ItemMeta. With no parameters of its own, it takes equality and hashing
 * from the base class.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetMyListingsRequest extends AbstractRequest<List<ItemMeta>> {

	public GetMyListingsRequest(VizaarApplication application, RESTClient client,
			DataRequestCallback<List<ItemMeta>> callback) {
		super(application, client, callback);
	}

	@Override
	public List<ItemMeta> doRequest() {
		return convertResult(client.getMyListings(authUserId, authAccessToken));
	}

	@Override
	protected List<ItemMeta> deserializeResult(String data)
			throws JsonParseException, JsonMappingException, IOException {
		// The TypeReference keeps the element type, which a List.class literal would lose to
		// erasure, so Jackson builds ItemMeta objects rather than maps.
		return mapper.readValue(data, new TypeReference<List<ItemMeta>>() {
		});
	}

}
