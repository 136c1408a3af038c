/*
 * Submits a Message.Rating about another user on behalf of the signed-in user. doRequest passes
 * the caller's credentials, the rated userId and the rating to client.leaveRating. It then ignores
 * any reply and returns null, so deserializeResult is not used on this path.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class LeaveRatingRequest extends AbstractRequest<Void> {
    private Message.Rating rating;
    /**
     * The user being rated, not the author; the author is identified by the inherited authUserId.
     */
    private String userId;

    public LeaveRatingRequest(VizaarApplication application, RESTClient client, String userId, Message.Rating rating, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.rating = rating;
        this.userId = userId;
    }

    @Override
    public Void doRequest() {
        client.leaveRating(authUserId, authAccessToken, userId, rating);
        return null;
    }

    @Override
    protected Void deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

}
