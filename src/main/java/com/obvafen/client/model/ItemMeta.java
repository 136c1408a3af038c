/*
 * A Jackson bean for an item card, with a few derived values for display: the image size a
 * two-column grid needs and a relative listing time. Stored fields come straight from JSON through
 * annotated getter and setter pairs, and unknown keys are skipped; the derived getters are marked
 * JsonIgnore so they are neither written as extra keys nor expected on read.
 * getImageSizeInDiscover reads imageAR and the device's screen width, and getTimeAgoListed parses
 * creationDate on every call, so both reflect the fields as last set.
 */
package com.obvafen.client.model;

import android.content.res.Resources;
import android.graphics.Point;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.obvafen.client.tool.DateTimeUtils;
import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.text.ParseException;

/**
 * The short form of an item that feeds, search results, orders and ratings carry. The JSON names
 * are those of BasicItem plus the card fields. state is 0 while available and 1 once sold.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ItemMeta implements Serializable {

    /**
     * Fixed serial version; the Price, BasicUser and Location fields are serialized with the item,
     * so those types must stay Serializable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Discover grids show two columns across the screen.
     */
    private static final int DISCOVER_COLUMNS = 2;

    private String itemID;
    private String itemHumanID;
    private String name;
    private String category;
    private Price price;
    private Price retailPrice;
    private String mainImage;
    private float imageAR;
    private BasicUser seller;
    private Location location;
    private int likeCount;
    private boolean liked;
    private int commentCount;
    private boolean commented;
    private boolean offerMade;
    private boolean instaBuyEnabled;
    private boolean withShipping;
    /**
     * Missing from the JSON reads as 0, which is the available state.
     */
    private int state;
    // ISO 8601 text such as "2016-03-01T10:20:30Z"
    private String creationDate;

    @JsonProperty("itemID")
    public String getItemID() {
        return itemID;
    }

    @JsonProperty("itemID")
    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    @JsonProperty("itemHumanID")
    public String getItemHumanID() {
        return itemHumanID;
    }

    @JsonProperty("itemHumanID")
    public void setItemHumanID(String itemHumanID) {
        this.itemHumanID = itemHumanID;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("category")
    public String getCategory() {
        return category;
    }

    @JsonProperty("category")
    public void setCategory(String category) {
        this.category = category;
    }

    @JsonProperty("price")
    public Price getPrice() {
        return price;
    }

    @JsonProperty("price")
    public void setPrice(Price price) {
        this.price = price;
    }

    @JsonProperty("retailPrice")
    public Price getRetailPrice() {
        return retailPrice;
    }

    @JsonProperty("retailPrice")
    public void setRetailPrice(Price retailPrice) {
        this.retailPrice = retailPrice;
    }

    @JsonProperty("mainImage")
    public String getMainImage() {
        return mainImage;
    }

    @JsonProperty("mainImage")
    public void setMainImage(String mainImage) {
        this.mainImage = mainImage;
    }

    /**
     * Width divided by height of the main image; 0 when unknown.
     */
    @JsonProperty("imageAR")
    public float getImageAR() {
        return imageAR;
    }

    @JsonProperty("imageAR")
    public void setImageAR(float imageAR) {
        this.imageAR = imageAR;
    }

    @JsonProperty("seller")
    public BasicUser getSeller() {
        return seller;
    }

    @JsonProperty("seller")
    public void setSeller(BasicUser seller) {
        this.seller = seller;
    }

    @JsonProperty("location")
    public Location getLocation() {
        return location;
    }

    @JsonProperty("location")
    public void setLocation(Location location) {
        this.location = location;
    }

    @JsonProperty("likeCount")
    public int getLikeCount() {
        return likeCount;
    }

    @JsonProperty("likeCount")
    public void setLikeCount(int likeCount) {
        this.likeCount = likeCount;
    }

    @JsonProperty("liked")
    public boolean isLiked() {
        return liked;
    }

    @JsonProperty("liked")
    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    @JsonProperty("commentCount")
    public int getCommentCount() {
        return commentCount;
    }

    /**
     * On read either "commentCount" or "commentsCount" fills this field, since JsonAlias only
     * widens deserialization; output always uses "commentCount".
     */
    @JsonProperty("commentCount")
    @JsonAlias("commentsCount")
    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    @JsonProperty("commented")
    public boolean isCommented() {
        return commented;
    }

    @JsonProperty("commented")
    public void setCommented(boolean commented) {
        this.commented = commented;
    }

    @JsonProperty("offerMade")
    public boolean isOfferMade() {
        return offerMade;
    }

    /**
     * By bean rules this setter's name would map to "isOfferMade", so this annotation alone ties
     * it to the "offerMade" key; removing it leaves the flag unset on read.
     */
    @JsonProperty("offerMade")
    public void setIsOfferMade(boolean offerMade) {
        this.offerMade = offerMade;
    }

    @JsonProperty("instaBuyEnabled")
    public boolean isInstaBuyEnabled() {
        return instaBuyEnabled;
    }

    @JsonProperty("instaBuyEnabled")
    public void setInstaBuyEnabled(boolean instaBuyEnabled) {
        this.instaBuyEnabled = instaBuyEnabled;
    }

    @JsonProperty("withShipping")
    public boolean isWithShipping() {
        return withShipping;
    }

    @JsonProperty("withShipping")
    public void setWithShipping(boolean withShipping) {
        this.withShipping = withShipping;
    }

    @JsonProperty("state")
    public int getState() {
        return state;
    }

    @JsonProperty("state")
    public void setState(int state) {
        this.state = state;
    }

    @JsonProperty("creationDate")
    public String getCreationDate() {
        return creationDate;
    }

    @JsonProperty("creationDate")
    public void setCreationDate(String creationDate) {
        this.creationDate = creationDate;
    }

    /**
     * True only for a non-null, non-empty mainImage; TextUtils.isEmpty treats both null and "" as
     * empty.
     */
    @JsonIgnore
    public boolean hasImage() {
        return !TextUtils.isEmpty(mainImage);
    }

    /**
     * The card image size in a two-column discover grid: half the screen width, and the height
     * that keeps the image's aspect ratio (square when the ratio is unknown).
     */
    @JsonIgnore
    public Point getImageSizeInDiscover() {
        // Resources.getSystem() gives the whole device display, not a window or view, and integer
        // division drops any odd pixel: a width of 1080 gives 540.
        int width = Resources.getSystem().getDisplayMetrics().widthPixels / DISCOVER_COLUMNS;
        // Dividing by 0 would give Infinity, which Math.round turns into Integer.MAX_VALUE, so
        // ratios of 0 or below fall back to a square; with a ratio of 1.5 the 540 width gives
        // round(360.0) = 360, and with 0.75 it gives 720.
        int height = imageAR > 0 ? Math.round(width / imageAR) : width;
        return new Point(width, height);
    }

    /**
     * How long ago the item was listed, e.g. "3 hours ago", in the device language. Empty when the
     * creation date is missing or unreadable.
     */
    @JsonIgnore
    public String getTimeAgoListed() {
        // Null or empty text returns "" at once without reaching the parser.
        if (TextUtils.isEmpty(creationDate)) {
            return "";
        }
        try {
            long created = DateTimeUtils.getDate(creationDate).getTime();
            // A minimum resolution of one minute means spans are phrased in minutes or larger
            // units, never seconds; a creation time after the current time gives a future phrase
            // instead of "ago".
            return DateUtils.getRelativeTimeSpanString(created, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            // An unparsable date gives the same empty text as a missing one, so callers cannot
            // tell the two apart.
            return "";
        }
    }
}
