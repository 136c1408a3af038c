/*
 * Models one item, both as Jackson reads it from the server and as the sell screens build it up
 * before it is sent. Plain fields move through annotated getter and setter pairs. The has checks,
 * the sizes and colors text and clipImagesURLs work on the same lists in place. Sizes are held as
 * Size objects and are also exposed as a list of ids under "sizeIDs"; the class annotation lets
 * Jackson write that property but ignores it on input. buildItemMeta copies a subset of the fields
 * into the lighter ItemMeta card form, so a field added here only reaches cards once it is copied
 * there too.
 */
package com.obvafen.client.model.v2;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.BiddingSummary;
import com.obvafen.client.model.ItemMeta;
import com.obvafen.client.model.Location;
import com.obvafen.client.model.Price;
import com.obvafen.client.model.sell.Size;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A full item as 3/item returns it, and the item the sell screens fill in before 5/newItem or
 * 3/updateItem. state is 0 while available and 1 once sold. creationDate is text in the form
 * yyyy-MM-dd'T'HH:mm:ss'Z'. userBidding holds the viewer's own bidding flows on the item.
 */
@JsonIgnoreProperties(value = {"sizeIDs"}, allowGetters = true, ignoreUnknown = true)
public class Item implements Serializable {

    // Kept fixed, so serialized items still load after compatible field changes; after
    // incompatible ones, old serialized data fails to read back.
    private static final long serialVersionUID = 1L;

    private String itemID;
    private String itemHumanID;
    private String name;
    private String description;
    private Price price;
    private Price retailPrice;
    // Starts as an empty list, so a new Item returns a list from getImages. setImages, or JSON
    // with a null "images", can still make it null; addImage and the has checks allow for that.
    private List<String> images = new ArrayList<>();
    private float imageAR;
    private String category;
    private String subcategory;
    // Held as plain text, not as a Style object.
    private String style;
    private String condition;
    private String brand;
    // Whole Size objects as JSON gives them; setSizeIds replaces them with Size objects built from
    // ids alone.
    private List<Size> sizes;
    private List<String> colors;
    private List<String> hashtags;
    private Location location;
    private boolean meetup;
    // null until the seller has decided whether to ship
    private Boolean withShipping;
    // Kept separate from withShipping; nothing here links the cost to whether shipping is on.
    private BigDecimal shippingCost;
    private BasicUser seller;
    private int likeCount;
    private boolean liked;
    private boolean commented;
    private int commentsCount;
    private Collection.CommentsCollection comments;
    private int publicOffersCount;
    private boolean wishList;
    private boolean publiclyVisible;
    private boolean hiddenByAdmin;
    private boolean recreatable;
    private boolean instaBuyEnabled;
    private int state;
    private String creationDate;
    private List<BiddingSummary> userBidding;
    private String biddingChannelID;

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

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("price")
    public Price getPrice() {
        return price;
    }

    @JsonProperty("price")
    public void setPrice(Price price) {
        this.price = price;
    }

    // Only tests for null; it says nothing about the amount inside the Price.
    @JsonIgnore
    public boolean hasPrice() {
        return price != null;
    }

    @JsonProperty("retailPrice")
    public Price getRetailPrice() {
        return retailPrice;
    }

    @JsonProperty("retailPrice")
    public void setRetailPrice(Price retailPrice) {
        this.retailPrice = retailPrice;
    }

    @JsonIgnore
    public boolean hasRetailPrice() {
        return retailPrice != null;
    }

    /**
     * Image URLs, or local paths of pictures not uploaded yet. The list is changed in place by
     * the sell screens.
     */
    @JsonProperty("images")
    public List<String> getImages() {
        return images;
    }

    // Replaces the list object, so a caller still holding the old list from getImages keeps
    // editing that old list.
    @JsonProperty("images")
    public void setImages(List<String> images) {
        this.images = images;
    }

    // Creates the list first when it is null, for example after setImages(null), so adding never
    // fails for lack of a list.
    public void addImage(String image) {
        if (images == null) {
            images = new ArrayList<>();
        }
        images.add(image);
    }

    @JsonIgnore
    public boolean hasImages() {
        // A null list and an empty one both count as having no images.
        return images != null && !images.isEmpty();
    }

    @JsonIgnore
    public boolean hasImage(String image) {
        // contains compares with equals, so the path or URL must match text for text.
        return images != null && images.contains(image);
    }

    /**
     * Drops the entries that are not network URLs, i.e. local pictures whose upload has not
     * replaced them, so only uploaded images are saved with the item.
     */
    public void clipImagesURLs() {
        // A null list is left as it is.
        if (images == null) {
            return;
        }
        // The iterator's remove is used because removing from an ArrayList inside a for-each loop
        // throws ConcurrentModificationException.
        Iterator<String> iterator = images.iterator();
        while (iterator.hasNext()) {
            if (!URLUtil.isNetworkUrl(iterator.next())) {
                iterator.remove();
            }
        }
    }

    @JsonProperty("imageAR")
    public float getImageAR() {
        return imageAR;
    }

    @JsonProperty("imageAR")
    public void setImageAR(float imageAR) {
        this.imageAR = imageAR;
    }

    @JsonProperty("category")
    public String getCategory() {
        return category;
    }

    @JsonProperty("category")
    public void setCategory(String category) {
        this.category = category;
    }

    @JsonProperty("subcategory")
    public String getSubcategory() {
        return subcategory;
    }

    @JsonProperty("subcategory")
    public void setSubcategory(String subcategory) {
        this.subcategory = subcategory;
    }

    @JsonProperty("style")
    public String getStyle() {
        return style;
    }

    @JsonProperty("style")
    public void setStyle(String style) {
        this.style = style;
    }

    @JsonProperty("condition")
    public String getCondition() {
        return condition;
    }

    @JsonProperty("condition")
    public void setCondition(String condition) {
        this.condition = condition;
    }

    @JsonProperty("brand")
    public String getBrand() {
        return brand;
    }

    @JsonProperty("brand")
    public void setBrand(String brand) {
        this.brand = brand;
    }

    @JsonProperty("sizes")
    public List<Size> getSizes() {
        return sizes;
    }

    @JsonProperty("sizes")
    public void setSizes(List<Size> sizes) {
        this.sizes = sizes;
    }

    /**
     * The ids of the item's sizes; null when it has none set.
     */
    @JsonProperty("sizeIDs")
    public List<String> getSizeIds() {
        if (sizes == null) {
            return null;
        }
        // Builds a new list on each call, so changes made to the returned list do not reach sizes.
        // For example, two sizes with ids "s1" and "s2" give ["s1", "s2"].
        List<String> ids = new ArrayList<>(sizes.size());
        for (Size size : sizes) {
            // The order of sizes is kept, and a size whose id is null adds a null entry.
            ids.add(size.getId());
        }
        return ids;
    }

    /**
     * The sell screens' choice: the sizes become known by their ids only. Not read from JSON,
     * where "sizes" carries them whole.
     */
    public void setSizeIds(List<String> sizeIds) {
        // Null clears the sizes instead of leaving an empty list, so getSizeIds then returns null
        // as well.
        if (sizeIds == null) {
            sizes = null;
            return;
        }
        // Builds a fresh list instead of editing the old one, so a list previously passed to
        // setSizes is left untouched.
        sizes = new ArrayList<>(sizeIds.size());
        for (String id : sizeIds) {
            sizes.add(new Size(id));
        }
    }

    /**
     * The sizes in the user's country system, comma separated. A size without a value shows as
     * "null"; no sizes give "".
     */
    public String sizesAsString(Context context) {
        if (sizes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (Size size : sizes) {
            // The separator goes before every entry except the first. For example, sizes "S" and
            // "M" give "S, M", with no trailing comma.
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(size.getSize(context));
        }
        return builder.toString();
    }

    @JsonProperty("colors")
    public List<String> getColors() {
        return colors;
    }

    @JsonProperty("colors")
    public void setColors(List<String> colors) {
        this.colors = colors;
    }

    /**
     * The color names comma separated, "" without colors.
     */
    public String colorsAsString() {
        // An empty colors list also gives "", and a null entry shows up as the text "null".
        return colors == null ? "" : TextUtils.join(", ", colors);
    }

    @JsonProperty("hashtags")
    public List<String> getHashtags() {
        return hashtags;
    }

    @JsonProperty("hashtags")
    public void setHashtags(List<String> hashtags) {
        this.hashtags = hashtags;
    }

    @JsonIgnore
    public boolean hasHashtags() {
        // Null and empty both count as having no hashtags.
        return hashtags != null && !hashtags.isEmpty();
    }

    @JsonProperty("location")
    public Location getLocation() {
        return location;
    }

    @JsonProperty("location")
    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * A location at exactly 0,0 counts as none, as Location.isEmpty has it.
     */
    @JsonIgnore
    public boolean hasLocation() {
        return location != null && !location.isEmpty();
    }

    // A plain boolean, so unlike withShipping it has no undecided state; it is false until set.
    @JsonProperty("meetup")
    public boolean isMeetup() {
        return meetup;
    }

    @JsonProperty("meetup")
    public void setMeetup(boolean meetup) {
        this.meetup = meetup;
    }

    /**
     * False also while undecided; see hasWithShipping.
     */
    @JsonProperty("withShipping")
    public boolean isWithShipping() {
        // Unboxing a null Boolean would throw, so null is checked first and maps to false.
        return withShipping != null && withShipping;
    }

    // Takes a Boolean so that passing null returns the item to undecided, the same state a missing
    // "withShipping" leaves.
    @JsonProperty("withShipping")
    public void setWithShipping(Boolean withShipping) {
        this.withShipping = withShipping;
    }

    /**
     * Whether the seller has decided about shipping, either way.
     */
    @JsonIgnore
    public boolean hasWithShipping() {
        return withShipping != null;
    }

    @JsonProperty("shippingCost")
    public BigDecimal getShippingCost() {
        return shippingCost;
    }

    @JsonProperty("shippingCost")
    public void setShippingCost(BigDecimal shippingCost) {
        this.shippingCost = shippingCost;
    }

    @JsonProperty("seller")
    public BasicUser getSeller() {
        return seller;
    }

    @JsonProperty("seller")
    public void setSeller(BasicUser seller) {
        this.seller = seller;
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

    // Changing liked does not touch likeCount, so a caller that toggles a like has to keep the two
    // in step itself.
    @JsonProperty("liked")
    public void setLiked(boolean liked) {
        this.liked = liked;
    }

    @JsonProperty("commented")
    public boolean isCommented() {
        return commented;
    }

    @JsonProperty("commented")
    public void setCommented(boolean commented) {
        this.commented = commented;
    }

    @JsonProperty("commentsCount")
    public int getCommentsCount() {
        return commentsCount;
    }

    @JsonProperty("commentsCount")
    public void setCommentsCount(int commentsCount) {
        this.commentsCount = commentsCount;
    }

    @JsonProperty("comments")
    public Collection.CommentsCollection getComments() {
        return comments;
    }

    @JsonProperty("comments")
    public void setComments(Collection.CommentsCollection comments) {
        this.comments = comments;
    }

    @JsonProperty("publicOffersCount")
    public int getPublicOffersCount() {
        return publicOffersCount;
    }

    @JsonProperty("publicOffersCount")
    public void setPublicOffersCount(int publicOffersCount) {
        this.publicOffersCount = publicOffersCount;
    }

    @JsonProperty("wishList")
    public boolean isWishList() {
        return wishList;
    }

    @JsonProperty("wishList")
    public void setWishList(boolean wishList) {
        this.wishList = wishList;
    }

    @JsonProperty("publiclyVisible")
    public boolean isPubliclyVisible() {
        return publiclyVisible;
    }

    @JsonProperty("publiclyVisible")
    public void setPubliclyVisible(boolean publiclyVisible) {
        this.publiclyVisible = publiclyVisible;
    }

    @JsonProperty("hiddenByAdmin")
    public boolean isHiddenByAdmin() {
        return hiddenByAdmin;
    }

    @JsonProperty("hiddenByAdmin")
    public void setHiddenByAdmin(boolean hiddenByAdmin) {
        this.hiddenByAdmin = hiddenByAdmin;
    }

    @JsonProperty("recreatable")
    public boolean isRecreatable() {
        return recreatable;
    }

    @JsonProperty("recreatable")
    public void setRecreatable(boolean recreatable) {
        this.recreatable = recreatable;
    }

    @JsonProperty("instaBuyEnabled")
    public boolean isInstaBuyEnabled() {
        return instaBuyEnabled;
    }

    @JsonProperty("instaBuyEnabled")
    public void setInstaBuyEnabled(boolean instaBuyEnabled) {
        this.instaBuyEnabled = instaBuyEnabled;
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

    // buildItemMeta treats both null and an empty list as no offer from the viewer.
    @JsonProperty("userBidding")
    public List<BiddingSummary> getUserBidding() {
        return userBidding;
    }

    @JsonProperty("userBidding")
    public void setUserBidding(List<BiddingSummary> userBidding) {
        this.userBidding = userBidding;
    }

    /**
     * The bidding conversation an update is made from, e.g. when the seller sets the shipping
     * cost there.
     */
    @JsonProperty("biddingChannelID")
    public String getBiddingChannelID() {
        return biddingChannelID;
    }

    @JsonProperty("biddingChannelID")
    public void setBiddingChannelID(String biddingChannelID) {
        this.biddingChannelID = biddingChannelID;
    }

    /**
     * The card form of this item. The first image becomes the main image, and an offer counts as
     * made when the viewer has a bidding flow on the item.
     */
    public ItemMeta buildItemMeta() {
        // Builds a fresh ItemMeta on each call, so edits made to this item afterwards need another
        // call before they show on the card.
        ItemMeta meta = new ItemMeta();
        meta.setItemID(itemID);
        meta.setItemHumanID(itemHumanID);
        meta.setName(name);
        meta.setCategory(category);
        meta.setPrice(price);
        meta.setRetailPrice(retailPrice);
        // hasImages guards get(0), which would throw on a null or empty list; in that case the
        // card gets no main image.
        meta.setMainImage(hasImages() ? images.get(0) : null);
        meta.setImageAR(imageAR);
        meta.setSeller(seller);
        meta.setLocation(location);
        meta.setLikeCount(likeCount);
        meta.setLiked(liked);
        meta.setCommentCount(commentsCount);
        meta.setCommented(commented);
        // Only the count of entries matters here. For example, a single bidding flow gives true
        // whatever state that flow is in.
        meta.setIsOfferMade(userBidding != null && !userBidding.isEmpty());
        meta.setInstaBuyEnabled(instaBuyEnabled);
        // Goes through isWithShipping, so an undecided item shows on the card as not shipping
        // instead of passing null on.
        meta.setWithShipping(isWithShipping());
        meta.setState(state);
        meta.setCreationDate(creationDate);
        return meta;
    }
}
