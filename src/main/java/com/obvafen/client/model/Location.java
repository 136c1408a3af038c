/*
 * Holds a latitude and longitude pair that Jackson maps to the JSON keys "lat" and "lng". It can
 * be built from an Android location and turned into an org.json object by a Jackson round trip.
 */
package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvavo.common.util.ModelPrinter;

import java.io.Serializable;

import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Location implements Serializable {

	private static final long serialVersionUID = 1L;

	private double lat;
	private double lng;

	@JsonProperty("lat")
	public double getLat() {
		return lat;
	}

	@JsonProperty("lng")
	public double getLng() {
		return lng;
	}

	@JsonProperty("lat")
	public void setLat(double lat) {
		this.lat = lat;
	}

	@JsonProperty("lng")
	public void setLng(double lng) {
		this.lng = lng;
	}

	@JsonIgnore
	public boolean isEmpty() {
		return lng == 0 && lat == 0;
	}

	@Override
	public String toString() {
		return ModelPrinter.printCompleteObject(this);
	}

	@JsonIgnore
	public JSONObject getJSON() {
		ObjectMapper mapper = new ObjectMapper();
		mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        JSONObject json = null;
		try {
			json = new JSONObject(mapper.writeValueAsString(this));
        } catch (Exception e) {

            e.printStackTrace();
        }
		return json;
	}

	/**
	 * Copies only latitude and longitude, and a null input returns null.
	 */
	public static com.obvafen.client.model.Location createFrom(android.location.Location location) {
		com.obvafen.client.model.Location result = null;
		if (location != null) {
			result = new com.obvafen.client.model.Location();
			result.lat = location.getLatitude();
			result.lng = location.getLongitude();
		}
		return result;
	}

}
