/*
 * Describes a user's response to an overlay, written by Jackson as {"type": ..., "properties":
 * {...}}. The properties form a small hierarchy. The base class holds the action; the rate-us
 * subclass adds ratingTime, the offer subclass adds channelID, and the rated-offer subclass adds
 * rating on top of that. The properties field is declared with the base type, and Jackson
 * serializes a value of a non-final declared type by its runtime class, so the extra keys of the
 * subclass appear in the output. With NON_NULL on this class, a null type or properties is left
 * out.
 */
package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class OverlayInsertion {

    public static class InsertionProperties {
        /**
         * Values for the "action" key.
         */
        public static final String ACTION_DONT_KNOW = "dontknow";
        public static final String ACTION_NOT_NOW = "notNow";
        public static final String ACTION_UNHAPPY = "unhappy";
        public static final String ACTION_CONFUSED = "confused";
        public static final String ACTION_NEVER_HAPPENED = "neverhappened";
        public static final String ACTION_RATE = "rate";
        public static final String ACTION_CHECK_IT_LATER = "checkitlater";
        public static final String ACTION_ACCEPT_OFFER = "acceptoffer";
        public static final String ACTION_DECLINE_OFFER = "declineoffer";
        public static final String ACTION_CANCEL_ORDER = "cancelorder";
        public static final String ACTION_MARK_AS_SOLD = "markassold";

        /**
         * There is no getter, so the annotation is what makes Jackson read and write this private
         * field.
         */
        @JsonProperty("action")
        private String action;

        public InsertionProperties(String action) {
            this.action = action;
        }

    }

    public static class RateUsInsertionProperties extends InsertionProperties {
        /**
         * The constructor takes a primitive long, so rateTime is non-null unless setRateTime(null)
         * is called later.
         */
        private Long rateTime = null;

        public RateUsInsertionProperties(String action, long rateTime) {
            super(action);
            this.rateTime = rateTime;
        }

        @JsonProperty("ratingTime")
        public Long getRateTime() {
            return rateTime;
        }

        @JsonProperty("ratingTime")
        public void setRateTime(Long rateTime) {
            this.rateTime = rateTime;
        }
    }

    @JsonProperty("type")
    private String type;

    @JsonProperty("properties")
    private InsertionProperties properties;

    public OverlayInsertion(String type, InsertionProperties properties) {
        this.type = type;
        this.properties = properties;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public InsertionProperties getProperties() {
        return properties;
    }

    public void setProperties(InsertionProperties properties) {
        this.properties = properties;
    }

    public static class OfferInsertionProperties extends InsertionProperties {
        /**
         * Stays null when the one-argument constructor is used.
         */
        private String channelId = null;

        public OfferInsertionProperties(String action) {
            super(action);
        }

        public OfferInsertionProperties(String action, String channelId) {
            super(action);
            this.channelId = channelId;

        }

        @JsonProperty("channelID")
        public String getChannelId() {
            return this.channelId;
        }

        @JsonProperty("channelID")
        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }
    }

    public static class RatedOfferInsertionProperties extends OfferInsertionProperties {
        private Integer rating = null;

        /**
         * The chat id given here is stored as channelId and is written under the "channelID" key.
         */
        public RatedOfferInsertionProperties(String action, String chatId, int rating) {
            super(action, chatId);
            this.rating = rating;
        }

        /**
         * Unboxes the stored Integer, which is always set from an int by both the constructor and
         * the setter.
         */
        @JsonProperty("rating")
        public int getRating() {
            return rating;
        }

        @JsonProperty("rating")
        public void setRating(int rating) {
            this.rating = rating;
        }
    }
}
