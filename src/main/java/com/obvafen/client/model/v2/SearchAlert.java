/*
 * Pairs a search alert id with an items filter for JSON binding, and extracts the Search stored
 * among that filter's modifiers under the "search" key.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.model.ItemsFilter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

public class SearchAlert implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private String searchAlertID;
	
	private ItemsFilter itemsFilter;
	
	@JsonProperty("searchAlertID")
	public String getSearchAlertID() {
		return searchAlertID;
	}
	
	@JsonProperty("searchAlertID")
	public void setSearchAlertID(String id) {
		this.searchAlertID = id;
	}
	
	@JsonProperty("itemsFilter")
	public ItemsFilter getItemsFilter() {
		return itemsFilter;
	}

	@JsonProperty("itemsFilter")
	public void setItemsFilter(ItemsFilter filter) {
		this.itemsFilter = filter;
	}

	@JsonIgnore
	public Search getSearch() {
		Search search = null;
		// Returns null when the filter, its modifiers or the "search" entry is missing; the entry
		// is cast to Search directly. @JsonIgnore keeps this derived value out of the JSON.
		if (itemsFilter != null && itemsFilter.getModifiers() != null && itemsFilter.getModifiers().containsKey("search")) {
			search = (Search) itemsFilter.getModifiers().get("search");
		}
		return search;
	}
	
	@Override
	public String toString() {
		// Serializes with NON_DEFAULT inclusion on a fresh mapper per call, and falls back to
		// Object.toString() when that throws.
		ObjectMapper m = new ObjectMapper();
		m.setSerializationInclusion(JsonInclude.Include.NON_DEFAULT);
		try {
			return m.writeValueAsString(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.toString();
		
	}
	
}
