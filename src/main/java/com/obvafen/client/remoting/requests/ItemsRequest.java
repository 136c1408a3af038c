/*
 * Runs an item search: doRequest sends the Search criteria and page Range with the inherited auth
 * id and token, and the reply is parsed into an ItemMetaList. equals and hashCode treat two
 * requests as the same when the base class agrees, the searches are equal, and the ranges share
 * start and length.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.ItemMetaList;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.v2.Search;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Objects;

import java.io.IOException;

public class ItemsRequest extends AbstractRequest<ItemMetaList> {
	private Search search;
	private Range range;

	public ItemsRequest(VizaarApplication application, RESTClient client, Search search, Range range,
			DataRequestCallback<ItemMetaList> callback) {
		super(application, client, callback);
		this.search = search;
		this.range = range;
	}

	@Override
	public ItemMetaList doRequest() {
		return convertResult(client.items(search, range, authUserId, authAccessToken));
	}

	@Override
	protected ItemMetaList deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {

		return mapper.readValue(data, new TypeReference<ItemMetaList>() {
		});

	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (super.equals(o)) {
			ItemsRequest other = (ItemsRequest) o;
			// Ranges are compared by start and length with ==, not by Range.equals. For example,
			// two separately built Range objects with start 0 and length 20 match.
			if (this.search.equals(other.search) && this.range.getStart() == other.range.getStart()
					&& this.range.getLength() == other.range.getLength()) {
				result = true;
			}
		}
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes the same parts that equals compares, using start and length rather than the Range
		// object, so equal requests hash alike. search and range must be non-null, because both
		// are dereferenced.
		return Objects.hashCode(super.hashCode(), this.search.hashCode(), this.range.getStart(), this.range.getLength());
	}
}
