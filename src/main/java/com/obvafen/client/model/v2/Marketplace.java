/*
 * Models a JSON-mapped marketplace with an ID, URL, image, country and per-language titles. It
 * picks a title for the device language and can turn itself into a MarketplaceCategory so it can
 * be used wherever a Category is expected. A static table maps School keys to drawable logo
 * resources. Equality and hashing depend only on marketplaceID.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.R;
import com.obvafen.client.model.categories.Category;
import com.obvafen.client.model.categories.MarketplaceCategory;
import com.obvafen.client.tool.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Marketplace implements Serializable {

    private static final long serialVersionUID = 1L;

    private String marketplaceID;

    private String marketplaceURL;

    private String image;

    private String country;

    private Map<String, String> localizations;

    /**
     * This table is filled once by the static block below, and its keys are the School constants.
     */
    public final static Map<String, Integer> SCHOOL_LOGO = new HashMap<>();

    static {
        SCHOOL_LOGO.put(School.TAYLOR, R.drawable.marketplace_logo_taylor);
        SCHOOL_LOGO.put(School.SEGI, R.drawable.marketplace_logo_segi);
        SCHOOL_LOGO.put(School.INTI, R.drawable.marketplace_logo_inti);
        SCHOOL_LOGO.put(School.SUNWAY, R.drawable.marketplace_logo_sunway);

    }

    /**
     * A key with no logo yields 0 rather than null, e.g. getSchoolLogo("university_x") returns 0.
     */
    public static final Integer getSchoolLogo(String key) {
        if (SCHOOL_LOGO.containsKey(key)) {
            return SCHOOL_LOGO.get(key);
        }
        return 0;
    }

    public static final class School {

        public static final String TAYLOR = "university_taylor";

        public static final String SEGI = "university_segi";

        public static final String INTI = "university_inti";

        public static final String SUNWAY = "university_sunway";
    }

    public static final class JoinResult {

        public static final String JOINED = "joined";

        public static final String PENDING = "pending";

        public static final String INELIGIBLE = "ineligible";
    }

    public Marketplace() {
    }

    @JsonProperty("marketplaceID")
    public String getMarketplaceID() {
        return marketplaceID;
    }

    @JsonProperty("marketplaceID")
    public void setMarketplaceID(String marketplaceID) {
        this.marketplaceID = marketplaceID;
    }

    @JsonProperty("marketplaceURL")
    public String getMarketplaceURL() {
        return marketplaceURL;
    }

    @JsonProperty("marketplaceURL")
    public void setMarketplaceURL(String marketplaceURL) {
        this.marketplaceURL = marketplaceURL;
    }

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("image")
    public void setImage(String image) {
        this.image = image;
    }

    @JsonProperty("country")
    public String getCountry() {
        return country;
    }

    @JsonProperty("country")
    public void setCountry(String country) {
        this.country = country;
    }

    @JsonProperty("localizations")
    public Map<String, String> getLocalizations() {
        return localizations;
    }

    @JsonProperty("localizations")
    public void setLocalizations(Map<String, String> localizations) {
        this.localizations = localizations;
    }

    @JsonIgnore
    public String getLocalizedTitle() {
        // Starting from an empty string means that null or empty localizations give "" instead of
        // null.
        String name = new String();

        if (localizations != null && localizations.size() > 0) {
            // The device's default language is used as the lookup key.
            String lng = Utils.getDefaultLanguage();

            if (localizations.containsKey(lng)) {
                // If the key is present but maps to null, the result is null.
                name = localizations.get(lng);
            } else {
                // With no match, the title is the first value the map iterates. For
                // {"en":"Books","ms":"Buku"} with language "fr", the result depends on the map's
                // iteration order, not on insertion order.
                List<String> loc = new ArrayList<String>(localizations.values());
                name = loc.get(0);
            }
        }

        return name;
    }

    @JsonIgnore
    public Category toCategory() {
        MarketplaceCategory data = new MarketplaceCategory();
        data.setMarketplaceId(marketplaceID);
        // The marketplace ID serves as both the marketplace ID and the category key.
        data.setCategory(marketplaceID);
        data.setImage(image);
        data.setLocalizations(localizations);
        // The title is resolved when this method is called, so a later change of language does not
        // update the category's symbol.
        data.setSymbol(getLocalizedTitle());
        // Subcategories are set to an empty list rather than null.
        data.setSubcategories(new ArrayList<>());
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Marketplace) {
            // Two marketplaces with the same ID are equal even when their URL, image or
            // localizations differ.
            return ((Marketplace) o).getMarketplaceID().equals(this.getMarketplaceID());
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        // A null ID hashes to 0, so every marketplace without an ID shares one bucket.
        return marketplaceID == null ? 0 : marketplaceID.hashCode();
    }
}
