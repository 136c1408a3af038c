/*
 * Holds one alert as Jackson reads it from JSON and writes it back: its wire type string, author,
 * message, update date, read flag and an optional nested properties object. Type collects the
 * known wire values for the type field. The two lists sort some of those values into a
 * bidding-flow group and an item group, and the rest (ITEM_BLOCKED, RATING, MENTION, WELCOME,
 * FOLLOWING, FRIEND_JOINED, FRIEND_JOINED_2, FOLLOWING_SALES, PAYOUT, REFUND) are in neither list.
 * Each JSON key is bound through an annotated getter and setter pair rather than through the
 * fields, so renaming a key means changing both annotations.
 */
package com.obvafen.client.model;

import com.obvafen.client.model.v2.AlertProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class Alert {

	/**
	 * Type strings for the offer, order, payment, shipping, meetup and feedback steps, plus TEXT
	 * and GROUPED_TEXT. Arrays.asList gives a fixed-size list, so calling add or remove on it
	 * throws UnsupportedOperationException. List.contains compares with String.equals, so a type
	 * only matches if it equals the lowercase constant exactly.
	 */
	public static final List<String> BIDDING_FLOW_TYPES = Arrays.asList(Type.OFFER_MADE, Type.OFFER_UPDATED,
			Type.OFFER_CANCELLED, Type.OFFER_DECLINED, Type.OFFER_ACCEPTED,
			Type.OFFER_ACCEPTED_REMINDER, Type.OFFER_ACCEPTED_REMINDER_2, Type.OFFER_REMINDER, 
			Type.OFFER_REMINDER_2, Type.SOLD, Type.TEXT,
			Type.RECEIVED, Type.SHIPPED, Type.PAYMENT_PAID, Type.MEETUP_CONFIRMED, Type.PAYMENT_WAITING, 
			Type.BALANCE_UPDATED, Type.PAYMENT_WAITING_CASH, Type.SHIPPING_REMINDER,
			Type.BUYER_FEEDBACK_REMINDER, Type.SELLER_FEEDBACK_REMINDER,
			Type.FINAL_SHIPPING_REMINDER, Type.RECEIVING_REMINDER, Type.OFFER_NO_LONGER_AVAILABLE,
			Type.ORDERCREATED, Type.ORDER_CANCELLED,
			Type.MEETUP_CONFIRMED_REMINDER_BUYER, Type.MEETUP_CONFIRMED_REMINDER_BUYER_2, 
			Type.MEETUP_CONFIRMED_REMINDER_SELLER, Type.MEETUP_CONFIRMED_REMINDER_SELLER_2,
			Type.BUYER_FEEDBACK, Type.BUYER_FEEDBACK_2, Type.BUYER_FEEDBACK_3,
			Type.SELLER_FEEDBACK, Type.SELLER_FEEDBACK_2, Type.SELLER_FEEDBACK_3,
			Type.GROUPED_TEXT);

	/**
	 * Type strings tied to a listed item. No value appears both here and in BIDDING_FLOW_TYPES, so
	 * any type falls into at most one of the two groups.
	 */
	public static final List<String> ITEM_TYPES = Arrays.asList(Type.COMMENT, Type.EDITED_ITEM, Type.SOLD_ITEM,
			Type.SOLD_OTHER, Type.LISTED_ITEM, Type.LIKE, Type.GROUPED_LIKE, Type.SHIPPING_COST_UPDATED,
			Type.MARK_AS_SOLD, Type.TIP_REDUCE_PRICE, Type.TIP_RELIST_POPULAR_ITEM);

    /**
     * Wire values for the type field, kept as plain strings rather than an enum. setType accepts
     * any string, so a type with no constant here still deserializes and simply matches none of
     * these names or lists.
     */
    public static class Type {
        public static final String COMMENT = "comment";
        public static final String BUYER_FEEDBACK = "buyerfeedback";
        public static final String BUYER_FEEDBACK_2 = "buyerfeedback2";
        public static final String BUYER_FEEDBACK_3 = "buyerfeedback3";
        public static final String SELLER_FEEDBACK = "sellerfeedback";
        public static final String SELLER_FEEDBACK_2 = "sellerfeedback2";
        public static final String SELLER_FEEDBACK_3 = "sellerfeedback3";
        public static final String EDITED_ITEM = "editeditem";
        public static final String SOLD_ITEM = "solditem";
        public static final String SOLD_OTHER = "soldother";
        /**
         * The Java name and the wire value differ here, so compare against the constant rather
         * than against anything built from the name.
         */
        public static final String ITEM_BLOCKED = "warningcontent";
        public static final String LISTED_ITEM = "listeditem";
        public static final String LIKE = "like";
        public static final String RATING = "rating";
        public static final String MENTION = "mention";
        public static final String WELCOME = "welcome";
        public static final String FOLLOWING = "following";
        public static final String FRIEND_JOINED = "friendjoined";
        public static final String FRIEND_JOINED_2 = "friendjoined2";
        public static final String MEETUP_CONFIRMED_REMINDER_BUYER = "meetupconfirmedreminderbuyer";
        public static final String MEETUP_CONFIRMED_REMINDER_BUYER_2 = "meetupconfirmedreminderbuyer2";
        public static final String MEETUP_CONFIRMED_REMINDER_SELLER = "meetupconfirmedreminderseller";
        public static final String MEETUP_CONFIRMED_REMINDER_SELLER_2 = "meetupconfirmedreminderseller2";
        public static final String GROUPED_LIKE = "groupedlike";
        public static final String GROUPED_TEXT = "groupedtext";
        public static final String FOLLOWING_SALES = "followingsales";
        public static final String OFFER_CANCELLED = "offercancelled";
        public static final String OFFER_DECLINED = "offerdeclined";
        public static final String OFFER_MADE = "offermade";
        public static final String OFFER_UPDATED = "offerupdated";
        public static final String OFFER_ACCEPTED = "offeraccepted";
        public static final String OFFER_ACCEPTED_REMINDER = "offeracceptedreminder";
        public static final String OFFER_ACCEPTED_REMINDER_2 = "offeracceptedreminder2";
        public static final String OFFER_REMINDER = "offerreminder";
        public static final String OFFER_REMINDER_2 = "offerreminder2";
        public static final String SOLD = "sold";
        public static final String RECEIVED = "received";
        public static final String SHIPPED = "shipped";
        public static final String MEETUP_CONFIRMED = "meetupconfirmed";
        public static final String TEXT = "text";
        public static final String PAYMENT_PAID = "paymentpaid";
        public static final String BALANCE_UPDATED = "balanceupdated";
        public static final String PAYMENT_WAITING = "paymentwaiting";
        public static final String PAYMENT_WAITING_CASH = "paymentwaitingcash";
        public static final String PAYOUT = "payout";
        public static final String REFUND = "refund";
        public static final String SHIPPING_REMINDER = "shippingreminder";
        public static final String BUYER_FEEDBACK_REMINDER = "buyerfeedbackreminder";
        public static final String SELLER_FEEDBACK_REMINDER = "sellerfeedbackreminder";
        public static final String FINAL_SHIPPING_REMINDER = "finalshippingreminder";
        public static final String RECEIVING_REMINDER = "receivingreminder";
        public static final String OFFER_NO_LONGER_AVAILABLE = "offernolongeravailable";
        public static final String ORDERCREATED = "ordercreated";
        public static final String ORDER_CANCELLED = "ordercancelled";
        public static final String SHIPPING_COST_UPDATED = "shippingcostupdated";
        public static final String MARK_AS_SOLD = "markassold";
        public static final String TIP_REDUCE_PRICE = "tipreduceprice";
        public static final String TIP_RELIST_POPULAR_ITEM = "tiprelistpopularitem";
    }

    /**
     * Nested properties object; it stays null when the JSON has no properties key.
     */
    @JsonProperty("properties")
    public AlertProperties getProperties() {
        return properties;
    }

    @JsonProperty("properties")
    public void setProperties(AlertProperties properties) {
        this.properties = properties;
    }

    /**
     * The JSON key is upper-case ID while the Java property is id; because both accessors carry
     * the annotation, reads and writes use the same key.
     */
    @JsonProperty("ID")
    public String getId() {
        return id;
    }

    @JsonProperty("ID")
    public void setId(String id) {
        this.id = id;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }

    @JsonProperty("type")
    public void setType(String type) {
        this.type = type;
    }

    @JsonProperty("author")
    public BasicUser getAuthor() {
        return author;
    }

    @JsonProperty("author")
    public void setAuthor(BasicUser author) {
        this.author = author;
    }

    @JsonProperty("message")
    public String getMessage() {
        return message;
    }

    @JsonProperty("message")
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Jackson builds the Date from the updatedDate value using whatever date settings the mapper
     * has, since this class sets none.
     */
    @JsonProperty("updatedDate")
    public Date getUpdatedDate() {
        return updatedDate;
    }

    @JsonProperty("updatedDate")
    public void setUpdatedDate(Date updatedDate) {
        this.updatedDate = updatedDate;
    }

    /**
     * A missing read key leaves the primitive at false, so an alert that arrives without the flag
     * counts as unread.
     */
    @JsonProperty("read")
	public boolean isRead() {
		return read;
	}

    @JsonProperty("read")
	public void setRead(boolean read) {
		this.read = read;
	}

    /**
     * Returns false when the JSON had no properties object or setProperties received null. Jackson
     * only recognises get and is prefixes, and this method has no annotation, so it is not written
     * out as a property.
     */
    public boolean hasProperties() {
        return properties != null;
    }

	/**
	 * These fields carry no annotations; Jackson reaches them only through the annotated accessors
	 * above.
	 */
	private AlertProperties properties;
    private String id;
    private String type;
    private BasicUser author;
    private String message;
    private Date updatedDate;
    private boolean read;
    
}
