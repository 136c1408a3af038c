/*
 * Holds one tracker record (description, numeric id, slug) read from a search-style JSON response
 * and written back as a flat JSON object. parseFrom builds it from the first hit only, getJson
 * writes out only the fields that are set, and isEmpty tests for the same unset defaults that
 * getJson leaves out, so an empty tracker serializes to {}.
 */
package com.obvafen.client.model;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConversionDataTracker {

    /**
     * Keys used when parsing; "hits" and "tracker" give the nesting path, and the other three are
     * the field names used on both read and write.
     */
    private static final String JSON_TAG_HITS = "hits";
    private static final String JSON_TAG_TRACKER = "tracker";
    private static final String JSON_TAG_DESCRIPTION = "description";
    private static final String JSON_TAG_SLUG = "slug";
    private static final String JSON_TAG_ID = "id";

    private String description;
    private int id;
    private String slug;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    /**
     * A null description or slug and an id of zero or below are left out, so a tracker parsed with
     * "id": 0 writes no id at all. Any exception from put is printed and the partly filled object
     * is still returned.
     */
    public JSONObject getJson() {
        JSONObject result = new JSONObject();
        try {
            if (this.description != null) {
                result.put(JSON_TAG_DESCRIPTION, description);
            }
            if (this.slug != null) {
                result.put(JSON_TAG_SLUG, slug);
            }
            if (this.id > 0) {
                result.put(JSON_TAG_ID, id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads only hits[0].tracker and ignores later hits. It returns null when json is null, "hits"
     * is absent or not an array, the array is empty, or the first element has no "tracker" object.
     * Each field is copied only when its key exists, so missing keys keep null or 0; a non-numeric
     * "id" becomes 0 through optInt.
     */
    public static ConversionDataTracker parseFrom(JSONObject json) {
        ConversionDataTracker result = null;
        if (json != null && json.optJSONArray(JSON_TAG_HITS) != null) {
            JSONArray hits = json.optJSONArray(JSON_TAG_HITS);
            if (hits.length() == 0) {
                return result;
            }
            if (hits.optJSONObject(0) != null) {
                if (hits.optJSONObject(0).optJSONObject(JSON_TAG_TRACKER) != null) {
                    JSONObject tracker = hits.optJSONObject(0).optJSONObject(JSON_TAG_TRACKER);
                    result = new ConversionDataTracker();
                    if (tracker.has(JSON_TAG_DESCRIPTION)) {
                        result.setDescription(tracker.optString(JSON_TAG_DESCRIPTION));
                    }
                    if (tracker.has(JSON_TAG_ID)) {
                        result.setId(tracker.optInt(JSON_TAG_ID));
                    }
                    if (tracker.has(JSON_TAG_SLUG)) {
                        result.setSlug(tracker.optString(JSON_TAG_SLUG));
                    }
                }
            }
        }
        return result;
    }

    /**
     * True only when all three fields are at their defaults, which are the same values getJson
     * omits.
     */
    public boolean isEmpty() {
        return this.id <= 0 && this.slug == null && this.description == null;
    }

}
