/*
 * Shares a message, link and image to a list of networks for the signed-in user. doRequest
 * forwards all four values with the caller's credentials to client.shareGeneric, ignores any reply
 * and returns null. deserializeResult is not used on this path.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class ShareGenericRequest extends AbstractRequest<Void> {
    private String message;
    private String link;
    private String image;
    /**
     * Network names forwarded as given, so one call covers every listed network.
     */
    private List<String> networks;

    public ShareGenericRequest(VizaarApplication application, RESTClient client, String message, String link,
            String image, List<String> networks, DataRequestCallback<Void> callback) {
        super(application, client, callback);
        this.message = message;
        this.link = link;
        this.image = image;
        this.networks = networks;
    }

    @Override
    public Void doRequest() {
        client.shareGeneric(authUserId, authAccessToken, message, link, image, networks);
        return null;
    }

    @Override
    protected Void deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        return null;
    }

}
