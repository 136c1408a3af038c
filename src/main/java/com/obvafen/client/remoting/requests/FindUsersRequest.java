/*
 * Searches users by text, country and range with the loaded auth id and token, then turns the
 * server's JSON array into DetailedUser objects through convertResult, which wraps any parse error
 * in an RpcException. Equality and hashing depend only on the class and the search string.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.DetailedUser;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.List;

public class FindUsersRequest extends AbstractRequest<List<DetailedUser>> {

    private String searchString;
    private String country;
    private Range  range;

    public FindUsersRequest(VizaarApplication application, RESTClient client, String searchString,
                            String country, Range range, DataRequestCallback<List<DetailedUser>> callback) {
        super(application, client, callback);
        this.searchString = searchString;
        this.country = country;
        this.range = range;
    }

    @Override
    public List<DetailedUser> doRequest() {
        String result = client.findUsers(authUserId, authAccessToken, searchString, country, range);
        return convertResult(result);
    }

    @Override
    protected List<DetailedUser> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        // The anonymous TypeReference keeps the element type so Jackson builds DetailedUser
        // entries instead of maps; a lone object is read as a one-element list because the shared
        // mapper enables ACCEPT_SINGLE_VALUE_AS_ARRAY.
        List<DetailedUser> users = mapper.readValue(data, new TypeReference<List<DetailedUser>>() {});
        return users;
    }

    @Override
    public boolean equals(Object obj) {
        if (!super.equals(obj)) return false;
        FindUsersRequest that = (FindUsersRequest)obj;
        // Country and range are not compared, so two searches for "ann" in different countries or
        // pages count as equal.
        return isEqual(this.searchString, that.searchString);
    }

    @Override
    public int hashCode() {
        // Hashes the same field that equals compares, so equal requests get equal hashes.
        return Objects.hashCode(super.hashCode(), searchString);
    }
}
