/*
 * Fetches the app version record from the server without any auth values and parses the JSON into
 * an AppVersion. Under the inherited equals, any two of these requests are equal.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.AppVersion;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetAppVersionRequest extends AbstractRequest<AppVersion> {

    public GetAppVersionRequest(VizaarApplication application, RESTClient client, DataRequestCallback<AppVersion> callback) {
        super(application, client, callback);
    }

    @Override
    public AppVersion doRequest() {
        return convertResult(client.getAppVersion());
    }

    @Override
    protected AppVersion deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // A TypeReference for a non-generic type reads the same as passing AppVersion.class.
        return mapper.readValue(data, new TypeReference<AppVersion>() {});
    }

}
