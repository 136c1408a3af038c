/*
 * Fetches the user's alert categories for a range and filter, sending the auth id and token that
 * executeRequest stores, and maps the JSON reply into a list of AlertCategory. It keeps the
 * inherited equals and hashCode, under which any two instances are equal whatever their range or
 * filter.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.AlertCategory;
import com.obvafen.client.model.AlertFilter;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

/**
 * This request gets a list of the categories of alerts for a user.
 */
public class GetAlertsV4Request extends AbstractRequest<List<AlertCategory>> {

    private Range       range;
    private AlertFilter filter;

    public GetAlertsV4Request(VizaarApplication application, RESTClient client, Range range,
                              AlertFilter filter, DataRequestCallback<List<AlertCategory>> callback) {
        super(application, client, callback);
        this.range = range;
        this.filter = filter;
    }

    @Override
    public List<AlertCategory> doRequest() {
        // Invoke the end-point and return the results
        List<AlertCategory> cats = convertResult(client.alerts(authUserId, authAccessToken, range, filter));
        return cats;
    }

    @Override
    protected List<AlertCategory> deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
        List<AlertCategory> cats = mapper.readValue(data, new TypeReference<List<AlertCategory>>() {});
        return cats;
    }

}
