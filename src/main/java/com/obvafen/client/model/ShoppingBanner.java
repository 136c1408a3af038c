/*
 * Banner entry mapped by Jackson from JSON onto its private fields. It holds a deep link, a name,
 * a title, a label and up to five image URLs for phone and tablet densities. getImageUrl picks one
 * URL by fixed priority, and toString joins that URL with the text fields.
 */
package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ShoppingBanner {

    /**
     * Field annotations set the JSON keys, so the getters and setters can carry other names;
     * deeplink fills deepLink and phone fills imageUrlPhone.
     */
    @JsonProperty("deeplink")
    private String deepLink;

    @JsonProperty("tablet")
    private String imageUrlTablet;
    @JsonProperty("tablet2x")
    private String imageUrlTablet2x;
    @JsonProperty("tablet3x")
    private String imageUrlTablet3x;
    @JsonProperty("phone")
    private String imageUrlPhone;
    @JsonProperty("phone2x")
    private String imageUrlPhone2x;

    @JsonProperty("name")
    private String name;

    @JsonProperty("title")
    private String title;

    @JsonProperty("label")
    private String label;

    /**
     * Checks phone, phone2x, tablet, tablet2x and then tablet3x, and returns the first non-null
     * URL. When all five are null it returns an empty string rather than null, so callers need no
     * null check. An empty but non-null phone URL still wins over a filled phone2x.
     */
    public String getImageUrl() {

        if (imageUrlPhone != null) {
            return imageUrlPhone;
        } else if (imageUrlPhone2x != null) {
            return imageUrlPhone2x;
        } else if (imageUrlTablet != null) {
            return imageUrlTablet;
        } else if (imageUrlTablet2x != null) {
            return imageUrlTablet2x;
        } else if (imageUrlTablet3x != null) {
            return imageUrlTablet3x;
        } else {
            return "";
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getDeepLink() {
        return deepLink;
    }

    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    @Override
    public String toString() {
        // The trailing separator is part of the format, and null text fields print as the word
        // null.
        return String.format("%s - %s - %s - %s - %s - ", getImageUrl(), name, title, label, deepLink);
    }

    public String getImageUrlPhone() {
        return imageUrlPhone;
    }

    public void setImageUrlPhone(String imageUrlPhone) {
        this.imageUrlPhone = imageUrlPhone;
    }

    public String getImageUrlPhone2x() {
        return imageUrlPhone2x;
    }

    public void setImageUrlPhone2x(String imageUrlPhone2x) {
        this.imageUrlPhone2x = imageUrlPhone2x;
    }

    public String getImageUrlTablet() {
        return imageUrlTablet;
    }

    public void setImageUrlTablet(String imageUrlTablet) {
        this.imageUrlTablet = imageUrlTablet;
    }

    public String getImageUrlTablet2x() {
        return imageUrlTablet2x;
    }

    public void setImageUrlTablet2x(String imageUrlTablet2x) {
        this.imageUrlTablet2x = imageUrlTablet2x;
    }

    public String getImageUrlTablet3x() {
        return imageUrlTablet3x;
    }

    public void setImageUrlTablet3x(String imageUrlTablet3x) {
        this.imageUrlTablet3x = imageUrlTablet3x;
    }
}
