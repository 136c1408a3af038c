/*
 * Fetches the followers of a user for a range and parses the JSON array into BasicUser objects
 * through convertResult.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetFollowersRequest extends AbstractRequest<List<BasicUser>> {

    /**
     * userId and range take no part in equality: the inherited equals makes any two follower
     * requests equal.
     */
    private String userId;
    private Range  range;

    public GetFollowersRequest(VizaarApplication application, RESTClient client,
                               String userId, Range range, DataRequestCallback<List<BasicUser>> callback) {
        super(application, client, callback);
        this.userId = userId;
        this.range = range;
    }

    @Override
    public List<BasicUser> doRequest() {
        // The user id and range come first in this client call, and the loaded auth id and token
        // follow them.
        String result = client.getFollowers(userId, range, authUserId, authAccessToken);
        return convertResult(result);
    }

    @Override
    protected List<BasicUser> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        List<BasicUser> users = mapper.readValue(data, new TypeReference<List<BasicUser>>() {});
        return users;
    }

}
