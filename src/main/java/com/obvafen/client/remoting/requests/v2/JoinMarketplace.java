/*
 * Asks the server to add the signed-in user to a marketplace, passing the marketplace id, email,
 * shared secret and referrer through to client.joinMarketplace. doRequest returns the client's
 * string reply directly without calling convertResult, so deserializeResult is not on this path.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class JoinMarketplace extends AbstractRequest<String> {
    private String marketplaceId;
    private String email;
    private String sharedSecret;
    private String referrer;

    public JoinMarketplace(VizaarApplication application, RESTClient client,
            String marketplaceId, String email, String sharedSecret,
            String referrer, DataRequestCallback<String> callback) {
        super(application, client, callback);
        this.marketplaceId = marketplaceId;
        this.email = email;
        this.sharedSecret = sharedSecret;
        this.referrer = referrer;
    }

    @Override
    public String doRequest() {
        return client.joinMarketplace(authUserId, authAccessToken, marketplaceId,
                email, sharedSecret, referrer);
    }

    @Override
    protected String deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        // Returns null for any input; the reply reaches the caller only through doRequest's direct
        // return.
        return null;
    }
}
