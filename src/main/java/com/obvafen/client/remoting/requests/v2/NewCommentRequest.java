/*
 * Posts a Message.Comment on the item identified by itemID as the signed-in user. doRequest
 * returns client.newComment's string unchanged, without convertResult. Unlike the chat and offer
 * requests, this class does not override alterCache.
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

public class NewCommentRequest extends AbstractRequest<String> {
    private String itemID;
    private Message.Comment comment;

    public NewCommentRequest(VizaarApplication application, RESTClient client, String itemID, Message.Comment comment, DataRequestCallback<String> callback) {
        super(application, client, callback);
        this.itemID = itemID;
        this.comment = comment;
    }

    @Override
    public String doRequest() {
        return client.newComment(authUserId, authAccessToken, itemID, comment);
    }

    @Override
    protected String deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        // Returns null for any input; the reply is delivered only through doRequest's direct
        // return.
        return null;
    }
}
