/*
 * Represents a filter for item lists as a type string plus an ordered map of named modifiers. It
 * has two JSON paths that do not agree. Jackson writes and reads the modifiers map through the
 * nested serializer and deserializer, which carry only the "search" entry as a Search object.
 * getCompleteJSON builds an org.json object that includes every modifier and expands values whose
 * text parses as a JSON object. The modifiers map is mutable and created lazily, and the copy
 * constructor shares the modifier values between the two filters.
 */
package com.obvafen.client.model;

import com.obvafen.client.model.v2.Search;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Specifies the type and the modifiers of an items filter.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemsFilter implements Serializable {

    /**
     * MODIFIER_ constants are keys in the modifiers map, and TYPE_ constants are values for type.
     */
    public final static String MODIFIER_SEARCH = "search";
    public final static String MODIFIER_SORTING_ORDER = "sortOrder";
    public final static String MODIFIER_SORTING_By = "sortBy";
    public final static String MODIFIER_USERID = "userID";
    public final static String TYPE_FOLLOWING = "following";
    public final static String TYPE_POPULAR = "popular";
    public final static String TYPE_PRICE = "price";
    public final static String TYPE_RECENT = "recent";
    public final static String TYPE_SELLING = "selling";
    public final static String TYPE_RECOMMENDED = "recommended";
    public final static String TYPE_NEAREST = "nearest";
    public final static String TYPE_ITEMSEARCH = "itemsearch";
    public final static String TYPE_LIKES = "likes";

    public static final class MODIFIERVALUES {
        public static final class PRICE {
            /**
             * Ascending and descending values grouped under the price type.
             */
            public final static String ASCENDING = "ascending";
            public final static String DESCENDING = "descending";
        }
    }

    private static final long serialVersionUID = 1L;

    private String type;
    /**
     * Holds a LinkedHashMap when built here, so modifiers come out in insertion order. The field
     * stays null after the no-arg and String constructors until addModifier or setModifiers runs.
     */
    private Map<String, Object> modifiers;

    public ItemsFilter() {

    }

    /**
     * Builds a new map, so adding or removing keys on one filter does not affect the other, and
     * the copy's map is never null. The values are the same objects, so a Search stored under
     * "search" is shared and setSearchText on either filter changes both.
     */
    public ItemsFilter(ItemsFilter copy) {
        this.type = copy.getType();
        this.modifiers = new LinkedHashMap<String, Object>();
        if (copy.getModifiers() != null) {
            Iterator<Map.Entry<String, Object>> it = copy.getModifiers().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> pair = it.next();
                this.addModifier(pair.getKey(), pair.getValue());
            }
        }
    }

    public ItemsFilter(String type) {
        this.type = type;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("modifiers")
    @JsonDeserialize(using = ItemsFilterJsonDeserializer.class)
    @JsonSerialize(using = ItemsFilterSerializer.class)
    public Map<String, Object> getModifiers() {
        return modifiers;
    }

    @JsonProperty("modifiers")
    @JsonDeserialize(using = ItemsFilterJsonDeserializer.class)
    @JsonSerialize(using = ItemsFilterSerializer.class)
    public void setModifiers(Map<String, Object> modifiers) {
        this.modifiers = modifiers;
    }

    /**
     * Creates the map on first use, and a repeated key replaces the earlier value in its original
     * position.
     */
    @JsonIgnore
    public void addModifier(String key, Object value) {
        if (modifiers == null) {
            modifiers = new LinkedHashMap<String, Object>();
        }
        modifiers.put(key, value);
    }

    /**
     * Returns null both for a missing key and for a key mapped to null; hasModifier likewise
     * returns false in both cases.
     */
    @JsonIgnore
    public Object getModifier(String key) {
        Object modifier = null;
        if (modifiers != null && modifiers.containsKey(key)) {
            modifier = modifiers.get(key);
        }

        return modifier;
    }

    /**
     * Only updates a search modifier that already exists and does nothing otherwise. The stored
     * value is cast to Search, so any other type under that key throws ClassCastException.
     */
    @JsonIgnore
    public void setSearchText(final String searchText) {

        if (modifiers != null && modifiers.containsKey(MODIFIER_SEARCH)) {
            ((Search) modifiers.get(MODIFIER_SEARCH)).setString(searchText);
        }
    }

    @JsonIgnore
    public boolean hasModifier(String key) {
        return modifiers != null && modifiers.containsKey(key)
                && modifiers.get(key) != null;
    }

    /**
     * Produces {"type": ..., "modifiers": {...}} and always includes a modifiers object, even an
     * empty one. Each value's toString() is tried as a JSON object. For example, a value whose
     * text is {"a":1} is nested as an object, while "ascending" stays a plain string. Because
     * addBodyMember uses putOpt, a null type or null modifier value is dropped rather than written
     * as null.
     */
    @JsonIgnore
    public JSONObject getCompleteJSON() {
        JSONObject completeFilter = new JSONObject();
        JSONObject jsonModifiers = new JSONObject();
        if (this.getModifiers() != null && this.getModifiers().size() > 0) {
            Iterator<Map.Entry<String, Object>> it = this.getModifiers().entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Object> pair = it.next();
                JSONObject object = pair.getValue() != null ? this.getJSON(pair.getValue().toString()) : null;
                if (object != null) {
                    this.addBodyMember(jsonModifiers, pair.getKey(), object);
                } else {
                    this.addBodyMember(jsonModifiers, pair.getKey(), pair.getValue());
                }
            }
        }
        this.addBodyMember(completeFilter, "type", this.getType());
        this.addBodyMember(completeFilter, "modifiers", jsonModifiers);

        return completeFilter;
    }

    @JsonIgnore
    private JSONObject getJSON(String string) {
        JSONObject wholeBody = null;
        try {
            wholeBody = new JSONObject(string);
        } catch (Exception e) {
            /* not a JSON object; the caller falls back to the raw value */
        }
        return wholeBody;
    }

    @JsonIgnore
    private void addBodyMember(JSONObject wholeBody, final String key, final Object member) {
        try {
            wholeBody.putOpt(key, member);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes only the "search" entry, as the string from Search.toString(). Every other modifier
     * is dropped from Jackson output, and a null map or a map without "search" yields {}. The
     * value is cast to Search, so another type under that key throws.
     */
    public static class ItemsFilterSerializer extends JsonSerializer<Map<String, Object>> {
        @Override
        public void serialize(Map<String, Object> map, JsonGenerator jgen,
                        SerializerProvider provider) throws IOException,
                        JsonProcessingException {
            jgen.writeStartObject();
            if(map != null && map.containsKey(MODIFIER_SEARCH)) {
                Search search = (Search)map.get(MODIFIER_SEARCH);
                jgen.writeStringField(MODIFIER_SEARCH, search.toString());
            }
            jgen.writeEndObject();
        }
    }

    /**
     * Reads the modifiers object as a tree and keeps only its "search" node, passing that node's
     * JSON text to Search.createFrom. When the key is missing, the null node makes the call throw,
     * and that is caught like any other failure, so the result is an empty, non-null map.
     */
    public static class ItemsFilterJsonDeserializer extends JsonDeserializer<Map<String, Object>> {

        @Override
        public Map<String, Object> deserialize(JsonParser jp, DeserializationContext ctxt)
                        throws IOException, JsonProcessingException {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            try {
                JsonNode root = jp.readValueAsTree();
                JsonNode searchNode = root.get(MODIFIER_SEARCH);
                Search search = Search.createFrom(searchNode.toString());
                if (search != null) {
                    result.put(MODIFIER_SEARCH, search);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }
    }
}
