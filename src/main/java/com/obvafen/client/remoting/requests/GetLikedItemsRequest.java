/*
 * Fetches the items a given user has liked, for a page range and a list of countries, and turns
 * the reply text into an ItemMetaList. doRequest sends the inherited auth id and token with the
 * constructor's values to the REST client and hands the raw string to convertResult.
 * deserializeResult is the parse step this class supplies. equals and hashCode add the user id and
 * country list to the base class's own comparison.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.Range;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetLikedItemsRequest extends AbstractRequest<ItemMetaList> {
	private String userId;
	private Range range;
	private List<String> countryList;

	public GetLikedItemsRequest(VizaarApplication application, RESTClient client, String userId, Range range,
			List<String> countryList, DataRequestCallback<ItemMetaList> callback) {
		super(application, client, callback);
		this.userId = userId;
		this.range = range;
		this.countryList = countryList;
	}

	@Override
	public ItemMetaList doRequest() {
		return convertResult(client.getLikedItems(authUserId, authAccessToken, userId, range, countryList));
	}

	@Override
	protected ItemMetaList deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {

		// The anonymous TypeReference subclass carries the target type to Jackson; malformed text
		// raises the declared parse or mapping exceptions.
		return mapper.readValue(data, new TypeReference<ItemMetaList>() {
		});

	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// Each field folds in as result = 31 * result + fieldHash, with null counting as 0; for
		// example, base hash h with a null list and a null id gives 31 * (31 * h) = 961 * h.
		result = prime * result + ((countryList == null) ? 0 : countryList.hashCode());
		result = prime * result + ((userId != null) ? userId.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact-class check keeps another request type with the same base state from comparing
		// equal.
		if (getClass() != obj.getClass())
			return false;
		GetLikedItemsRequest other = (GetLikedItemsRequest) obj;
		// Null-safe comparison: two nulls match, but one null against a value does not.
		if (countryList == null) {
			if (other.countryList != null)
				return false;
		} else if (!countryList.equals(other.countryList))
			return false;
		if (userId == null) {
			if (other.userId != null)
				return false;
		} else if (!userId.equals(other.userId))
			return false;
		return true;
	}

}
