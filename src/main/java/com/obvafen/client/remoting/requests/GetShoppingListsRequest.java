/*
 * Fetches shopping banners for a given resolution and parses the "lists" member of the reply into
 * ShoppingBanner objects. Unlike the other requests, doRequest reads the auth id and token from
 * UserInfoManager when it runs, not from the inherited fields.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ShoppingBanner;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.tool.UserInfoManager;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetShoppingListsRequest extends AbstractRequest<List<ShoppingBanner>> {
	private String resolution;

	public GetShoppingListsRequest(VizaarApplication application, RESTClient client, String resolution, DataRequestCallback<List<ShoppingBanner>> callback) {
		super(application, client, callback);
		this.resolution = resolution;
	}

	@Override
	public List<ShoppingBanner> doRequest() {
		// UserInfoManager is asked twice, once for the id and once for the token, each time with
		// the application.
		return convertResult(client.getShoppingLists(UserInfoManager.getInstance(application).getAuthId(), UserInfoManager.getInstance(application).getAuthToken(), this.resolution));
	}

	@Override
	protected List<ShoppingBanner> deserializeResult(String data) throws IOException {
		List<ShoppingBanner> shoppingBanners = null;
		try {
			JSONObject res = new JSONObject(data);
			// The reply must be an object whose "lists" member holds the banners. If the text is
			// not a JSON object or has no "lists" key, the JSONException is caught and null is
			// returned. Jackson's IOException still propagates.
			shoppingBanners = mapper.readValue(res.getString("lists"), new TypeReference<List<ShoppingBanner>>(){});
		} catch (JSONException e) {
		}
		return shoppingBanners;
	}
}
