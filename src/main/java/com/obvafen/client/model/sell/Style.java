/*
 * Holds a style key that Jackson reads from JSON, ignoring other fields. Because it is
 * Serializable, it can travel inside Java-serialized objects.
 */
package com.obvafen.client.model.sell;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A style of a subcategory, identified by its key.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Style implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This is the only field, so a Style carries nothing but its key.
     */
    private String key;

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("key")
    public void setKey(String key) {
        this.key = key;
    }
}
