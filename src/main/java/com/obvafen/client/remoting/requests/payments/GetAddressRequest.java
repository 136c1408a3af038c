/*
 * Fetches one Address by its id for the signed-in user. doRequest passes the id and the inherited
 * credentials to the client and hands the raw reply to convertResult, while deserializeResult
 * reads JSON into an Address. CreateAddressRequest builds an instance of this class with a null id
 * as a cache-invalidation probe.
 */
package com.obvafen.client.remoting.requests.payments;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.payment.Address;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetAddressRequest extends AbstractRequest<Address> {

    /**
     * This is passed to the client as is, and it is null in the cache probe built by
     * CreateAddressRequest.
     */
    private String addressID;

    public GetAddressRequest(VizaarApplication application, RESTClient client, String addressID, DataRequestCallback<Address> callback) {
        super(application, client, callback);
        this.addressID = addressID;
    }

    @Override
    public Address doRequest() {
        return convertResult(client.getAddress(authUserId, authAccessToken, addressID));
    }

    @Override
    protected Address deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // Jackson throws if the text is not valid JSON or does not map onto Address.
        return mapper.readValue(data, Address.class);
    }

}
