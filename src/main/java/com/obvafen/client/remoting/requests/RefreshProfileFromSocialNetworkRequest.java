/*
 * Asks the server to refresh the signed-in user's profile from the named social network. doRequest
 * sends the network with the inherited auth id and token and returns null, since there is no body
 * to parse. alterCache empties the whole request cache.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class RefreshProfileFromSocialNetworkRequest extends AbstractRequest<Void>{
	private String network;

	public RefreshProfileFromSocialNetworkRequest(VizaarApplication application, RESTClient client, String network,
			DataRequestCallback<Void> callback) {
		super(application, client, callback);
		this.network = network;
	}

	@Override
	public Void doRequest() {
		client.refreshProfileFromSocialNetwork(authUserId, authAccessToken, this.network);
		return null;
	}
	
	@Override
	protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// this will never happen as it is already handled for
		// RefreshProfileFromSocialNetworkRequest
		return null;
	}

	@Override
	public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
		// Every cached entry is dropped, so profile data read afterwards is fetched again rather
		// than served from the cache.
		cache.invalidateAll();
	}
	
	@Override
	public boolean equals(Object o){
		// No instance equals another, so repeated refreshes for the same network stay separate
		// requests.
		return false;
	}

	@Override
	public int hashCode() {
		// Combines the base hash with the network string; the always-false equals keeps this
		// consistent with the contract.
		return Objects.hashCode(super.hashCode(), this.network);
	}
}
