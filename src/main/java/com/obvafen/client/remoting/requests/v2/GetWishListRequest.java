/*
 * Fetches the part of the signed-in user's wish list selected by a Range, as ItemMeta entries.
 * doRequest sends the range with the caller's credentials to client.wishList and passes the reply
 * to convertResult. deserializeResult maps a JSON array to the item list.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetWishListRequest extends AbstractRequest<List<ItemMeta>> {
    /**
     * The only per-request parameter; the user comes from the inherited authUserId.
     */
    private Range range;

    public GetWishListRequest(VizaarApplication application, RESTClient client, Range range,
            DataRequestCallback<List<ItemMeta>> callback) {
        super(application, client, callback);
        this.range = range;
    }

    @Override
    public List<ItemMeta> doRequest() {
        return convertResult(client.wishList(authUserId, authAccessToken, range));
    }

    @Override
    protected List<ItemMeta> deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        List<ItemMeta> items = mapper.readValue(result, new TypeReference<List<ItemMeta>>() {});
        return items;
    }
}
