/*
 * Loads ratings for a chosen user and perspective on behalf of the signed-in user. doRequest sends
 * the inherited authUserId and authAccessToken with the target userID and perspective to
 * client.ratings, and passes the reply to convertResult. deserializeResult reads the text as a
 * JSON array of Rating.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Rating;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetRatingsRequest extends AbstractRequest<List<Rating>>{
    /**
     * The user whose ratings are requested, which is separate from authUserId, the caller.
     */
    private String userID;
    private String perspective;
    

    public GetRatingsRequest(VizaarApplication application, RESTClient client, String userID, String perspective,DataRequestCallback<List<Rating>> callback) {
        super(application, client, callback);
        this.userID = userID;
        this.perspective = perspective;

    }

    @Override
    public List<Rating> doRequest() {
        return convertResult(client.ratings(authUserId,authAccessToken,userID,perspective));
    }

    @Override
    protected List<Rating> deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        // The anonymous TypeReference subclass keeps the List<Rating> element type at runtime;
        // List.class alone would leave Jackson without the element type.
        List<Rating> ratings = mapper.readValue(result, new TypeReference<List<Rating>>() {});
        return ratings;
    }
}
