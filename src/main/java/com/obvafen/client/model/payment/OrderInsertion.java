/*
 * Gathers the fields of a new order: the bidding conversation, item, buyer and seller it belongs
 * to, the money amounts, and how the item is handed over. Jackson maps each field through its
 * annotated accessor pair and ignores unknown incoming properties. Nothing here computes or checks
 * the amounts. Callers set netAmount, shippingCost and total themselves and keep them consistent.
 */
package com.obvafen.client.model.payment;

import com.obvafen.client.model.Location;
import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * The order a seller creates when accepting an offer. toString gives the "order" object of
 * 1/createOrder, leaving out unset fields. total is netAmount (the offer) plus shippingCost, all
 * in currency. deliveryMethod is one of the DeliveryMethod values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderInsertion extends AbstractModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are protected rather than private, so subclasses can read and set them directly
     * without going through the accessors.
     */
    protected String biddingChannelID;
    protected String itemID;
    protected String buyerID;
    /**
     * sellerID is an Integer while buyerID is a String, so in JSON the seller id is a number and
     * the buyer id is text; null means unset.
     */
    protected Integer sellerID;
    protected String currency;
    /**
     * BigDecimal keeps the amounts exact. For example, an offer of 120.50 with shipping of 8.00
     * means the caller sets a total of 128.50.
     */
    protected BigDecimal netAmount;
    protected BigDecimal shippingCost;
    protected BigDecimal total;
    protected String deliveryMethod;
    /**
     * Both meetupLocation and shippingAddressID can be set at once; this class does not tie either
     * of them to deliveryMethod.
     */
    protected Location meetupLocation;
    /**
     * Holds only an id, not the address itself.
     */
    protected String shippingAddressID;

    @JsonProperty("biddingChannelID")
    public String getBiddingChannelID() {
        return biddingChannelID;
    }

    @JsonProperty("biddingChannelID")
    public void setBiddingChannelID(String biddingChannelID) {
        this.biddingChannelID = biddingChannelID;
    }

    @JsonProperty("itemID")
    public String getItemID() {
        return itemID;
    }

    @JsonProperty("itemID")
    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    @JsonProperty("buyerID")
    public String getBuyerID() {
        return buyerID;
    }

    @JsonProperty("buyerID")
    public void setBuyerID(String buyerID) {
        this.buyerID = buyerID;
    }

    @JsonProperty("sellerID")
    public Integer getSellerID() {
        return sellerID;
    }

    @JsonProperty("sellerID")
    public void setSellerID(Integer sellerID) {
        this.sellerID = sellerID;
    }

    @JsonProperty("currency")
    public String getCurrency() {
        return currency;
    }

    @JsonProperty("currency")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @JsonProperty("netAmount")
    public BigDecimal getNetAmount() {
        return netAmount;
    }

    @JsonProperty("netAmount")
    public void setNetAmount(BigDecimal netAmount) {
        this.netAmount = netAmount;
    }

    @JsonProperty("shippingCost")
    public BigDecimal getShippingCost() {
        return shippingCost;
    }

    @JsonProperty("shippingCost")
    public void setShippingCost(BigDecimal shippingCost) {
        this.shippingCost = shippingCost;
    }

    @JsonProperty("total")
    public BigDecimal getTotal() {
        return total;
    }

    /**
     * Stored as given and not derived from netAmount or shippingCost, so changing either of those
     * leaves total as it was until it is set again.
     */
    @JsonProperty("total")
    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    @JsonProperty("deliveryMethod")
    public String getDeliveryMethod() {
        return deliveryMethod;
    }

    @JsonProperty("deliveryMethod")
    public void setDeliveryMethod(String deliveryMethod) {
        this.deliveryMethod = deliveryMethod;
    }

    @JsonProperty("meetupLocation")
    public Location getMeetupLocation() {
        return meetupLocation;
    }

    @JsonProperty("meetupLocation")
    public void setMeetupLocation(Location meetupLocation) {
        this.meetupLocation = meetupLocation;
    }

    @JsonProperty("shippingAddressID")
    public String getShippingAddressID() {
        return shippingAddressID;
    }

    @JsonProperty("shippingAddressID")
    public void setShippingAddressID(String shippingAddressID) {
        this.shippingAddressID = shippingAddressID;
    }
}
