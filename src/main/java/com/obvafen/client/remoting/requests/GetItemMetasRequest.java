/*
 * Fetches item metadata for a filter and a range with the stored auth id and token, parses the
 * reply into an ItemMetaList, and defines equality on the filter's type plus the range's start and
 * length. hashCode folds in the same three values, so equal requests also hash equally.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;

/**
 * Gets item metadata for a filter and range.
 */
public class GetItemMetasRequest extends AbstractRequest<ItemMetaList> {

    private ItemsFilter filter;
    private Range       range;

    public GetItemMetasRequest(VizaarApplication application, RESTClient client, ItemsFilter filter,
                               Range range, DataRequestCallback<ItemMetaList> callback) {
        super(application, client, callback);
        this.filter = filter;
        this.range = range;
    }

    @Override
    public ItemMetaList doRequest() {
        // In this client call the auth values come after the filter and range.
        return convertResult(client.getItemMetas(filter, range, authUserId, authAccessToken));
    }

    @Override
    protected ItemMetaList deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        ItemMetaList list = mapper.readValue(data, new TypeReference<ItemMetaList>() {});
        return list;
    }

    @Override
    public boolean equals(Object obj) {
        if (super.equals(obj)) {
            GetItemMetasRequest that = (GetItemMetasRequest)obj;
            // Only the filter's type is looked at, not its other settings. For example, two
            // requests with the same type, start 0 and length 20 are equal even if the rest of
            // their filters differ.
            return this.filter.getType() == that.filter.getType() && this.range.getStart() == that.range.getStart()
                   && this.range.getLength() == that.range.getLength();
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(super.hashCode(), filter.getType(), range.getStart(), range.getLength());
    }
}
