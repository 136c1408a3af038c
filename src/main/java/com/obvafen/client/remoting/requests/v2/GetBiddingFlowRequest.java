/*
 * Fetches the bidding flow for one collection: doRequest sends the inherited authUserId and
 * authAccessToken together with the stored collectionID to getBiddingFlow, passes the response
 * through convertResult, and deserializeResult reads a JSON object into a BiddingFlow.
 */
package com.obvafen.client.remoting.requests.v2;

import com.obvafen.client.VizaarApplication;
import com.obvafen.client.model.v2.BiddingFlow;
import com.obvafen.client.remoting.DataRequestCallback;
import com.obvafen.client.remoting.RESTClient;
import com.obvafen.client.remoting.requests.AbstractRequest;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;

public class GetBiddingFlowRequest extends AbstractRequest<BiddingFlow> {

	private String collectionID;

	public GetBiddingFlowRequest(VizaarApplication application, RESTClient client, String collectionID,
			DataRequestCallback<BiddingFlow> callback) {
		super(application, client, callback);

		this.collectionID = collectionID;
	}

	@Override
	public BiddingFlow doRequest() {
		// collectionID is passed as given, with no null or empty check, after the two credential
		// arguments.
		return convertResult(client.getBiddingFlow(authUserId, authAccessToken, collectionID));
	}

	@Override
	protected BiddingFlow deserializeResult(String data) throws JsonParseException, JsonMappingException, IOException {
		// Builds a single BiddingFlow from the JSON text, not a list.
		return mapper.readValue(data, new TypeReference<BiddingFlow>() {
		});
	}

}
