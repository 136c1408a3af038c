/*
 * Loads one Collection by conversation id with the stored auth id and token, and parses the reply
 * through convertResult. Two requests are equal when both are this class and their conversation
 * ids match, with null matching null. hashCode uses the same id, so requests for one conversation
 * land on the same hash.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Collection;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;

public class GetCollectionRequest extends AbstractRequest<Collection> {

    private String conversationId;

    public GetCollectionRequest(VizaarApplication application, RESTClient client, String conversationId,
                                DataRequestCallback<Collection> callback) {
        super(application, client, callback);
        this.conversationId = conversationId;
    }

    @Override
    public Collection doRequest() {
        String result = client.getCollection(authUserId, authAccessToken, conversationId);
        return convertResult(result);
    }

    @Override
    protected Collection deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        return mapper.readValue(data, new TypeReference<Collection>() {});
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        GetCollectionRequest that = (GetCollectionRequest)obj;
        // isEqual treats two null ids as equal; otherwise it calls equals on the other request's
        // id with this one's as argument.
        return isEqual(this.conversationId, that.conversationId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), conversationId);
    }
}
