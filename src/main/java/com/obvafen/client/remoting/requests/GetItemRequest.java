/*
 * Loads one item by id through the client's getItemV3 call with the stored auth id and token. The
 * JSON is parsed into an Item via convertResult, so parse failures surface as an RpcException.
 * Requests match when their item ids match.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.Item;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;

public class GetItemRequest extends AbstractRequest<Item> {

    private String itemId;

    public GetItemRequest(VizaarApplication application, RESTClient client, String itemId,
                          DataRequestCallback<Item> callback) {
        super(application, client, callback);
        this.itemId = itemId;
    }

    @Override
    public Item doRequest() {
        String result = client.getItemV3(authUserId, authAccessToken, itemId);
        return convertResult(result);
    }

    @Override
    protected Item deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // Reading by class is enough because Item is not a generic type.
        return mapper.readValue(data, Item.class);
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        GetItemRequest that = (GetItemRequest)obj;
        // A null item id on both sides counts as equal; hashCode uses the same id, so the two stay
        // consistent.
        return isEqual(this.itemId, that.itemId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), itemId);
    }
}
