/*
 * Holds one bidding flow's summary as a Jackson-bound, Serializable bean: buyer and seller,
 * current offer, item metadata, unread count, summary text, flow id and state, an optional order
 * and the last update time. Its natural order puts the most recently updated summary first when a
 * list is sorted.
 */
package com.obvafen.client.model;

import com.obvafen.client.model.payment.Order;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BiddingSummary implements Serializable, Comparable<BiddingSummary> {

    private static final long serialVersionUID = 1L;

    /**
     * These are the listed values for biddingFlowState. Nothing in the field or its setter
     * restricts it to these four, so compare it with equals rather than ==.
     */
    public static final String BIDDING_FLOW_STATE_OPEN = "open";
    public static final String BIDDING_FLOW_STATE_CLOSED = "closed";
    public static final String BIDDING_FLOW_STATE_ACCEPTED = "accepted";
    public static final String BIDDING_FLOW_STATE_DECLINED = "declined";

    private int itemState;
    private int unreadCount;
    /**
     * Both parties are BasicUser values; with Jackson a nested JSON object here is read as a plain
     * BasicUser unless the JSON asks for something else.
     */
    private BasicUser seller;
    private BasicUser buyer;
    private Date updatedDate;

    private Price offer;

    private ItemMeta itemMeta;

    private String summary;

    private String biddingFlowState;

    private String biddingFlowID;

    private Order order;


    @JsonProperty(value = "itemState")
    public int getItemState() {
        return itemState;
    }


    @JsonProperty(value = "itemState")
    public void setItemState(int itemState) {
        this.itemState = itemState;
    }


    /**
     * @return the unreadCount
     */
    @JsonProperty(value = "unreadCount")
    public int getUnreadCount() {
        return unreadCount;
    }


    /**
     * @param unreadCount
     *            the unreadCount to set
     */
    @JsonProperty(value = "unreadCount")
    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }


    /**
     * @return the seller
     */
    @JsonProperty(value = "seller")
    public BasicUser getSeller() {
        return seller;
    }


    /**
     * @param seller
     *            the seller to set
     */
    @JsonProperty(value = "seller")
    public void setSeller(BasicUser seller) {
        this.seller = seller;
    }


    /**
     * @return the buyer
     */
    @JsonProperty(value = "buyer")
    public BasicUser getBuyer() {
        return buyer;
    }


    /**
     * @param buyer
     *            the buyer to set
     */
    @JsonProperty(value = "buyer")
    public void setBuyer(BasicUser buyer) {
        this.buyer = buyer;
    }


    /**
     * @return the updatedDate
     */
    @JsonProperty(value = "updatedDate")
    public Date getUpdatedDate() {
        return updatedDate;
    }


    /**
     * @param updatedDate
     *            the updatedDate to set
     */
    @JsonProperty(value = "updatedDate")
    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }


    /**
     * @return the offer
     */
    @JsonProperty(value = "offer")
    public Price getOffer() {
        return offer;
    }


    /**
     * @param offer
     *            the offer to set
     */
    @JsonProperty(value = "offer")
    public void setOffer(Price offer) {
        this.offer = offer;
    }


    /**
     * @return the itemMeta
     */
    @JsonProperty(value = "itemMeta")
    public ItemMeta getItemMeta() {
        return itemMeta;
    }


    /**
     * @param itemMeta
     *            the itemMeta to set
     */
    @JsonProperty(value = "itemMeta")
    public void setItemMeta(ItemMeta itemMeta) {
        this.itemMeta = itemMeta;
    }


    /**
     * @return the summary
     */
    @JsonProperty(value = "summary")
    public String getSummary() {
        return summary;
    }


    /**
     * @param summary
     *            the summary to set
     */
    @JsonProperty(value = "summary")
    public void setSummary(String summary) {
        this.summary = summary;
    }


    /**
     * @return the biddingFlowState
     */
    @JsonProperty(value = "biddingFlowState")
    public String getBiddingFlowState() {
        return biddingFlowState;
    }


    /**
     * @param biddingFlowState
     *            the biddingFlowState to set
     */
    @JsonProperty(value = "biddingFlowState")
    public void setBiddingFlowState(String biddingFlowState) {
        this.biddingFlowState = biddingFlowState;
    }


    /**
     * @return the biddingFlowID
     */
    @JsonProperty(value = "biddingFlowID")
    public String getBiddingFlowID() {
        return biddingFlowID;
    }


    /**
     * @param biddingFlowID
     *            the biddingFlowID to set
     */
    @JsonProperty(value = "biddingFlowID")
    public void setBiddingFlowID(String biddingFlowID) {
        this.biddingFlowID = biddingFlowID;
    }


    @JsonProperty(value = "order")
    public Order getOrder() {
        return order;
    }


    @JsonProperty(value = "order")
    public void setOrder(Order order) {
        this.order = order;
    }


    /**
     * Compares the other summary's date against this one's, which reverses natural date order. If
     * this one was updated at time 200 and the other at 100, the result is negative, so this one
     * sorts first and lists come out newest first. Both updatedDate values must be non-null, or
     * Date.compareTo throws a NullPointerException.
     */
    @Override
    public int compareTo(BiddingSummary another) {
        return another.updatedDate.compareTo(updatedDate);
    }


    @JsonIgnore
    public boolean hasOrder() {
        // True once an order has been set, either from the JSON "order" key or through setOrder.
        return order != null;
    }
}
