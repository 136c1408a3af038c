/*
 * Reports one item to the server on behalf of the signed-in user and yields no value. No cache
 * entries are evicted here.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;

public class ReportItemRequest extends AbstractRequest<Void> {

    private String itemId;

    public ReportItemRequest(VizaarApplication application, RESTClient client,
                             String itemId, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.itemId = itemId;
    }

    @Override
    public Void doRequest() {
        client.reportItem(authUserId, authAccessToken, itemId);
        return null;
    }

    @Override
    protected Void deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // The server reply is discarded, so callers receive null.
        return null;
    }

    /**
     * Unequal to every object, itself included.
     */
    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int hashCode() {
        // The hash mixes the base hash with itemId.
        return Objects.hashCode(super.hashCode(),
                itemId);
    }
}
