/*
 * Retrieves the users recommended to the signed-in user. The request carries no parameters beyond
 * its callback: doRequest sends only authUserId and authAccessToken to client.getRecommendUsers
 * and passes the reply to convertResult. deserializeResult maps a top-level JSON array to
 * RecommendedUser objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.RecommendedUser;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetRecommendUsersRequest extends
        AbstractRequest<List<RecommendedUser>> {
    public GetRecommendUsersRequest(VizaarApplication application,
            RESTClient client,
            DataRequestCallback<List<RecommendedUser>> callback) {
        super(application, client, callback);
    }

    @Override
    public List<RecommendedUser> doRequest() {
        String result = client.getRecommendUsers(authUserId, authAccessToken);
        return convertResult(result);
    }

    @Override
    protected List<RecommendedUser> deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        // A bare array is expected here; e.g. "[{...},{...}]" yields a list of two and "[]" an
        // empty list rather than null.
        List<RecommendedUser> recommendUsers = mapper.readValue(result,
                new TypeReference<List<RecommendedUser>>() {
                });
        return recommendUsers;
    }
}
