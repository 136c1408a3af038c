/*
 * Maps a country entry from JSON through Jackson, ignoring unknown fields; code and name are
 * stored exactly as received.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A country the app serves: its ISO 3166 two-letter code and its name.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Country {

    /**
     * Has the same form as Address.country, which getSeparatedAddress hands to Locale to get a
     * display name.
     */
    private String code;
    private String name;

    @JsonProperty("code")
    public String getCode() {
        return code;
    }

    @JsonProperty("code")
    public void setCode(String code) {
        this.code = code;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }
}
