/*
 * Lists the offers received by the signed-in user as a seller for the given item id, filtered by
 * offer state and paged by range, and parses them into BiddingSummary objects. The constructor
 * stores its arguments as given, and only doRequest reads them, sending them with the inherited
 * auth id and token through getMyOffers. alterCache empties the entire shared request cache.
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

public class GetOffersReceivedRequest extends AbstractRequest<List<BiddingSummary>> {
	private String itemId;
	private Range range;
	private Message.OfferState offerState;

	/**
	 * Here the client comes before the offer state, the reverse of GetOffersMadeRequest, so
	 * callers must match each signature.
	 */
	public GetOffersReceivedRequest(VizaarApplication application, RESTClient client, String itemId, Message.OfferState offerState,
			Range range, DataRequestCallback<List<BiddingSummary>> callback) {
		super(application, client, callback);
		this.itemId = itemId;
		this.range = range;
		this.offerState = offerState;
	}

	@Override
	public List<BiddingSummary> doRequest() {
		// The "seller" role string together with itemId is what sets this apart from the
		// buyer-side request, which calls the same getMyOffers.
		return convertResult(client.getMyOffers("seller", itemId, offerState, range, authUserId, authAccessToken));
	}

	@Override
	protected List<BiddingSummary> deserializeResult(String data) throws JsonParseException, JsonMappingException,
			IOException {
		return mapper.readValue(data, new TypeReference<List<BiddingSummary>>() {
		});
	}

	@Override
	public void alterCache(LoadingCache<AbstractRequest<?>, Optional<Object>> cache) {
		// Every cached entry is discarded, so the cached result of any other request is loaded
		// again on its next access.
		cache.invalidateAll();
	}

}
