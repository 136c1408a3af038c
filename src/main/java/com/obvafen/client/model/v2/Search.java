/*
 * Holds one set of item search criteria as entries of a single string-keyed map, keyed by the TAG_
 * constants, and turns it to and from JSON. Writing goes through SearchSerializer, which emits
 * only that map, so the JSON has one field per criterion set and the id never appears. Reading
 * relies on Jackson calling the setters, whose property names (some fixed by @JsonProperty) match
 * the tag keys, so a written key can be read back. Typed getters cast map values back, and the add
 * and remove methods grow or shrink the stored lists in place.
 */
package com.obvafen.client.model.v2;

import android.text.TextUtils;

import com.obvafen.client.model.FloatRange;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.NumberRange;
import com.obvafen.client.model.PriceRange;
import com.obvafen.client.tool.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ignoreUnknown lets JSON with keys that no setter accepts still parse; the class-level serializer
 * replaces normal bean-property output entirely.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonSerialize(using = Search.SearchSerializer.class)
public class Search implements Serializable{

	private static final long serialVersionUID = 1L;
	/**
	 * Each TAG_ value is both the map key for a criterion and the JSON field name it is written
	 * under.
	 */
	public static final String TAG_HASHTAGS = "hashtags";
	public static final String TAG_LOCATION = "location";
	public static final String TAG_CATEGORY = "category";
	public static final String TAG_SUBCATEGORY = "subcategories";
	public static final String TAG_STRING = "string";
	public static final String TAG_PRICE_RANGE = "priceRange";
	public static final String TAG_CONDITION = "condition";
	public static final String TAG_BRANDS = "brands";
	public static final String TAG_RATING = "rating";
	public static final String TAG_OFFERS_RANGE = "offersCount";
	public static final String TAG_LIKES_RANGE = "likesCount";
	public static final String TAG_CREATED_SINCE = "createdSince";
	public static final String TAG_CREATED_BEFORE = "createdBefore";
	public static final String TAG_MARKETPLACE = "marketplace";
	public static final String TAG_COUNTRIES = "countries";	
	public static final String TAG_DISCOUNT = "discount";
	public static final String TAG_ACCEPTED_OFFERS = "acceptedOffersCount";
	public static final String TAG_SEEN_BY_ADMIN = "seenByAdmin";
	public static final String TAG_MAX_DISTANCE = "maxDistance";
	public static final String TAG_MODELS = "models";
	public static final String TAG_INSTA_BUY = "instaBuyEnabled";

	/**
	 * Kept outside the map, so it is neither written to nor read from JSON.
	 */
	@JsonIgnore
	private long id;
	
	// All search criteria are kept here; the custom serializer writes this map as the JSON body
	@JsonIgnore
	private Map<String, Object> searchMap = new HashMap<String, Object>();

	@JsonIgnore
	public long getId() {
		return id;
	}

	@JsonIgnore
	public void setId(long id) {
		this.id = id;
	}
	
	/**
	 * Returns null when no text criterion is set.
	 */
	public String getString() {
		return (String) searchMap.get(TAG_STRING);
	}
	
	public void setString(String string) {
		// Null removes the key instead of storing null, so the criterion vanishes from the JSON;
		// the list and object setters here follow the same rule.
		if(string == null)
			searchMap.remove(TAG_STRING);
		else
			searchMap.put(TAG_STRING, string);
	}
	
	public Location getLocation() {
		return (Location) searchMap.get(TAG_LOCATION);
	}

	public void setLocation(Location location) {
		if(location == null)
			searchMap.remove(TAG_LOCATION);
		else
			searchMap.put(TAG_LOCATION, location);
	}

	/**
	 * Unchecked cast that returns the stored list itself, not a copy, so editing it edits the
	 * search.
	 */
	public List<String>	getCategory() {
		return (List<String>) searchMap.get(TAG_CATEGORY);
	}
	
	public void setCategory(List<String> categoryList) {
		if(categoryList == null)
			searchMap.remove(TAG_CATEGORY);
		else
			searchMap.put(TAG_CATEGORY, categoryList);
		
	}
	
	/**
	 * Edits the caller's list in place and stores that same list: one leading '#' is stripped per
	 * entry, e.g. ["#shoes", "red", "##x"] becomes ["shoes", "red", "#x"]; null and empty entries
	 * stay as they are.
	 */
	public void setHashtags(List<String> hashtagsList) {
		if(hashtagsList == null)
			searchMap.remove(TAG_HASHTAGS);
		else {
			for (int i = 0; i < hashtagsList.size(); i++) {
				String h = hashtagsList.get(i);
				if(h != null && h.length() > 0 && h.charAt(0) == '#') {
					hashtagsList.set(i, h.substring(1));
				}
				
			}
			searchMap.put(TAG_HASHTAGS, hashtagsList);
		}
	}
	
	public List<String> getHashtags() {
		return (List<String>) searchMap.get(TAG_HASHTAGS);
	}
	
	public List<String> getCondition() {
		return (List<String>) searchMap.get(TAG_CONDITION);
	}

	public void setCondition(List<String> condition) {
		if(condition == null)
			searchMap.remove(TAG_CONDITION);
		else
			searchMap.put(TAG_CONDITION, condition);
	}
	
	public PriceRange getPriceRange() {
		return (PriceRange) searchMap.get(TAG_PRICE_RANGE);
	}

	public void setPriceRange(PriceRange priceRange) {
		if(priceRange == null)
			searchMap.remove(TAG_PRICE_RANGE);
		else
			searchMap.put(TAG_PRICE_RANGE, priceRange);
	}

	public double getMaxDistance() {
		// Reports 0 when nothing is stored, so an unset filter and 0 look alike; the stored value
		// must be a Double for the cast to succeed.
		return searchMap.get(TAG_MAX_DISTANCE) != null ? (double) searchMap.get(TAG_MAX_DISTANCE) : 0;
	}

	// -1 clears the distance filter
	public void setMaxDistance(double maxDistance) {
		// Only exactly -1 clears; 0 and other negatives are stored as given.
		if(maxDistance == -1)
			searchMap.remove(TAG_MAX_DISTANCE);
		else
			searchMap.put(TAG_MAX_DISTANCE, maxDistance);
	}
	
	public List<String> getMarketplace() {
		return (List<String>) searchMap.get(TAG_MARKETPLACE);
	}

	public void setMarketplace(List<String> marketplace) {
		if(marketplace == null)
			searchMap.remove(TAG_MARKETPLACE);
		else
			searchMap.put(TAG_MARKETPLACE, marketplace);
	}
	
	public List<String> getCountries() {
		return (List<String>) searchMap.get(TAG_COUNTRIES);
	}

	public void setCountries(List<String> countries) {
		if(countries == null)
			searchMap.remove(TAG_COUNTRIES);
		else
			searchMap.put(TAG_COUNTRIES, countries);
	}

	public List<String> getSubcategories() {
		return (List<String>) searchMap.get(TAG_SUBCATEGORY);
	}

	public void setSubcategories(List<String> subcategories) {
		if(subcategories == null)
			searchMap.remove(TAG_SUBCATEGORY);
		else
			searchMap.put(TAG_SUBCATEGORY, subcategories);
	}

	public List<String> getBrands() {
		return (List<String>) searchMap.get(TAG_BRANDS);
	}

	public void setBrands(List<String> brands) {
		if(brands == null)
			searchMap.remove(TAG_BRANDS);
		else
			searchMap.put(TAG_BRANDS, brands);
	}
	
	
	@Override
	public String toString() {
		// A new mapper per call; because of the class-level serializer the result is the criteria
		// map, e.g. {"string":"bike"}. On error the trace is printed and Object.toString() is
		// returned.
		ObjectMapper m = new ObjectMapper();
		m.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
		try {
			return m.writeValueAsString(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.toString();
		
	}
	
	/**
	 * Fills the map through the setters using the shared mapper from Utils; returns null after
	 * printing the trace when parsing fails, so callers must check for null.
	 */
	public static Search createFrom(String str) {
		Search search = null;
		try {
			search = Utils.getObjectMapper().readValue(str, Search.class);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return search;
	}

	@JsonIgnore
	public void addCategory(String item) {
		// Only null is rejected, so an empty string is appended and duplicates are kept; the list
		// is created on first use and reused after that.
		if (item != null) {
			List<String> category = (List<String>) searchMap.get(TAG_CATEGORY);
			if (category == null)
				category = new ArrayList<>();
			category.add(item);
			searchMap.put(TAG_CATEGORY, category);
		}
	}
	
	@JsonIgnore
	public void removeCategory(String item) {
		// Null or empty items are ignored; List.remove drops only the first equal entry, and an
		// emptied list has its key removed so no empty array is written.
		if (!TextUtils.isEmpty(item)) {
			List<String> category = (List<String>) searchMap.get(TAG_CATEGORY);
			if (category != null) {
				category.remove(item);
				if(category.isEmpty())
					searchMap.remove(TAG_CATEGORY);
				else
					searchMap.put(TAG_CATEGORY, category);
			}
		}
	}

	@JsonIgnore
	public void addSubCategory(String item) {
		// Unlike addCategory, empty strings are skipped here as well.
		if (!TextUtils.isEmpty(item)) {
			List<String> subcategories = (List<String>) searchMap.get(TAG_SUBCATEGORY);
			if (subcategories == null)
				subcategories = new ArrayList<>();
			subcategories.add(item);
			searchMap.put(TAG_SUBCATEGORY, subcategories);
		}
	}
	
	@JsonIgnore
	public void removeSubCategory(String item) {
		if (!TextUtils.isEmpty(item)) {
			List<String> subcategories = (List<String>) searchMap.get(TAG_SUBCATEGORY);
			if (subcategories != null) {
				subcategories.remove(item);
				if(subcategories.isEmpty())
					searchMap.remove(TAG_SUBCATEGORY);
				else
					searchMap.put(TAG_SUBCATEGORY, subcategories);
			}
		}
	}
	
	@JsonIgnore
	public void addHashtag(String singleHashtag) {
		if (singleHashtag != null) {
			// Strips one leading '#' like setHashtags, so "#sale" is stored as "sale"; an empty
			// string passes the null check and is stored.
			if(singleHashtag.length() > 0 && singleHashtag.charAt(0) == '#') {
				singleHashtag = singleHashtag.substring(1);
			}
			List<String> hashtags = (List<String>) searchMap.get(TAG_HASHTAGS);
			if (hashtags == null)
				hashtags = new ArrayList<>();
			hashtags.add(singleHashtag);
			searchMap.put(TAG_HASHTAGS, hashtags);
		}
	}
	
	@JsonIgnore
	public void addMarketplace(String id) {
		if (!TextUtils.isEmpty(id)) {
			List<String> marketplace = (List<String>) searchMap.get(TAG_MARKETPLACE);
			if (marketplace == null)
				marketplace = new ArrayList<>();
			marketplace.add(id);
			searchMap.put(TAG_MARKETPLACE, marketplace);
		}
	}
	
	@JsonIgnore
	public void addCountry(String country) {
		if (!TextUtils.isEmpty(country)) {
			List<String> countries = (List<String>) searchMap.get(TAG_COUNTRIES);
			if (countries == null)
				countries = new ArrayList<>();
			// The only add method that skips duplicates: adding the same value twice leaves one
			// entry.
			if(!countries.contains(country)) 
				countries.add(country);
			searchMap.put(TAG_COUNTRIES, countries);
		}
	}
	
	@JsonIgnore
	public void addCondition(String condition) {
		if (!TextUtils.isEmpty(condition)) {
			List<String> conditionList = (List<String>) searchMap.get(TAG_CONDITION);
			if (conditionList == null)
				conditionList = new ArrayList<>();
			conditionList.add(condition);
			searchMap.put(TAG_CONDITION, conditionList);
		}
	}
	
	@JsonIgnore
	public void removeCondition(String condition) {
		if (!TextUtils.isEmpty(condition)) {
			List<String> conditionList  = (List<String>) searchMap.get(TAG_CONDITION);
			if (conditionList != null) {
				conditionList.remove(condition);
				if(conditionList.isEmpty())
					searchMap.remove(TAG_CONDITION);
				else
					searchMap.put(TAG_CONDITION, conditionList);
			}
		}
	}	
	
	@JsonIgnore
	public void addBrands(String singleBrand) {
		if (!TextUtils.isEmpty(singleBrand)) {
			List<String> brands = (List<String>) searchMap.get(TAG_BRANDS);
			if (brands == null)
				brands = new ArrayList<>();
			brands.add(singleBrand);
			searchMap.put(TAG_BRANDS, brands);
		}
	}
	
	@JsonIgnore
	public void removeBrands(String singleBrands) {
		if (!TextUtils.isEmpty(singleBrands)) {
			List<String> brands = (List<String>) searchMap.get(TAG_BRANDS);
			if (brands != null) {
				brands.remove(singleBrands);
				if(brands.isEmpty())
					searchMap.remove(TAG_BRANDS);
				else
					searchMap.put(TAG_BRANDS, brands);
			}
		}
	}
	

	/**
	 * Returns null when no rating is stored.
	 */
	@JsonInclude(JsonInclude.Include.NON_NULL)
	public Integer getRating() {
		return (Integer) searchMap.get(TAG_RATING);

	}

	public void setRating(Integer rating) {
		// Unlike the list setters, null is stored as a value rather than removing the key; the
		// range, date, flag and discount setters below behave the same.
		searchMap.put(TAG_RATING, rating);
	}

	public NumberRange getOffersRange() {
		return (NumberRange) searchMap.get(TAG_OFFERS_RANGE);
	}
	
	/**
	 * Binds the offersCount JSON field to this setter, which the method name alone would map to
	 * offersRange.
	 */
	@JsonProperty(TAG_OFFERS_RANGE)
	public void setOffersRange(NumberRange offersRange) {
		searchMap.put(TAG_OFFERS_RANGE, offersRange);
	}
	
	public NumberRange getLikesRange() {
		return (NumberRange) searchMap.get(TAG_LIKES_RANGE);
	}
	
	/**
	 * Binds likesCount, which the method name alone would not match.
	 */
	@JsonProperty(TAG_LIKES_RANGE)
	public void setLikesRange(NumberRange likesRange) {
		searchMap.put(TAG_LIKES_RANGE, likesRange);
	}
	
	public int getCreatedSince() {
		// Unboxes the stored Integer, so it throws NullPointerException if createdSince was never
		// set; the same holds for getCreatedBefore, isSeenByAdmin and isInstaBuy.
		return (int) searchMap.get(TAG_CREATED_SINCE);
	}
	
	public void setCreatedSince(int createdSince) {
		searchMap.put(TAG_CREATED_SINCE, createdSince);
	}
	
	public int getCreatedBefore() {
		return (int) searchMap.get(TAG_CREATED_BEFORE);
	}
	
	public void setCreatedBefore(int createdBefore) {
		searchMap.put(TAG_CREATED_BEFORE, createdBefore);
	}
	
	public boolean isSeenByAdmin() {
		return (boolean) searchMap.get(TAG_SEEN_BY_ADMIN);
	}
	
	public void setSeenByAdmin(boolean showOnlyNotSeenByAdmin) {
		searchMap.put(TAG_SEEN_BY_ADMIN, showOnlyNotSeenByAdmin);
	}
	
	public FloatRange getDiscount() {
		return (FloatRange) searchMap.get(TAG_DISCOUNT);
	}
	
	public void setDiscount(FloatRange discount) {
		searchMap.put(TAG_DISCOUNT, discount);
	}
	
	public NumberRange getAcceptedOffersCount() {
		return (NumberRange) searchMap.get(TAG_ACCEPTED_OFFERS);
	}

	public void setAcceptedOffersCount(NumberRange acceptedOffersCount) {
		searchMap.put(TAG_ACCEPTED_OFFERS, acceptedOffersCount);
	}

	public Map getsearchMap() {
		// Returns the live map, not a copy; SearchSerializer writes exactly this object, so
		// entries put here directly also reach the JSON.
		return searchMap;
	}

	public void setSearchMap(Map<String, Object> searchMap) {
		// Replaces the whole backing map; later setters and add or remove calls write into the map
		// given here, so it must accept puts and removes.
		this.searchMap = searchMap;
	}
	
	public List<String> getModels() {
		return (List<String>) searchMap.get(TAG_MODELS);
	}

	public void setModels(List<String> models) {
		if(models == null)
			searchMap.remove(TAG_MODELS);
		else
			searchMap.put(TAG_MODELS, models);
	}
	
	public boolean isInstaBuy() {
		return (boolean) searchMap.get(TAG_INSTA_BUY);
	}

	/**
	 * Binds instaBuyEnabled, which the method name alone would not match.
	 */
	@JsonProperty(TAG_INSTA_BUY)
	public void setInstaBuy(boolean isInstaBuy) {
		searchMap.put(TAG_INSTA_BUY, isInstaBuy);
	}
	
	/**
	 * Writes the criteria map as the whole JSON object, so id and the typed getters take no part
	 * in output.
	 */
	public static class SearchSerializer extends JsonSerializer<Search> {
		
        @Override
        public void serialize(Search value, JsonGenerator jgen, SerializerProvider provider)
                throws IOException {
        	jgen.writeObject(value.getsearchMap());        	
        }
    }
	
}
