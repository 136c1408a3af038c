/*
 * Gives models a JSON text form through Jackson, with null fields left out, and a JSONObject
 * parsed from that text.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

public class AbstractModel {
    @Override
    public String toString() {
        String result = null;
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        try {
            result = mapper.writeValueAsString(this);
        } catch (Exception e) {
            e.printStackTrace();
            // If Jackson fails, the default Object text is returned instead. That text then fails
            // to parse in toJsonObject, so that call yields null.
            result = super.toString();
        }
        return result;
    }

    public JSONObject toJsonObject() {
        JSONObject result = null;
        try {
            result = new JSONObject(toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
