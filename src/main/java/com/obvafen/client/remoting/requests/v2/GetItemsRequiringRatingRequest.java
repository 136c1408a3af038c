/*
 * Fetches rating opportunities for a user: doRequest sends the stored userId followed by the
 * inherited authUserId and authAccessToken to itemsRequiringRating, passes the response through
 * convertResult, and deserializeResult reads a JSON array into RatingOpportunity objects.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.RatingOpportunity;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.util.List;

public class GetItemsRequiringRatingRequest extends AbstractRequest<List<RatingOpportunity>> {

	private String userId;

	public GetItemsRequiringRatingRequest(VizaarApplication application, RESTClient client, String userId,
			DataRequestCallback<List<RatingOpportunity>> callback) {
		super(application, client, callback);

		// userId is stored separately from the inherited authUserId, so the user whose items are
		// queried need not be the one whose credentials are sent.
		this.userId = userId;
	}

	@Override
	public List<RatingOpportunity> doRequest() {
		// userId comes first here, before the credentials, unlike calls such as getBiddingFlow
		// where the credentials lead.
		return convertResult(client.itemsRequiringRating(userId, authUserId, authAccessToken));
	}

	@Override
	protected List<RatingOpportunity> deserializeResult(String data)
			throws JsonParseException, JsonMappingException, IOException {
		// TypeReference keeps the RatingOpportunity element type through erasure.
		return mapper.readValue(data, new TypeReference<List<RatingOpportunity>>() {
		});
	}

}
