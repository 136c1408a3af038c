package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.tool.UserInfoManager;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

/**
 * Ends the session on the server with the id and token stored when the request is made, as the
 * local session is cleared right after. There is no response body to parse.
 */
public class LogoutRequest extends AbstractRequest<Void> {
	String userId;
	String accessToken;

	public LogoutRequest(VizaarApplication application, RESTClient client, DataRequestCallback<Void> callback) {
		super(application, client, callback);

		userId = UserInfoManager.getInstance(application).getAuthId();
		accessToken = UserInfoManager.getInstance(application).getAuthToken();
	}

	@Override
	public Void doRequest() {
		client.logout(userId, accessToken);
		return null;
	}

	/**
	 * Drops every cached response so that data from this session is not served afterwards.
	 */
	@Override
	public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
		cache.invalidateAll();
	}

	@Override
	protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// this will never happen as it is already handled for
		// LogoutRequest
		return null;
	}

	/**
	 * Each logout counts as distinct, so two calls never compare equal.
	 */
	@Override
	public boolean equals(Object o) {
		return false;
	}
}
