/*
 * Sends a changed Address to the server, then evicts cached address lookups so later reads fetch
 * fresh data. doRequest returns the client's raw response string as is, without going through
 * convertResult, so deserializeResult returning null has no effect on the result. alterCache is
 * the hook through which the two address requests are evicted.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;

public class UpdateAddressRequest extends AbstractRequest<String>
{
    private Address address;

    public UpdateAddressRequest(final VizaarApplication application,
                                final RESTClient client,
                                final Address address,
                                final DataRequestCallback<String> callback)
    {
        super(application, client, callback);

        this.address = address;
    }

    @Override
    public String doRequest()
    {
        return client.updateAddress(authUserId, authAccessToken, address);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache)
    {
        // Guava's invalidate drops the entry whose key equals this throwaway request, so which
        // cached lookups go depends on how these request classes define equality; the null
        // arguments only build the key.
        cache.invalidate(new GetAddressRequest(application, client, null, null));
        cache.invalidate(new GetAddressesRequest(application, client, null, null, null));
    }

    @Override
    protected String deserializeResult(String result) throws JsonParseException, JsonMappingException, IOException
    {
        return null;
    }
}
