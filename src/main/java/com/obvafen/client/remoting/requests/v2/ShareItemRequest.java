/*
 * Shares one item to a list of ShareDestination targets through client.shareItem and returns null.
 * Both fields are final and set once in the constructor. equals never matches another instance,
 * while hashCode mixes in the item id and the destinations.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.ShareDestination;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.List;

public class ShareItemRequest extends AbstractRequest<Void> {
    private final String itemId;
    private final List<ShareDestination> destinations;

    /**
     * The parameter order differs from the other requests here: the callback comes before
     * destinations, and itemId comes last.
     */
    public ShareItemRequest(VizaarApplication application, RESTClient client,
            DataRequestCallback<Void> callback,
            List<ShareDestination> destinations, String itemId) {
        super(application, client, callback);
        this.itemId = itemId;
        this.destinations = destinations;
    }

    @Override
    public Void doRequest() {
        client.shareItem(authUserId, authAccessToken, itemId, destinations);
        return null;
    }

    @Override
    protected Void deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

    @Override
    public boolean equals(Object o) {
        // always execute
        return false;
    }

    @Override
    public int hashCode() {
        // Two shares of the same item to equal destination lists hash alike, but equals still
        // treats them as different requests.
        return Objects.hashCode(super.hashCode(), itemId, destinations);
    }
}
