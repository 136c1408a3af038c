/*
 * Fetches the signed-in user's search alerts. doRequest passes the caller's credentials to
 * client.getSearchAlerts and hands the reply to convertResult. deserializeResult reads a JSON
 * array of SearchAlert. The class also overrides alterCache so that the whole shared request cache
 * is cleared.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.SearchAlert;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.List;

public class GetSearchAlertsRequest extends AbstractRequest<List<SearchAlert>> {

    public GetSearchAlertsRequest(VizaarApplication application,
            RESTClient client, DataRequestCallback<List<SearchAlert>> callback) {
        super(application, client, callback);
    }

    @Override
    public List<SearchAlert> doRequest() {
        String result = client.getSearchAlerts(authUserId, authAccessToken);
        return convertResult(result);
    }

    @Override
    protected List<SearchAlert> deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        List<SearchAlert> recommendUsers = mapper.readValue(result,
                new TypeReference<List<SearchAlert>>() {
                });
        return recommendUsers;
    }

    @Override
    public void alterCache(
            LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // Every entry is removed, including cached results of unrelated request types, not only
        // earlier search-alert lists.
        cache.invalidateAll();
    }
}
