/*
 * Fetches a list of the signed-in user's addresses, limited by a Range and an AddressFilter.
 * doRequest forwards both along with the inherited credentials and hands the raw reply to
 * convertResult. deserializeResult reads a JSON array into a List of Address, and
 * CreateAddressRequest uses an all-null instance of this class as a cache probe.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.model.payment.AddressFilter;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetAddressesRequest extends AbstractRequest<List<Address>>{

    /**
     * Range and filter are passed to the client unchanged, and both are null in the cache probe
     * built by CreateAddressRequest.
     */
    private Range range;

    private AddressFilter filter;

    public GetAddressesRequest(VizaarApplication application, RESTClient client, Range range, AddressFilter filter, DataRequestCallback<List<Address>> callback) {
        super(application, client, callback);
        this.range = range;
        this.filter = filter;
    }

    @Override
    public List<Address> doRequest() {
        return convertResult(client.getAddresses(authUserId, authAccessToken, range, filter));
    }

    @Override
    protected List<Address> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // The anonymous TypeReference keeps the element type at run time, since List.class alone
        // would lose it to erasure and yield plain maps instead of Address objects.
        return mapper.readValue(data, new TypeReference<List<Address>>(){});
    }
}
