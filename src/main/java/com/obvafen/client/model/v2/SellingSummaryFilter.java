/*
 * Carries five per-aspect settings (offers, likes, comments, sold, publicly visible) for a selling
 * summary and converts them into an org.json JSONObject through Jackson. Each setting is a plain
 * string; the Value constants hold include, exclude and either, but no setter limits input to
 * them.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

/**
 * Unknown JSON fields are skipped when reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SellingSummaryFilter {

	public static final class Value {
		public static final String INCLUDE = "include";
		public static final String EXCLUDE = "exclude";
		public static final String EITHER = "either";
	}
	
	/**
	 * A null field counts as unset and is left out by getJSON.
	 */
	private String offers;
	private String likes;
	private String comments;
	private String sold;
	private String publiclyVisible;

	/**
	 * 
	 * @return The offers
	 */
	@JsonProperty("offers")
	public String getOffers() {
		return offers;
	}

	/**
	 * 
	 * @return The likes
	 */
	@JsonProperty("likes")
	public String getLikes() {
		return likes;
	}

	/**
	 * 
	 * @return The comments
	 */
	@JsonProperty("comments")
	public String getComments() {
		return comments;
	}

	/**
	 * 
	 * @return The sold
	 */
	@JsonProperty("sold")
	public String getSold() {
		return sold;
	}

	/**
	 * 
	 * @return The publiclyVisible
	 */
	@JsonProperty("publiclyVisible")
	public String getPubliclyVisible() {
		return publiclyVisible;
	}

	/**
	 * 
	 * @param offers
	 *            The offers
	 */
	@JsonProperty("offers")
	public void setOffers(String offers) {
		this.offers = offers;
	}

	/**
	 * 
	 * @param likes
	 *            The likes
	 */
	@JsonProperty("likes")
	public void setLikes(String likes) {
		this.likes = likes;
	}

	/**
	 * 
	 * @param comments
	 *            The comments
	 */
	@JsonProperty("comments")
	public void setComments(String comments) {
		this.comments = comments;
	}

	/**
	 * 
	 * @param sold
	 *            The sold
	 */
	@JsonProperty("sold")
	public void setSold(String sold) {
		this.sold = sold;
	}

	/**
	 * 
	 * @param publiclyVisible
	 *            The publiclyVisible
	 */
	@JsonProperty("publiclyVisible")
	public void setPubliclyVisible(String publiclyVisible) {
		this.publiclyVisible = publiclyVisible;
	}

	
	@JsonIgnore
	public JSONObject getJSON()  {		
		// Serializes to a string with NON_NULL inclusion, then parses that into a JSONObject, e.g.
		// with only sold set to "include" the result is {"sold":"include"}. Returns null if either
		// step throws; @JsonIgnore stops Jackson from treating this getter as a property.
		ObjectMapper m = new ObjectMapper();
		m.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(m.writeValueAsString(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}
	
}
