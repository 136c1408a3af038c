/*
 * Carries the variable fields of an alert as a Jackson-bound bean. Each getter and setter pair
 * maps one JSON key, and unknown keys are ignored rather than failing the parse. The class is also
 * Java-serializable, and its toString prints most fields as text.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.SocialNetwork;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AlertProperties implements Serializable {

	/**
	 * Changing this value makes instances serialized earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * BigDecimal keeps the decimal amount exact, unlike a double.
	 */
	private BigDecimal amount;
	private String itemID;
	private String followerID;
	private String userID;
	private String buyerID;
	private String collectionID;
	private String currency;
	private String perspective;
	private String daysLeft;
	private String transactionId;
	private String verificationCode;
	private ItemMeta itemMeta;
	/**
	 * Primitive fields such as this flag and the counts below read as false or zero when the JSON
	 * omits their keys.
	 */
	private boolean showMoreButton;
	private int listedItems;
	private List<String> itemsImages;
	private String firstUsername;
	private String secondUsername;
	/**
	 * Starts as NONE, so an alert without a network key still has a non-null network.
	 */
	private SocialNetwork.Network network = SocialNetwork.Network.NONE;
	private String name;
	private String username;
	private int likesCount;
	private String orderNumber;
	private List<String> messages;

	@JsonProperty("itemMeta")
	public ItemMeta getItemMeta() {
		return itemMeta;
	}

	@JsonProperty("itemMeta")
	public void setItemMeta(ItemMeta itemMeta) {
		this.itemMeta = itemMeta;
	}

	@JsonProperty("itemID")
	public String getItemID() {
		return itemID;
	}

	@JsonProperty("itemID")
	public void setItemID(String itemID) {
		this.itemID = itemID;
	}

	@JsonProperty("followerID")
	public String getFollowerID() {
		return followerID;
	}

	@JsonProperty("followerID")
	public void setFollowerID(String followerID) {
		this.followerID = followerID;
	}

	@JsonProperty("userID")
	public String getUserID() {
		return userID;
	}

	@JsonProperty("userID")
	public void setUserID(String userID) {
		this.userID = userID;
	}

	@JsonProperty("collectionID")
	public String getCollectionID() {
		return collectionID;
	}

	@JsonProperty("collectionID")
	public void setCollectionID(String collectionID) {
		this.collectionID = collectionID;
	}

	@JsonProperty("amount")
	public BigDecimal getAmount() {
		return amount;
	}

	@JsonProperty("amount")
	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	@JsonProperty("currency")
	public String getCurrency() {
		return currency;
	}

	@JsonProperty("currency")
	public void setCurrency(String currency) {
		this.currency = currency;
	}

	@JsonProperty("perspective")
	public String getPerspective() {
		return perspective;
	}

	@JsonProperty("perspective")
	public void setPerspective(String perspective) {
		this.perspective = perspective;
	}

	@JsonProperty("daysLeft")
	public String getDaysLeft() {
		return daysLeft;
	}

	@JsonProperty("daysLeft")
	public void setDaysLeft(String daysLeft) {
		this.daysLeft = daysLeft;
	}

	/**
	 * The JSON key is transactionID with upper-case ID, while the Java property is transactionId.
	 */
	@JsonProperty("transactionID")
	public String getTransactionId() {
		return transactionId;
	}

	@JsonProperty("transactionID")
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}

	@JsonProperty("verificationCode")
	public String getVerificationCode() {
		return verificationCode;
	}

	@JsonProperty("verificationCode")
	public void setVerificationCode(String verificationCode) {
		this.verificationCode = verificationCode;
	}

	@JsonProperty("buyerID")
	public String getBuyerID() {
		return buyerID;
	}

	@JsonProperty("buyerID")
	public void setBuyerID(String buyerID) {
		this.buyerID = buyerID;
	}

	@JsonProperty("showMoreButton")
	public boolean isShowMoreButton() {
		return showMoreButton;
	}

	@JsonProperty("showMoreButton")
	public void setShowMoreButton(boolean showMoreButton) {
		this.showMoreButton = showMoreButton;
	}

	@JsonProperty("listedItems")
	public int getListedItems() {
		return listedItems;
	}

	@JsonProperty("listedItems")
	public void setListedItems(int listedItems) {
		this.listedItems = listedItems;
	}

	/**
	 * Null when the key is absent, since no default list is created; the same holds for messages.
	 */
	@JsonProperty("itemsImages")
	public List<String> getItemsImages() {
		return itemsImages;
	}

	@JsonProperty("itemsImages")
	public void setItemsImages(List<String> itemsImages) {
		this.itemsImages = itemsImages;
	}

	/**
	 * The JSON keys username1 and username2 map to the first and second username.
	 */
	@JsonProperty("username1")
	public String getFirstUsername() {
		return firstUsername;
	}

	@JsonProperty("username1")
	public void setFirstUsername(String firstUsername) {
		this.firstUsername = firstUsername;
	}

	@JsonProperty("username2")
	public String getSecondUsername() {
		return secondUsername;
	}

	@JsonProperty("username2")
	public void setSecondUsername(String secondUsername) {
		this.secondUsername = secondUsername;
	}

	/**
	 * The JSON key for the likes count is likes.
	 */
	@JsonProperty("likes")
	public int getLikesCount() {
		return likesCount;
	}

	@JsonProperty("likes")
	public void setLikesCount(int likesCount) {
		this.likesCount = likesCount;
	}

	@JsonProperty("orderNumber")
	public String getOrderNumber() {
		return orderNumber;
	}

	@JsonProperty("orderNumber")
	public void setOrderNumber(String orderNumber) {
		this.orderNumber = orderNumber;
	}

	@JsonProperty("messages")
	public List<String> getMessages() {
		return messages;
	}

	@JsonProperty("messages")
	public void setMessages(List<String> messages) {
		this.messages = messages;
	}

	@Override
	public String toString() {
		// The text lists the fields from amount through likesCount; orderNumber and messages are
		// not part of it.
		return "AlertProperties{"
				+ "amount=" + amount
				+ ", itemID='" + itemID + '\''
				+ ", followerID='" + followerID + '\''
				+ ", userID='" + userID + '\''
				+ ", buyerID='" + buyerID + '\''
				+ ", collectionID='" + collectionID + '\''
				+ ", currency='" + currency + '\''
				+ ", perspective='" + perspective + '\''
				+ ", daysLeft='" + daysLeft + '\''
				+ ", transactionId='" + transactionId + '\''
				+ ", verificationCode='" + verificationCode + '\''
				+ ", itemMeta=" + itemMeta
				+ ", showMoreButton=" + showMoreButton
				+ ", listedItems=" + listedItems
				+ ", itemsImages=" + itemsImages
				+ ", firstUsername='" + firstUsername + '\''
				+ ", secondUsername='" + secondUsername + '\''
				+ ", network='" + network + '\''
				+ ", name='" + name + '\''
				+ ", username='" + username + '\''
				+ ", likesCount=" + likesCount
				+ '}';
	}

	/**
	 * Jackson writes this enum out, but it reads a string through setNetwork. setNetwork converts
	 * that string with SocialNetwork.Network.Convert.
	 */
	@JsonProperty("network")
	public SocialNetwork.Network getNetwork() {
		return network;
	}

	@JsonProperty("network")
	public void setNetwork(String network) {
		this.network = SocialNetwork.Network.Convert(network);
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("username")
	public String getUsername() {
		return username;
	}

	@JsonProperty("username")
	public void setUsername(String username) {
		this.username = username;
	}
}
