/*
 * Loads the comments of one item for a range and parses the JSON array into Message.Comment
 * objects via convertResult.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetCommentsRequest extends AbstractRequest<List<Message.Comment>> {

    private Range  range;
    private String itemId;

    /**
     * The inherited equals applies, so any two comment requests compare equal whatever item or
     * range they name.
     */
    public GetCommentsRequest(VizaarApplication application, RESTClient client, String itemId, Range range, DataRequestCallback<List<Message.Comment>> callback) {
        super(application, client, callback);
        this.range = range;
        this.itemId = itemId;
    }

    @Override
    public List<Message.Comment> doRequest() {
        // Only the item id and range are sent; the auth id and token loaded by executeRequest are
        // not passed to this call.
        String result = client.getComments(itemId, range);
        return convertResult(result);
    }

    @Override
    protected List<Message.Comment> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(data, new TypeReference<List<Message.Comment>>() {});
    }

}
