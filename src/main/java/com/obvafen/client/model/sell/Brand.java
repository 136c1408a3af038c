package com.obvafen.client.model.sell;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Locale;

/**
 * A brand an item can be listed under. Brands are told apart by name, ignoring case, and sort
 * alphabetically the same way. toJsonObject gives the "brand" of 1/createBrand.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Brand extends AbstractModel implements Comparable<Brand> {

    private String name;

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    /**
     * A brand without a name sorts first.
     */
    @Override
    public int compareTo(Brand other) {
        if (name == null) {
            return other.name == null ? 0 : -1;
        }
        return other.name == null ? 1 : name.compareToIgnoreCase(other.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Brand)) return false;
        Brand other = (Brand) obj;
        return name == null ? other.name == null : name.equalsIgnoreCase(other.name);
    }

    @Override
    public int hashCode() {
        return name == null ? 0 : name.toLowerCase(Locale.ROOT).hashCode();
    }
}
