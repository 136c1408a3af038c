/*
 * Requests per-item selling summaries for the signed-in seller, narrowed by a SellingSummaryFilter
 * and a Range. doRequest forwards the credentials, filter and range to client.getSellingSummary
 * and passes the reply to convertResult. deserializeResult maps a JSON array to SellerItemSummary
 * objects. The alterCache override empties the whole request cache.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.SellerItemSummary;
import com.obvafen.client.model.v2.SellingSummaryFilter;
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

public class GetSellingSummaryRequest extends AbstractRequest<List<SellerItemSummary>> {
    /**
     * Kept as given and forwarded unchanged to client.getSellingSummary together with range.
     */
    private SellingSummaryFilter filter;
    private Range range;

    public GetSellingSummaryRequest(VizaarApplication application,
            RESTClient client, SellingSummaryFilter filter, Range range,DataRequestCallback<List<SellerItemSummary>> callback) {
        super(application, client, callback);
        this.filter = filter;
        this.range = range;
    }

    @Override
    public List<SellerItemSummary> doRequest() {
        return convertResult(client.getSellingSummary(authUserId, authAccessToken, filter, range));
    }

    @Override
    protected List<SellerItemSummary> deserializeResult(String result)
            throws JsonParseException, JsonMappingException, IOException {
        List<SellerItemSummary> summary = mapper.readValue(result, new TypeReference<List<SellerItemSummary>>() {});
        return summary;
    }

    @Override
    public void alterCache(
            LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // Clears the entire cache, not only selling-summary entries, so every request cached so
        // far loses its stored result.
        cache.invalidateAll();
    }
}
