/*
 * Fetches items similar to a given item, limited by a Range, and parses the JSON reply into an
 * ItemMetaList with Jackson. It overrides no cache hook, equals or hashCode, so it uses the base
 * class for all three.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class SimilarItemsRequest extends AbstractRequest<ItemMetaList> {

    private Range range;
    private String itemId;

    public SimilarItemsRequest(VizaarApplication application, RESTClient client, String itemId, Range range,
                               DataRequestCallback<ItemMetaList> callback) {
        super(application, client, callback);
        this.range = range;
        this.itemId = itemId;
    }

    @Override
    public ItemMetaList doRequest() {
        // Unlike the other requests in this package, no user id or access token is passed, so the
        // call is made without the signed-in user's credentials.
        return convertResult(client.getSimilarItems(itemId, range));
    }

    @Override
    protected ItemMetaList deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // Malformed JSON makes Jackson throw JsonParseException or JsonMappingException, both
        // IOExceptions, which leave this method.
        return mapper.readValue(data, new TypeReference<ItemMetaList>() {
        });
    }
}
