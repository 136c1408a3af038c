/*
 * Fetches several items in one call: doRequest sends the inherited authUserId and authAccessToken
 * with the stored list of item ids to getItems, passes the response through convertResult, and
 * deserializeResult reads a JSON array into Item objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetItemsBatchRequest extends AbstractRequest<List<Item>> {

	private List<String> itemList;

	public GetItemsBatchRequest(VizaarApplication application, RESTClient client, List<String> itemList,
			DataRequestCallback<List<Item>> callback) {
		super(application, client, callback);

		// The list reference is kept, not copied, so changes the caller makes to it before
		// doRequest runs are what gets sent.
		this.itemList = itemList;
	}

	@Override
	public List<Item> doRequest() {
		// The id list goes to the client as is; an empty or null list is not checked here.
		return convertResult(client.getItems(authUserId, authAccessToken, itemList));
	}

	@Override
	protected List<Item> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the Item element type through erasure.
		return mapper.readValue(data, new TypeReference<List<Item>>() {
		});
	}

}
