package com.obvafen.client.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A page of a list request, sent as "r": {"start": first index, "length": page size}.
 */
public class Range {

    private static final int DEFAULT_LENGTH = 30;

    private final int start;
    private final int length;

    public Range(int start, int length) {
        this.start = start;
        this.length = length;
    }

    /**
     * The first page with the usual page size of 30.
     */
    public static Range getDefault() {
        return new Range(0, DEFAULT_LENGTH);
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }

    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("start", start);
            json.put("length", length);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
