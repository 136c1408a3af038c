/*
 * Fetches the list of categories: doRequest reads credentials from UserInfoManager for the
 * inherited application, sends them to getCategories, passes the response through convertResult,
 * and deserializeResult reads a JSON array into Category objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.obvafen.client.tool.UserInfoManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetCategoriesRequest extends AbstractRequest<List<Category>> {

	public GetCategoriesRequest(VizaarApplication application, RESTClient client,
			DataRequestCallback<List<Category>> callback) {
		super(application, client, callback);

	}

	@Override
	public List<Category> doRequest() {
		// Credentials come from UserInfoManager each time doRequest runs, not from the inherited
		// authUserId and authAccessToken used by the other requests in this package; getInstance
		// is called once for the id and again for the token.
		return convertResult(client.getCategories(UserInfoManager.getInstance(application).getAuthId(),
				UserInfoManager.getInstance(application).getAuthToken()));
	}

	@Override
	protected List<Category> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the Category element type through erasure.
		return mapper.readValue(data, new TypeReference<List<Category>>() {
		});
	}

}
