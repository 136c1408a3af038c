/*
 * Models a message collection whose JSON type key chooses the subclass. Jackson reads the type and
 * builds the bidding, comments or state-change variant, each of which adds a meta object of its
 * own kind. The shared fields are the collection id, the type and the message list.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes({
		@JsonSubTypes.Type(value = Collection.BiddingFlowCollection.class, name = "bidding"),
		@JsonSubTypes.Type(value = Collection.CommentsCollection.class, name = "comments"),
		@JsonSubTypes.Type(value = Collection.StateChangeCollection.class, name = "statechanges") })
public abstract class Collection implements Serializable
{

	private static final long serialVersionUID = 1L;


	private String collectionID;
	// Filled from the same key that chose the subclass, because the type info is marked visible.
	// It therefore reads bidding, comments or statechanges.
	private String type;
	// Null when the JSON has no messages key.
	private List<Message> messages;

	@JsonProperty("collectionID")
	public String getCollectionID()
	{
		return collectionID;
	}

	@JsonProperty("collectionID")
	public void setCollectionID(String collectionID)
	{
		this.collectionID = collectionID;
	}

	@JsonProperty("type")
	public String getType()
	{
		return type;
	}

	@JsonProperty("type")
	public void setType(String type)
	{
		this.type = type;
	}

	@JsonProperty("messages")
	public List<Message> getMessages()
	{
		return messages;
	}

	@JsonProperty("messages")
	public void setMessages(List<Message> messages)
	{
		this.messages = messages;
	}
	
	// Chosen for type bidding, with meta bound to BiddingFlowMeta.
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class BiddingFlowCollection extends Collection
	{
		

		private static final long serialVersionUID = 1L;
		private BiddingFlowMeta meta;

		@JsonProperty("meta")
		public BiddingFlowMeta getMeta()
		{
			return meta;
		}

		@JsonProperty("meta")
		public void setMeta(BiddingFlowMeta meta)
		{
			this.meta = meta;
		}
		
	}
	
	// Chosen for type comments, with meta bound to CommentsMeta.
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class CommentsCollection extends Collection
	{
		
		private static final long serialVersionUID = 1L;
		
		private CommentsMeta meta;

		@JsonProperty("meta")
		public CommentsMeta getMeta()
		{
			return meta;
		}

		@JsonProperty("meta")
		public void setMeta(CommentsMeta meta)
		{
			this.meta = meta;
		}
	}
	
	// Chosen for type statechanges, with meta bound to StateChangeMeta.
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class StateChangeCollection extends Collection
	{
		private static final long serialVersionUID = 1L;

		private StateChangeMeta meta;

		@JsonProperty("meta")
		public StateChangeMeta getMeta()
		{
			return meta;
		}

		@JsonProperty("meta")
		public void setMeta(StateChangeMeta meta)
		{
			this.meta = meta;
		}
	}
}
