/*
 * Fetches the signed-in user's overlays and turns the JSON reply into Overlay objects. The
 * constructor reads the user id and token from UserInfoManager once. doRequest sends them to
 * client.getOverlays and hands the raw text to the inherited convertResult. deserializeResult
 * unwraps the list from the reply object and maps it with Jackson.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.api.Overlay;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.obvafen.client.tool.UserInfoManager;
import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GetOverlaysRequest extends AbstractRequest<List<Overlay>> {
    
    /**
     * Read from UserInfoManager in the constructor rather than taken from the inherited
     * authUserId, so a credential change after construction does not reach an existing instance.
     */
    String userId;
    String accessToken;

    public GetOverlaysRequest(VizaarApplication application,
            RESTClient client, DataRequestCallback<List<Overlay>> callback) {
        super(application, client, callback);

        userId = UserInfoManager.getInstance(application).getAuthId();
        accessToken = UserInfoManager.getInstance(application)
                .getAuthToken();
    }

    @Override
    public List<com.obvafen.client.model.api.Overlay> doRequest() {
        String res = client.getOverlays(userId, accessToken);
        return convertResult(res);
    }
    
    @Override
    protected List<Overlay> deserializeResult(String result)
            throws IOException {
        List<com.obvafen.client.model.api.Overlay> overlays = null;
        try {
            JSONObject jo = new JSONObject(result);
            // The reply is an object wrapping the list, e.g. {"overlays":[{...},{...}]}. The array
            // is written back out as "[{...},{...}]" so Jackson can read it as a list of two
            // Overlay objects.
            String json = jo.optJSONArray("overlays").toString();
            overlays = mapper
                    .readValue(
                            json,
                            new TypeReference<List<com.obvafen.client.model.api.Overlay>>() {
                            });
        } catch (JSONException e) {
            // Nothing to do here
        }
        // Stays null when the text is not valid JSON, because the JSONException is caught above
        // instead of propagating.
        return overlays;
    }

}
