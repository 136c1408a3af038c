/*
 * Holds an overlay's show flag and a nested Properties payload. Jackson fills both from JSON, and
 * Android passes them between components as Parcelables. Properties carries a channel id, a role,
 * several users, two items and an offered price. Each Parcel constructor must read its fields back
 * in exactly the order the matching writeToParcel wrote them, with the outer show byte first and
 * the nested Properties second.
 */
package com.obvafen.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OverlayProperties implements Parcelable {

    private boolean show;
    private Properties properties;

    @JsonProperty(value="show")
    public boolean isShow() {
        return show;
    }

    @JsonProperty(value="show")
    public void setShow(boolean show) {
        this.show = show;
    }

    @JsonProperty(value="properties")
    public Properties getProperties() {
        return properties;
    }

    @JsonProperty(value="properties")
    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    @JsonIgnoreProperties
    public static class Properties implements Parcelable {
        private String channelId;
        private BasicItem item;
        private BasicUser user;
        private String role;
        private BasicUser buyer;
        private Price offeredPrice;
        private BasicItem buyerOfferStateItem;
        private BasicUser seller;

        /**
         * Fed by the JSON key basicUser, not user.
         */
        @JsonProperty(value="basicUser")
        public BasicUser getUser() {
            return user;
        }

        @JsonProperty(value="basicUser")
        public void setUser(BasicUser user) {
            this.user = user;
        }

        /**
         * The JSON key basicItem fills item, while the plain key item fills buyerOfferStateItem
         * below, so a payload carrying both keys sets two different BasicItem fields.
         */
        @JsonProperty(value="basicItem")
        public BasicItem getItem() {
            return item;
        }

        @JsonProperty(value="basicItem")
        public void setItem(BasicItem item) {
            this.item = item;
        }

        @JsonProperty(value="channelID")
        public String getChannelId() {
            return channelId;
        }

        @JsonProperty(value="channelID")
        public void setChannelId(String channelId) {
            this.channelId = channelId;
        }

        @JsonProperty(value = "role")
        public String getRole() {
            return role;
        }

        @JsonProperty(value = "role")
        public void setRole(String role) {
            this.role = role;
        }

        @JsonProperty(value = "buyer")
        public BasicUser getBuyer() {
            return buyer;
        }

        @JsonProperty(value = "buyer")
        public void setBuyer(BasicUser buyer) {
            this.buyer = buyer;
        }

        @JsonProperty(value = "offeredPrice")
        public Price getOfferedPrice() {
            return offeredPrice;
        }

        @JsonProperty(value = "offeredPrice")
        public void setOfferedPrice(Price offeredPrice) {
            this.offeredPrice = offeredPrice;
        }

        @JsonProperty(value ="item")
        public BasicItem getBuyerOfferStateItem() {
            return buyerOfferStateItem;
        }

        @JsonProperty(value ="item")
        public void setBuyerOfferStateItem(BasicItem item) {
            this.buyerOfferStateItem = item;
        }

        /**
         * Carries no JsonProperty, so Jackson maps it through this getter and setter under the
         * bean name seller.
         */
        public BasicUser getSeller() {
            return seller;
        }

        public void setSeller(BasicUser seller) {
            this.seller = seller;
        }

        /**
         * Jackson builds instances through this no-argument constructor and then calls the
         * annotated setters, since the only other constructor takes a Parcel.
         */
        public Properties() {

        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Items go through writeParcelable, while users and price go through writeSerializable.
         * The eight writes form a fixed sequence, so adding a field means writing and reading it
         * at the same position on both sides.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.channelId);
            dest.writeParcelable(this.item, 0);
            dest.writeSerializable(this.user);
            dest.writeString(this.role);
            dest.writeSerializable(this.buyer);
            dest.writeSerializable(this.offeredPrice);
            dest.writeParcelable(this.buyerOfferStateItem, 0);
            dest.writeSerializable(this.seller);
        }

        /**
         * Reads in writeToParcel's order, and a change on one side alone shifts every later field.
         * BasicItem's class loader lets readParcelable find the item class, and readSerializable
         * returns Object, hence the casts.
         */
        protected Properties(Parcel in) {
            this.channelId = in.readString();
            this.item = in.readParcelable(BasicItem.class.getClassLoader());
            this.user = (BasicUser) in.readSerializable();
            this.role = in.readString();
            this.buyer = (BasicUser) in.readSerializable();
            this.offeredPrice = (Price) in.readSerializable();
            this.buyerOfferStateItem = in.readParcelable(BasicItem.class.getClassLoader());
            this.seller = (BasicUser) in.readSerializable();
        }

        /**
         * Android reads this static CREATOR to rebuild single Properties objects and arrays from a
         * Parcel.
         */
        public static final Parcelable.Creator<Properties> CREATOR = new Parcelable.Creator<Properties>() {
            @Override
            public Properties createFromParcel(Parcel source) {
                return new Properties(source);
            }

            @Override
            public Properties[] newArray(int size) {
                return new Properties[size];
            }
        };
    }

    /**
     * Values for the role field; Perspective defines the same two strings.
     */
    public static final class ROLE {
        public static final String BUYER = "buyer";
        public static final String SELLER = "seller";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * show is stored as byte 1 or 0, and the reading constructor treats any nonzero byte as true.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.show ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.properties, 0);
    }

    public OverlayProperties() {
    }

    /**
     * Mirrors writeToParcel: the show byte first, then Properties loaded with its own class
     * loader.
     */
    protected OverlayProperties(Parcel in) {
        this.show = in.readByte() != 0;
        this.properties = in.readParcelable(Properties.class.getClassLoader());
    }

    /**
     * Android looks up this static CREATOR to unparcel OverlayProperties objects and arrays.
     */
    public static final Creator<OverlayProperties> CREATOR = new Creator<OverlayProperties>() {
        @Override
        public OverlayProperties createFromParcel(Parcel source) {
            return new OverlayProperties(source);
        }

        @Override
        public OverlayProperties[] newArray(int size) {
            return new OverlayProperties[size];
        }
    };
}
