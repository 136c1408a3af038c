/*
 * Pairs a bidding summary with a bidding collection and its messages, bound from JSON by Jackson
 * with unknown keys ignored.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.model.BiddingSummary;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BiddingFlow implements Serializable
{

	private static final long serialVersionUID = 1L;

	private BiddingSummary summary;
	/**
	 * The field is typed as the bidding subclass, so the type id in the JSON collection object has
	 * to resolve to that subclass through Collection's subtype list.
	 */
	private Collection.BiddingFlowCollection collection;

	@JsonProperty("summary")
	public BiddingSummary getSummary()
	{
		return summary;
	}

	@JsonProperty("summary")
	public void setSummary(BiddingSummary summary)
	{
		this.summary = summary;
	}
	
	@JsonIgnore
	public boolean hasSummary()
	{
		return this.summary!=null;
	}

	@JsonProperty("collection")
	public Collection.BiddingFlowCollection getCollection()
	{
		return collection;
	}

	@JsonProperty("collection")
	public void setCollection(Collection.BiddingFlowCollection collection)
	{
		this.collection = collection;
	}
}
