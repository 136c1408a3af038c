/*
 * Sends a new Address to the server for the signed-in user and returns the server's reply string
 * as is, without JSON mapping. The call uses the user id and access token inherited from
 * AbstractRequest. After the creation, alterCache removes address lookups from the shared request
 * cache so that later reads are not answered from entries stored before the new address existed.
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

public class CreateAddressRequest extends AbstractRequest<String>{

    private Address address;

    public CreateAddressRequest(VizaarApplication application, RESTClient client, Address address, DataRequestCallback<String> callback) {
        super(application, client, callback);
        this.address = address;
    }

    @Override
    public String doRequest() {
        return client.createAddress(authUserId, authAccessToken, address);
    }

    @Override
    public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
        // These probe keys are built with null arguments, and Guava removes an entry only if it
        // equals the probe, so which cached GetAddressRequest and GetAddressesRequest results are
        // dropped depends on AbstractRequest's equals.
        cache.invalidate(new GetAddressRequest(application, client, null, null));
        cache.invalidate(new GetAddressesRequest(application, client, null, null, null));
    }

    @Override
    protected String deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // doRequest returns the client's string directly rather than through convertResult, so
        // this parser just answers null.
        return null;
    }
}
