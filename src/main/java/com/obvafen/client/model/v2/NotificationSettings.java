/*
 * Holds per-event notification preferences, each a pair of push and email flags, and maps them to
 * and from JSON with Jackson. Each event has one Entry field whose JSON key is the matching Type
 * string, and its setter receives the value through the nested deserializer, which turns a list of
 * channel names into the two flags. Most getters pass the stored field through getEntry, so an
 * event with no stored value reads as both channels off. The six tip and reminder getters return
 * the field itself. The string constants name the channels and the event keys, and they group
 * event keys into named categories.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Notifications.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class NotificationSettings implements Serializable {

    /**
     * Fixed stream version for Java serialization; changing it makes instances serialized under
     * the old value fail to load.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Channel names as they appear in the JSON lists. The deserializer compares each list element
     * with these two exact lower-case strings, so any other spelling leaves both flags unset.
     */
    public final static class Notification {
        public final static String EMAIL = "email";
        public final static String PUSH = "push";
    }

    public final static class Type {
        public final static String OFFERMADE = "offermade";
        public final static String OFFERUPDATED = "offerupdated";
        public final static String OFFERCANCELLED = "offercancelled";
        public final static String OFFERDECLINED = "offerdeclined";
        public final static String OFFERREMINDER = "offerreminder";
        public final static String OFFER_ACCEPTED = "offeraccepted";
        public final static String MEETUP_CONFIRMED = "meetupconfirmed";

        public final static String TEXT = "text";
        public final static String COMMENT = "comment";
        public final static String LIKE = "like";
        public final static String FOLLOWING = "following";
        public final static String MENTION = "mention";
        public final static String ANNOUNCEMENT = "announcement";
        public final static String FRIENDJOINED = "friendjoined";
        public final static String SEARCHALERT = "searchalert";
        public final static String SHIPPING_COST_UPDATED = "shippingcostupdated";

        public final static String ORDER_CREATED = "ordercreated";
        public final static String SHIPPED = "shipped";
        public final static String RECEIVING_REMINDER = "receivingreminder";
        public final static String SHIPPING_REMINDER = "shippingreminder";
        public final static String FINAL_SHIPPING_REMINDER = "finalshippingreminder";

        public final static String BUYER_FEEDBACK_REMINDER = "buyerfeedbackreminder";
        public final static String SELLER_FEEDBACK_REMINDER = "sellerfeedbackreminder";
        public final static String SOLDITEM = "solditem";
        public final static String LISTEDITEM = "listeditem";
        public final static String RATING = "rating";
        public final static String WARNING_CONTENT = "warningcontent";
        public final static String RECEIVED = "received";
        public final static String PAYMENT_PAID = "paymentpaid";
        public final static String TIP_REDUCE_PRICE = "tipreduceprice";
        public final static String TIP_RELIST_POPULAR_ITEM = "tiprelistpopularitem";
        public final static String WEEKLY_REMINDER = "weeklyreminder";
        public final static String WEEKLY_LOG = "weeklylog";
        public final static String MONTHlY_REMINDER = "monthlyreminder";
        public final static String BI_MONTHLY_REMINDER = "bimonthlyreminder";
    }

    /**
     * Groups event keys so several events can be handled as one setting. Every Type key except
     * offerreminder appears in exactly one list. NEW_OFFERS holds only offermade, so the later
     * offer events belong to UPDATE_FROM_BID.
     */
    public final static class CommunicationCategories {
        /**
         * Arrays.asList returns fixed-size lists: add or remove throws
         * UnsupportedOperationException, while set replaces an element in place. The final
         * modifier fixes only the reference, not the contents.
         */
        public final static List<String> NEW_LIKES = Arrays.asList(Type.LIKE);
        /**
         * Four keys about activity of followed accounts: new follows, joined friends, and items
         * listed or sold.
         */
        public final static List<String> FOLLOWING_ACTIVITY = Arrays.asList(
            Type.FOLLOWING,
            Type.FRIENDJOINED,
            Type.LISTEDITEM,
            Type.SOLDITEM);
        public final static List<String> NEW_OFFERS = Arrays.asList(Type.OFFERMADE);
        public final static List<String> NEW_MESSAGES = Arrays.asList(
            Type.TEXT,
            Type.ANNOUNCEMENT);
        public final static List<String> NEW_COMMENTS = Arrays.asList(
            Type.COMMENT,
            Type.MENTION);
        public final static List<String> NEW_REVIEW = Arrays.asList(Type.RATING);

        /**
         * Fifteen keys that follow an offer after it is made, through acceptance, order, shipping,
         * receipt, payment, meetup and the feedback reminders.
         */
        public final static List<String> UPDATE_FROM_BID = Arrays.asList(
            Type.OFFERUPDATED,
            Type.OFFERCANCELLED,
            Type.OFFERDECLINED,
            Type.OFFER_ACCEPTED,
            Type.ORDER_CREATED,
            Type.SHIPPED,
            Type.RECEIVED,
            Type.PAYMENT_PAID,
            Type.MEETUP_CONFIRMED,
            Type.SHIPPING_COST_UPDATED,
            Type.RECEIVING_REMINDER,
            Type.SHIPPING_REMINDER,
            Type.FINAL_SHIPPING_REMINDER,
            Type.BUYER_FEEDBACK_REMINDER,
            Type.SELLER_FEEDBACK_REMINDER);
        public final static List<String> UPDATE_FROM_WISH_LIST = Arrays.asList(Type.SEARCHALERT);
        public final static List<String> ITEM_BLOCKED = Arrays.asList(Type.WARNING_CONTENT);
        /**
         * These are exactly the six keys whose getters skip the getEntry default. Code that reads
         * this category can therefore get null where every other category gives an all-false
         * Entry.
         */
        public final static List<String> TIPS_AND_TRICKS = Arrays.asList(
            Type.TIP_REDUCE_PRICE,
            Type.TIP_RELIST_POPULAR_ITEM,
            Type.WEEKLY_REMINDER,
            Type.WEEKLY_LOG,
            Type.MONTHlY_REMINDER,
            Type.BI_MONTHLY_REMINDER);
    }

    /**
     * One field per Type key. Each stays null until Jackson or a caller sets it, and a JSON
     * document that omits the key never calls the setter.
     */
    private Entry offerMade;
    private Entry offerUpdated;
    private Entry offerCancelled;
    private Entry offerDeclined;
    private Entry offerReminder;
    private Entry text;
    private Entry comment;
    private Entry listedItem;
    private Entry soldItem;
    private Entry following;
    private Entry friendJoined;
    private Entry mention;
    private Entry searchAlert;
    private Entry rating;
    private Entry like;
    private Entry announcement;
    private Entry offerAccepted;
    private Entry orderCreated;
    private Entry shipped;
    private Entry received;
    private Entry paymentPaid;
    private Entry meetupConfirmed;
    private Entry shippingCostUpdated;
    private Entry receivingReminder;
    private Entry shippingReminder;
    private Entry finalShippingReminder;
    private Entry buyerFeedbackReminder;
    private Entry sellerFeedbackReminder;
    private Entry warningContent;
    private Entry tipReducePrice;
    private Entry tipRelistPopularItem;
    private Entry weeklyReminder;
    private Entry weeklyLog;
    private Entry monthylReminder;
    private Entry biMonthlyReminder;

    @JsonProperty("offermade")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getOfferMade() {
        // When the field is null, getEntry builds a new object on each call, so changes made to
        // that returned Entry are lost. Only the setter stores an Entry in the field.
        return getEntry(offerMade);
    }

    /**
     * Stores the reference as given, including null. A later getter call then returns a fresh
     * default rather than null.
     */
    @JsonProperty("offermade")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setOfferMade(Entry offermade) {
        this.offerMade = offermade;
    }

    @JsonProperty("offerupdated")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getOfferUpdated() {
        return getEntry(offerUpdated);
    }

    @JsonProperty("offerupdated")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setOfferUpdated(Entry offerupdated) {
        this.offerUpdated = offerupdated;
    }

    @JsonProperty("offercancelled")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getOfferCancelled() {
        return getEntry(offerCancelled);
    }

    @JsonProperty("offercancelled")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setOfferCancelled(Entry offercancelled) {
        this.offerCancelled = offercancelled;
    }

    @JsonProperty("offerdeclined")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getOfferDeclined() {
        return getEntry(offerDeclined);
    }

    @JsonProperty("offerdeclined")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setOfferDeclined(Entry offerdeclined) {
        this.offerDeclined = offerdeclined;
    }

    @JsonProperty("offerreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getOfferReminder() {
        return getEntry(offerReminder);
    }

    @JsonProperty("offerreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setOfferReminder(Entry offerReminder) {
        this.offerReminder = offerReminder;
    }

    @JsonProperty("text")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getText() {
        return getEntry(text);
    }

    @JsonProperty("text")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setText(Entry text) {
        this.text = text;
    }

    @JsonProperty("comment")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getComment() {
        return getEntry(comment);
    }

    @JsonProperty("comment")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setComment(Entry comment) {
        this.comment = comment;
    }

    @JsonProperty("listeditem")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getListedItem() {
        return getEntry(listedItem);
    }

    @JsonProperty("listeditem")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setListedItem(Entry listedItem) {
        this.listedItem = listedItem;
    }

    @JsonProperty("solditem")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getSoldItem() {
        return getEntry(soldItem);
    }

    @JsonProperty("solditem")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setSoldItem(Entry solditem) {
        this.soldItem = solditem;
    }

    @JsonProperty("following")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getFollowing() {
        return getEntry(following);
    }

    @JsonProperty("following")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setFollowing(Entry following) {
        this.following = following;
    }

    @JsonProperty("friendjoined")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getFriendJoined() {
        return getEntry(friendJoined);
    }

    @JsonProperty("friendjoined")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setFriendJoined(Entry friendjoined) {
        this.friendJoined = friendjoined;
    }

    @JsonProperty("mention")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getMention() {
        return getEntry(mention);
    }

    @JsonProperty("mention")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setMention(Entry mention) {
        this.mention = mention;
    }

    @JsonProperty("searchalert")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getSearchAlert() {
        return getEntry(searchAlert);
    }

    @JsonProperty("searchalert")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setSearchAlert(Entry searchalert) {
        this.searchAlert = searchalert;
    }

    @JsonProperty("rating")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getRating() {
        return getEntry(rating);
    }

    @JsonProperty("rating")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setRating(Entry rating) {
        this.rating = rating;
    }

    @JsonProperty("like")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getLike() {
        return getEntry(like);
    }

    @JsonProperty("like")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setLike(Entry like) {
        this.like = like;
    }

    @JsonProperty("announcement")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getAnnouncement() {
        return getEntry(announcement);
    }

    @JsonProperty("announcement")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setAnnouncement(Entry announcement) {
        this.announcement = announcement;
    }

    @JsonProperty("offeraccepted")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getOfferAccepted() {
        return getEntry(offerAccepted);
    }

    @JsonProperty("offeraccepted")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setOfferAccepted(Entry offeraccepted) {
        this.offerAccepted = offeraccepted;
    }

    @JsonProperty("ordercreated")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getOrderCreated() {
        return getEntry(orderCreated);
    }

    @JsonProperty("ordercreated")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setOrderCreated(Entry ordercreated) {
        this.orderCreated = ordercreated;
    }

    @JsonProperty("shipped")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getShipped() {
        return getEntry(shipped);
    }

    @JsonProperty("shipped")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setShipped(Entry shipped) {
        this.shipped = shipped;
    }

    @JsonProperty("received")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getReceived() {
        return getEntry(received);
    }

    @JsonProperty("received")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setReceived(Entry received) {
        this.received = received;
    }

    @JsonProperty("paymentpaid")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getPaymentPaid() {
        return getEntry(paymentPaid);
    }

    @JsonProperty("paymentpaid")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setPaymentPaid(Entry paymentpaid) {
        this.paymentPaid = paymentpaid;
    }

    @JsonProperty("meetupconfirmed")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getMeetupConfirmed() {
        return getEntry(meetupConfirmed);
    }

    @JsonProperty("meetupconfirmed")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setMeetupConfirmed(Entry meetupConfirmed) {
        this.meetupConfirmed = meetupConfirmed;
    }

    @JsonProperty("shippingcostupdated")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getShippingCostUpdated() {
        return getEntry(shippingCostUpdated);
    }

    @JsonProperty("shippingcostupdated")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setShippingCostUpdated(Entry shippingCostUpdated) {
        this.shippingCostUpdated = shippingCostUpdated;
    }

    @JsonProperty("receivingreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getReceivingReminder() {
        return getEntry(receivingReminder);
    }

    @JsonProperty("receivingreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setReceivingReminder(Entry receivingReminder) {
        this.receivingReminder = receivingReminder;
    }

    @JsonProperty("shippingreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getShippingReminder() {
        return getEntry(shippingReminder);
    }

    @JsonProperty("shippingreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setShippingReminder(Entry shippingReminder) {
        this.shippingReminder = shippingReminder;
    }

    @JsonProperty("finalshippingreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getFinalShippingReminder() {
        return getEntry(finalShippingReminder);
    }

    @JsonProperty("finalshippingreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setFinalShippingReminder(Entry finalShippingReminder) {
        this.finalShippingReminder = finalShippingReminder;
    }

    @JsonProperty("buyerfeedbackreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getBuyerFeedbackReminder() {
        return getEntry(buyerFeedbackReminder);
    }

    @JsonProperty("buyerfeedbackreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setBuyerFeedbackReminder(Entry buyerFeedbackReminder) {
        this.buyerFeedbackReminder = buyerFeedbackReminder;
    }

    @JsonProperty("sellerfeedbackreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getSellerFeedbackReminder() {
        return getEntry(sellerFeedbackReminder);
    }

    @JsonProperty("sellerfeedbackreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setSellerFeedbackReminder(Entry sellerFeedbackReminder) {
        this.sellerFeedbackReminder = sellerFeedbackReminder;
    }

    @JsonProperty("warningcontent")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getWarningContent() {
        return getEntry(warningContent);
    }

    @JsonProperty("warningcontent")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setWarningContent(Entry warningContent) {
        this.warningContent = warningContent;
    }

    /**
     * Returns the field as is, unlike the getters above. It is null when the key was absent from
     * the input or never set, and reading a flag from that result throws NullPointerException.
     */
    @JsonProperty("tipreduceprice")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getTipReducePrice() {
        return tipReducePrice;
    }

    @JsonProperty("tipreduceprice")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setTipReducePrice(Entry tipReducePrice) {
        this.tipReducePrice = tipReducePrice;
    }

    @JsonProperty("tiprelistpopularitem")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getTipRelistPopularItem() {
        return tipRelistPopularItem;
    }

    @JsonProperty("tiprelistpopularitem")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setTipRelistPopularItem(Entry tipRelistPopularItem) {
        this.tipRelistPopularItem = tipRelistPopularItem;
    }

    @JsonProperty("weeklyreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getWeeklyReminder() {
        return weeklyReminder;
    }

    @JsonProperty("weeklyreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setWeeklyReminder(Entry weeklyReminder) {
        this.weeklyReminder = weeklyReminder;
    }

    @JsonProperty("weeklylog")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getWeeklyLog() {
        return weeklyLog;
    }

    @JsonProperty("weeklylog")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setWeeklyLog(Entry weeklyLog) {
        this.weeklyLog = weeklyLog;
    }

    @JsonProperty("monthlyreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getMonthylReminder() {
        return monthylReminder;
    }

    @JsonProperty("monthlyreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setMonthylReminder(Entry monthylReminder) {
        this.monthylReminder = monthylReminder;
    }

    @JsonProperty("bimonthlyreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public Entry getBiMonthlyReminder() {
        return biMonthlyReminder;
    }

    @JsonProperty("bimonthlyreminder")
    @JsonDeserialize(using = NotificationSettingsEntryDeserializer.class)
    public void setBiMonthlyReminder(Entry biMonthlyReminder) {
        this.biMonthlyReminder = biMonthlyReminder;
    }

    @JsonIgnore
    public Entry getEntry(Entry entry) {
        return entry == null ? new Entry(false, false) : entry;
    }

    /**
     * Two channel flags for one event, both false after either constructor unless set. Jackson
     * writes the public fields when serializing, giving an object with pushEnabled and
     * emailEnabled, a different shape from the channel-name list the deserializer reads.
     */
    public final static class Entry implements Serializable {
        public boolean pushEnabled;
        public boolean emailEnabled;

        /**
         * Leaves both flags at the Java default of false.
         */
        public Entry() {
        }

        public Entry(boolean pushEnabled, boolean emailEnabled) {
            this.pushEnabled = pushEnabled;
            this.emailEnabled = emailEnabled;
        }
    }

    /**
     * Parses one event's JSON value as a collection of channel names and returns a new Entry with
     * the flag set for each name found. Example: ["push"] gives push=true and email=false;
     * ["email","push","email"] gives both true, since a repeat only sets the same flag again; []
     * gives both false.
     */
    public static class NotificationSettingsEntryDeserializer extends JsonDeserializer<Entry> {
        @Override
        public Entry deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {
            // Starting from both false means a channel not named in the input stays off. Input
            // that names no channel gives the same result as an absent key.
            Entry entry = new Entry(false, false);
            // Without a parser there is nothing to read, so the all-false Entry is returned.
            if (p != null) {
                // Reads the whole value as a tree, which uses up this property's tokens so that
                // Jackson continues at the next key.
                JsonNode node = p.readValueAsTree();
                // node.iterator() walks array elements or object values. A bare string such as
                // "email" is a value node with no elements, so it gives both flags false.
                if (node != null) {
                    // Each element names an enabled channel ("email" or "push").
                    Iterator<JsonNode> it = node.iterator();
                    JsonNode n;
                    String nodeValue;
                    while (it.hasNext()) {
                        n = it.next();
                        // asText turns other elements into text. For example, true becomes "true"
                        // and 5 becomes "5", while nested arrays or objects become an empty
                        // string, and none of these match a channel.
                        nodeValue = n.asText();
                        if (nodeValue != null) {
                            // equals is case-sensitive, so "Email" or " push" with a space sets
                            // nothing. Unrecognized names are skipped without an error.
                            if (nodeValue.equals(NotificationSettings.Notification.EMAIL)) {
                                entry.emailEnabled = true;
                            } else if (nodeValue.equals(NotificationSettings.Notification.PUSH)) {
                                entry.pushEnabled = true;
                            }
                        }
                    }
                }
            }
            // A new Entry is returned on every call, so no two events share one instance.
            return entry;
        }
    }
}
