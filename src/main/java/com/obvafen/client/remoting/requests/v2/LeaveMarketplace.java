/*
 * Removes the signed-in user from the marketplace named by marketplaceId. doRequest calls
 * client.leaveMarketplace with the caller's credentials, discards any reply and returns null as
 * the Void result.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class LeaveMarketplace extends AbstractRequest<Void> {
    private String marketplaceId;

    public LeaveMarketplace(VizaarApplication application, RESTClient client, String marketplaceId, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.marketplaceId = marketplaceId;
    }

    @Override
    public Void doRequest() {
        client.leaveMarketplace(authUserId, authAccessToken, marketplaceId);
        // Void has no instances, so null is the only value this method can return.
        return null;
    }

    @Override
    protected Void deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

}
