/*
 * Jackson-mapped subcategory with a name, key, slug, flags for whether brands, color and size
 * apply, and a list of Style entries. hasStyles reports whether that list has any entries.
 * getStyleBy relies on hasStyles to skip a missing list, then searches the list for a key.
 */
package com.obvafen.client.model.sell;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

/**
 * Unknown JSON keys are ignored, so extra server fields do not break parsing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Subcategory extends AbstractModel implements Serializable {

    // region Member Variables
    @JsonProperty("name")
    private String name;
    @JsonProperty("key")
    private String key;
    @JsonProperty("styles")
    private List<Style> styles;
    @JsonProperty("slug")
    private String slug;
    /**
     * These flags are primitives, so a JSON object without one of these keys leaves it false.
     */
    @JsonProperty("showBrands")
    private boolean showBrands;
    @JsonProperty("showColor")
    private boolean showColor;
    @JsonProperty("showSize")
    private boolean showSize;
    // endregion

    // region Getters & Setters
    public boolean isShowBrands() {
        return showBrands;
    }

    public void setShowBrands(boolean showBrands) {
        this.showBrands = showBrands;
    }

    public boolean isShowColor() {
        return showColor;
    }

    public void setShowColor(boolean showColor) {
        this.showColor = showColor;
    }

    public boolean isShowSize() {
        return showSize;
    }

    public void setShowSize(boolean showSize) {
        this.showSize = showSize;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Style> getStyles() {
        return styles;
    }

    public void setStyles(List<Style> styles) {
        this.styles = styles;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }
    // endregion

    // region Methods
    @JsonIgnore
    public boolean hasStyles() {
        // False for both a null list and an empty one, so callers can iterate styles only after
        // this returns true.
        return (styles != null && styles.size() > 0);
    }

    /**
     * Method to get the style with the given key.
     *
     * @param key Key to be matched
     * @return Matching style object.
     */
    @JsonIgnore
    public Style getStyleBy(String key) {

        // The guard keeps the iterator from running on a null list; with no styles the method
        // falls through and returns null.
        if (hasStyles()) {
            Iterator<Style> iterator = styles.iterator();
            while (iterator.hasNext()) {
                Style style = iterator.next();
                // equals is called on each style's key, so a null argument matches no style that
                // has a key. The first match in list order is returned and later styles with the
                // same key are never reached. For three styles keyed "a", "b", "b", looking up "b"
                // returns the second one.
                if (style.getKey().equals(key)) {
                    return style;
                }
            }
        }

        // Null means either there are no styles or none has the key; callers must check for it
        // before use.
        return null;
    }
    // endregion
}
