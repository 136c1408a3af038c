/*
 * Fetches the signed-in user's friends for the given networks and phone numbers, with a usersOnly
 * flag and a page range, then tags each parsed friend with a network label. doRequest passes every
 * constructor argument to getMyFriends in that call's own order. deserializeResult parses the
 * reply into MyFriends and then walks the FB, TW and PB groups, setting the network on each
 * friend.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.v2.Friend;
import com.obvafen.client.model.v2.MyFriends;
import com.obvafen.client.model.v2.MyFriendsWrapper;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class MyFriendsRequest extends AbstractRequest<MyFriends> {
	private boolean usersOnly;
	private Range range;
	private List<String> networks;
	private List<String> phones;

	public MyFriendsRequest(VizaarApplication application, RESTClient client, List<String> networks, List<String> phones,
			boolean usersOnly, Range range, DataRequestCallback<MyFriends> callback) {
		super(application, client, callback);
		this.usersOnly = usersOnly;
		this.range = range;
		this.networks = networks;
		this.phones = phones;
	}

	@Override
	public MyFriends doRequest() {
		return convertResult(client.getMyFriends(authUserId, authAccessToken, networks, phones, usersOnly, range));
	}

	@Override
	protected MyFriends deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		MyFriends myFriends = mapper.readValue(data, new TypeReference<MyFriends>(){});
		// A group is tagged only when its has-check passes. The labels "FB", "TW" and "PB" are set
		// on every Friend in that group's list.
		if(myFriends.hasFBFrineds()){
			completeFriends(myFriends.getFb(), "FB");
		}
		if(myFriends.hasTWFrineds()){
			completeFriends(myFriends.getTw(), "TW");
		}
		if(myFriends.hasPBFrineds()){
			completeFriends(myFriends.getPb(), "PB");
		}
		return myFriends;
	}

	private void completeFriends(MyFriendsWrapper myFriendsWrapper, String network) {
		// A null wrapper is skipped; getList must return a list, because the loop dereferences it.
		if(myFriendsWrapper != null){
			for(Friend friend : myFriendsWrapper.getList()){
				// The parsed objects are changed in place, so the MyFriends that is returned holds
				// the tagged friends.
				friend.setNetwork(network);
			}
		}
	}

}
