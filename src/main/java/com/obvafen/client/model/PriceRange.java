/*
 * Serializable pair of Price bounds that Jackson fills from the min and max JSON keys, ignoring
 * unknown keys; neither bound is checked, so either may stay null.
 */
package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PriceRange implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private Price min;
	private Price max;
	
	@JsonProperty("min")
	public Price getMin() {
		return min;
	}
	@JsonProperty("min")
	public void setMin(Price min) {
		this.min = min;
	}
	@JsonProperty("max")
	public Price getMax() {
		return max;
	}
	@JsonProperty("max")
	public void setMax(Price max) {
		this.max = max;
	}
		
}
