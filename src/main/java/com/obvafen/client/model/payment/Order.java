/*
 * Extends OrderInsertion with the fields a placed order carries: buyer and seller fees, courier,
 * order ID and number, payment status, tracking code, state, billing and shipping addresses, buyer
 * and seller profiles, creation and shipping dates, and the item. Jackson maps each getter and
 * setter pair to a JSON key of the same name. hasDeliveryMethod tests the inherited delivery
 * method. copy builds a new Order from both this class's fields and the inherited ones. The nested
 * State class lists the strings the state field is meant to hold.
 */
package com.obvafen.client.model.payment;

import android.text.TextUtils;

import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.ItemMeta;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * JSON keys with no matching property are skipped instead of failing the whole deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Order extends OrderInsertion implements Serializable {

    /**
     * Fixed so Java serialization can still read stored or passed instances after compatible field
     * changes; changing the number makes older serialized orders unreadable.
     */
    private static final long serialVersionUID = 1L;

    // region Member Variables
    private BigDecimal buyerFee;
    private String courierName;
    private String orderID;
    private String orderNumber;
    private String paymentStatus;
    private String trackingCode;
    // one of the values in State
    private String state;
    private Address billingAddress;
    private Address shippingAddress;
    // buyer basicuser profile
    private BasicUser buyer;
    // vendor basicuser profile
    private BasicUser seller;
    private Date creationDate;
    private Date shippingDate;
    private ItemMeta item;
    /**
     * Fees are BigDecimal, so amounts keep the exact decimal digits parsed from JSON rather than
     * binary floating-point approximations.
     */
    private BigDecimal sellerFee;
    // endregion

    // region Getters & Setters
    @JsonProperty("buyerFee")
    public BigDecimal getBuyerFee() {
        return buyerFee;
    }

    /**
     * The same key is on the getter and the setter so reading and writing JSON use one name;
     * renaming it on only one side splits the property.
     */
    @JsonProperty("buyerFee")
    public void setBuyerFee(BigDecimal value) {
        this.buyerFee = value;
    }

    @JsonProperty("sellerFee")
    public BigDecimal getSellerFee() {
        return sellerFee;
    }

    @JsonProperty("sellerFee")
    public void setSellerFee(BigDecimal value) {
        this.sellerFee = value;
    }

    @JsonProperty("courierName")
    public String getCourierName() {
        return this.courierName;
    }

    @JsonProperty("courierName")
    public void setCourierName(String courierName) {
        this.courierName = courierName;
    }

    /**
     * The explicit name pins the JSON key to "orderID" with upper-case ID, whatever the Java
     * method is called.
     */
    @JsonProperty("orderID")
    public String getOrderID() {
        return this.orderID;
    }

    @JsonProperty("orderID")
    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    @JsonProperty("orderNumber")
    public String getOrderNumber() {
        return this.orderNumber;
    }

    @JsonProperty("orderNumber")
    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    @JsonProperty("paymentStatus")
    public String getPaymentStatus() {
        return this.paymentStatus;
    }

    @JsonProperty("paymentStatus")
    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    @JsonProperty("trackingCode")
    public String getTrackingCode() {
        return this.trackingCode;
    }

    @JsonProperty("trackingCode")
    public void setTrackingCode(String trackingCode) {
        this.trackingCode = trackingCode;
    }

    @JsonProperty("state")
    public String getState() {
        return this.state;
    }

    /**
     * No check is made here, so any string, including null or an unknown state, is stored as
     * given; compare against the State constants with equals.
     */
    @JsonProperty("state")
    public void setState(String state) {
        this.state = state;
    }

    @JsonProperty("billingAddress")
    public Address getBillingAddress() {
        return this.billingAddress;
    }

    @JsonProperty("billingAddress")
    public void setBillingAddress(Address billingAddress) {
        this.billingAddress = billingAddress;
    }

    @JsonProperty("shippingAddress")
    public Address getShippingAddress() {
        return this.shippingAddress;
    }

    @JsonProperty("shippingAddress")
    public void setShippingAddress(Address shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    @JsonProperty("buyer")
    public BasicUser getBuyer() {
        return this.buyer;
    }

    @JsonProperty("buyer")
    public void setBuyer(BasicUser buyer) {
        this.buyer = buyer;
    }

    @JsonProperty("seller")
    public BasicUser getSeller() {
        return this.seller;
    }

    @JsonProperty("seller")
    public void setSeller(BasicUser seller) {
        this.seller = seller;
    }

    @JsonProperty("creationDate")
    public Date getCreationDate() {
        return this.creationDate;
    }

    @JsonProperty("creationDate")
    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    @JsonProperty("shippingDate")
    public Date getShippingDate() {
        return this.shippingDate;
    }

    @JsonProperty("shippingDate")
    public void setShippingDate(Date shippingDate) {
        this.shippingDate = shippingDate;
    }

    @JsonProperty("item")
    public ItemMeta getItem() {
        return this.item;
    }

    @JsonProperty("item")
    public void setItem(ItemMeta item) {
        this.item = item;
    }
    // endregion

    // region Methods

    @JsonIgnore
    public boolean hasDeliveryMethod() {
        // TextUtils.isEmpty is true for both null and "", so this returns false for either; any
        // other non-empty text counts, not only the DeliveryMethod constants.
        return !TextUtils.isEmpty(this.getDeliveryMethod());
    }

    /**
     * Every setter gets the same reference, so the copy shares the Address, BasicUser, ItemMeta
     * and Date objects with this order, and changing one of them shows in both; Strings and
     * BigDecimals cannot change, so sharing those has no effect.
     */
    public Order copy() { // shallow copy of the order's values
        Order order = new Order();

        // The inherited OrderInsertion fields are read directly. A field added to either class has
        // to be added to this list, or copies come out with it null.
        order.setBiddingChannelID(this.biddingChannelID);
        order.setBillingAddress(this.billingAddress);
        order.setBuyer(this.buyer);
        order.setBuyerFee(this.buyerFee);
        order.setBuyerID(this.buyerID);
        order.setCourierName(this.courierName);
        order.setCreationDate(this.creationDate);
        order.setCurrency(this.currency);
        order.setDeliveryMethod(this.deliveryMethod);
        order.setItem(this.item);
        order.setItemID(this.itemID);
        order.setMeetupLocation(this.meetupLocation);
        order.setNetAmount(this.netAmount);
        order.setOrderID(this.orderID);
        order.setOrderNumber(this.orderNumber);
        order.setPaymentStatus(this.paymentStatus);
        order.setSeller(this.seller);
        order.setSellerFee(this.sellerFee);
        order.setSellerID(this.sellerID);
        order.setShippingAddress(this.shippingAddress);
        order.setShippingAddressID(this.shippingAddressID);
        order.setShippingCost(this.shippingCost);
        order.setShippingDate(this.shippingDate);
        order.setState(this.state);
        order.setTotal(this.total);
        order.setTrackingCode(this.trackingCode);

        // The result is a separate Order, so calling setters on it leaves this order's fields
        // unchanged.
        return order;
    }
    // endregion

    public static final class State {
        /**
         * These are plain strings, so compare them with equals. "paid" and "declined" have the
         * same text as the PaymentStatus constants, but they belong to the state field, not to
         * paymentStatus.
         */
        public static final String NEW = "new";
        public static final String PAID = "paid";
        public static final String DISPUTED = "disputed";
        public static final String DECLINED = "declined";
        public static final String SHIPPED = "shipped";
        public static final String MEETUP_CONFIRMED = "meetup_confirmed";
        public static final String RECEIVED = "received";
        public static final String COMPLETED = "completed";
        public static final String CANCELED = "canceled";
        public static final String REFUNDED = "refunded";
    }
}
