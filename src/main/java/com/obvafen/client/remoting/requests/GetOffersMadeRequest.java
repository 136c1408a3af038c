/*
 * Lists the offers the signed-in user has made as a buyer, filtered by offer state and paged by
 * range, and parses them into BiddingSummary objects. It shares the getMyOffers call with the
 * received-offers request and differs by the role string and by giving no item id. When alterCache
 * is called, it empties the whole shared request cache.
 */
package com.obvafen.client.remoting.requests;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.BiddingSummary;
import com.obvafen.client.model.Range;
import com.obvafen.client.model.v2.Message;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.List;

public class GetOffersMadeRequest extends AbstractRequest<List<BiddingSummary>> {
	private Range range;
	private Message.OfferState offerState;

	/**
	 * Here the offer state comes before the client, the reverse of GetOffersReceivedRequest, so
	 * callers must follow each signature.
	 */
	public GetOffersMadeRequest(VizaarApplication application, Message.OfferState offerState, RESTClient client, Range range, 
			DataRequestCallback<List<BiddingSummary>> callback) {
		super(application, client, callback);
		this.range = range;
		this.offerState = offerState;
	}

	@Override
	public List<BiddingSummary> doRequest() {
		// The literal "buyer" is what sets this apart from the seller-side request, and no item id
		// is given here.
		return convertResult(client.getMyOffers("buyer", null, offerState, range, authUserId, authAccessToken));
	}

	@Override
	protected List<BiddingSummary> deserializeResult(String data) throws JsonParseException, JsonMappingException,
			IOException {
		return mapper.readValue(data, new TypeReference<List<BiddingSummary>>() {
		});
	}

	@Override
	public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
		// invalidateAll drops every cached entry, not only this request's, so each cached result
		// is loaded again on its next access.
		cache.invalidateAll();
	}

}
