/*
 * Jackson-bound category with image, name, slug, symbol, per-language titles and subcategories,
 * plus an in-memory Drawable that JSON mapping never touches. getLocalizedTitle picks the title
 * for the app's default language, and getSubcategoryBy finds a subcategory by key. Equality and
 * hash code use only the category field, so two instances with the same category name are equal in
 * sets and maps whatever their other fields hold.
 */
package com.obvafen.client.model.categories;

import android.graphics.drawable.Drawable;

import com.obvafen.client.model.sell.Subcategory;
import com.obvafen.client.tool.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Category implements Serializable {
    private static final long serialVersionUID = 1L;

    private String image;
    private String category;
    private String slug;
    private String symbol;

    /**
     * Keyed by the same language strings that Utils.getDefaultLanguage returns; null when the JSON
     * omits the key.
     */
    private Map<String,String> localizations;

    private List<Subcategory> subcategories;

    @JsonProperty("image")
    public String getImage() {
        return image;
    }

    @JsonProperty("image")
    public void setImage(String image) {
        this.image = image;
    }

    @JsonProperty("category")
    public String getCategory() {
        return this.category;
    }

    @JsonProperty("category")
    public void setCategory(String category) {
        this.category = category;
    }

    @JsonProperty("slug")
    public String getSlug() {
        return this.slug;
    }

    @JsonProperty("slug")
    public void setSlug(String slug) {
        this.slug = slug;
    }

    @JsonProperty("symbol")
    public String getSymbol() {
        return symbol;
    }

    @JsonProperty("symbol")
    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    @JsonProperty("localizations")
    public Map<String, String> getLocalizations() {
        return localizations;
    }

    @JsonProperty("localizations")
    public void setLocalizations(Map<String, String> localizations) {
        this.localizations = localizations;
    }

    @JsonProperty("subcategories")
    public List<Subcategory> getSubcategories() {
        return subcategories;
    }

    @JsonProperty("subcategories")
    public void setSubcategories(List<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    /**
     * Returns the default-language entry, else the first value in the map's iteration order, else
     * an empty string when the map is null or empty. Example: {"de":"Auto","en":"Car"} with
     * default language "fr" yields "Auto" in Jackson's default LinkedHashMap.
     */
    public String getLocalizedTitle(){
        String result = new String();

        if(localizations != null && localizations.size()>0){
            String lng = Utils.getDefaultLanguage();
            if(localizations.containsKey(lng)){
                result = localizations.get(lng);
            } else {
                result = (String) new ArrayList<>(localizations.values()).get(0);
            }
        }
        return result;
    }

    @JsonIgnore
    public boolean hasSubcategories(){
        return subcategories!=null && subcategories.size()>0;
    }

    @JsonIgnore
    public Subcategory getSubcategoryBy(String key){
        if (hasSubcategories())
            for(Subcategory subcategory : subcategories) {
                if(subcategory.getKey().equals(key))
                    return subcategory;
            }
        return null;
    }

    private Drawable drawable;

    @JsonIgnore
    public Drawable getDrawable() {
        return drawable;
    }

    @JsonIgnore
    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Uses instanceof, so a subclass such as MarketplaceCategory equals a plain Category with the
     * same category name.
     */
    @JsonIgnore
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof Category)) return false;

        Category category = (Category) o;

        return this.category != null ? this.category.equals(category.category) : category.category == null;

    }

    /**
     * Agrees with equals by hashing only category, giving 0 when it is null.
     */
    @JsonIgnore
    @Override
    public int hashCode() {
        return category != null ? category.hashCode() : 0;
    }
}
