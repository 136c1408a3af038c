/*
 * Creates a search alert from an ItemsFilter and parses the server reply into the new SearchAlert.
 * doRequest passes the filter with the user's credentials and sends the raw string to
 * convertResult. alterCache then clears the whole cache, and equals and hashCode are overridden so
 * these requests never match a cached entry.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ItemsFilter;
import com.obvafen.client.model.v2.SearchAlert;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class CreateSearchAlertRequest extends AbstractRequest<SearchAlert>
{
    private ItemsFilter filter;

    public CreateSearchAlertRequest(final VizaarApplication application,
            final RESTClient client,
            final ItemsFilter filter,
            final DataRequestCallback<SearchAlert> callback)
    {
        super(application, client, callback);

        this.filter = filter;
    }

    @Override
    public SearchAlert doRequest()
    {
        return convertResult(client.createSearchAlert(authUserId, authAccessToken, filter));
    }

    @Override
    protected SearchAlert deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
        return mapper.readValue(result, SearchAlert.class);
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache)
    {
        cache.invalidateAll();
    }

    /**
     * Never equal to another request, so no two requests share a cache entry.
     */
    @Override
    public boolean equals(Object o)
    {
        return false;
    }

    @Override
    public int hashCode()
    {
        // Combines the base hash with the filter's hash via Guava's Objects.hashCode, so requests
        // with different filters fall into different hash buckets.
        return Objects.hashCode(super.hashCode(), filter);
    }
}
