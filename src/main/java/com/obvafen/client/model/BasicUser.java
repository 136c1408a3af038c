/*
 * Represents a user summary: id, display name, picture, country, follow and temporary-name flags,
 * rating stats, a listed-item count, a last-seen time and merchant contacts. It is bound to JSON
 * through annotated accessors, some under keys that differ from the field names. It can be built
 * from a DetailedUser via createFrom, passed between Android components as a Parcelable, and
 * stored through Java serialization. equals and hashCode cover seven of the fields. The Parcel
 * layout written here is also the first part of BasicUserWithSamples' layout, so any change to it
 * carries into that subclass.
 */
package com.obvafen.client.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.obvafen.client.model.merchantContacts.MerchantContacts;
import com.obvafen.client.model.v2.RatingStats;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvavo.common.util.ModelPrinter;

import java.io.Serializable;
import java.util.Date;

/**
 * Basic representation of a user
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BasicUser implements Serializable, Parcelable {

    /**
     * A fixed version id stops Java deserialization from rejecting stored data because of an
     * automatically computed id that changes after the class is edited.
     */
    private static final long serialVersionUID = 1L;

    private String userID;
    private boolean following;
    private String profilePicture;
    private boolean hasTemporaryUsername;
    private String name;
    private RatingStats ratingStats;

    /**
     * Bound to the JSON key "itemsListed" through its accessors, not through its field name.
     */
    private int numberOfListedItems;


    @JsonProperty(value = "userID")
    public String getUserID() {
        return userID;
    }


    @JsonProperty(value = "userID")
    public void setUserID(String userID) {
        this.userID = userID;
    }


    @JsonProperty(value = "following")
    public boolean isFollowing() {
        return following;
    }


    @JsonProperty(value = "following")
    public void setFollowing(boolean following) {
        this.following = following;
    }


    /**
     * The JSON key is "profilePic", so renaming the field or the accessor leaves the wire format
     * unchanged as long as the annotation stays.
     */
    @JsonProperty(value = "profilePic")
    public String getProfilePicture() {
        return profilePicture;
    }


    @JsonProperty(value = "profilePic")
    public void setProfilePicture(String profilePic) {
        this.profilePicture = profilePic;
    }


    /**
     * The JSON key is "username" while the field and accessors use "name"; both annotations must
     * name the same key for reading and writing to agree.
     */
    @JsonProperty(value = "username")
    public String getName() {
        return name;
    }


    @JsonProperty(value = "username")
    public void setName(String username) {
        this.name = username;
    }


    @JsonProperty(value = "hasTemporaryUsername")
    public boolean isHasTemporaryUsername() {
        return hasTemporaryUsername;
    }


    @JsonProperty(value = "hasTemporaryUsername")
    public void setHasTemporaryUsername(boolean hasTemporaryUsername) {
        this.hasTemporaryUsername = hasTemporaryUsername;
    }


    @JsonProperty(value = "ratingStats")
    public RatingStats getRatingStats() {
        return ratingStats;
    }


    @JsonProperty(value = "ratingStats")
    public void setRatingStats(RatingStats ratingStats) {
        this.ratingStats = ratingStats;
    }


    /**
     * The country of the user
     */
    private String country;


    @JsonProperty(value = "country")
    public String getCountry() {
        return country;
    }


    @JsonProperty(value = "country")
    public void setCountry(String country) {
        this.country = country;
    }

    @JsonProperty(value = "itemsListed")
    public int getNumberOfListedItems() {
        return numberOfListedItems;
    }

    @JsonProperty(value = "itemsListed")
    public void setNumberOfListedItems(int numberOfListedItems) {
        this.numberOfListedItems = numberOfListedItems;
    }

    /**
     * last seen at
     */
    private Date lastSeenAt;


    @JsonProperty(value = "lastSeenAt")
    public Date getLastSeenAt() {
        return lastSeenAt;
    }


    @JsonProperty(value = "lastSeenAt")
    public void setLastSeenAt(Date lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }


    /**
     * merchantContacts
     */
    private MerchantContacts merchantContacts;


    @JsonProperty(value = "merchantContacts")
    public MerchantContacts getMerchantContacts() {
        return merchantContacts;
    }


    @JsonProperty(value = "merchantContacts")
    public void setMerchantContacts(MerchantContacts merchantContacts) {
        this.merchantContacts = merchantContacts;
    }


    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }


    @JsonIgnore
    public boolean hasPicture() {
        // TextUtils.isEmpty is true for both null and "", so either one counts as having no
        // picture.
        return !TextUtils.isEmpty(profilePicture);
    }


    @JsonIgnore
    public boolean hasCountry() {
        // As with hasPicture, a null or empty country both yield false.
        return !TextUtils.isEmpty(country);
    }


    /**
     * Copies six of the summary fields out of a DetailedUser and shares the ratingStats reference
     * it gets back. hasTemporaryUsername stays false, numberOfListedItems stays 0, and lastSeenAt
     * and merchantContacts stay null.
     */
    @JsonIgnore
    public final static BasicUser createFrom(DetailedUser detailedUser) {
        // A null input gives a null result rather than an exception, so callers must check the
        // result before using it.
        if (detailedUser == null) {
            return null;
        }
        BasicUser basicUser = new BasicUser();
        basicUser.setFollowing(detailedUser.isFollowing());
        basicUser.setName(detailedUser.getUsername());
        basicUser.setProfilePicture(detailedUser.getProfilePic());
        basicUser.setUserID(detailedUser.getUserID());
        basicUser.setRatingStats(detailedUser.getRatingStats());
        basicUser.setCountry(detailedUser.getCountry());
        return basicUser;
    }


    @Override
    public int hashCode() {
        // Booleans add 1231 or 1237, the values Boolean.hashCode uses. numberOfListedItems,
        // lastSeenAt and merchantContacts are left out, as in equals, so users that differ only in
        // those fields hash and compare alike.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((country == null) ? 0 : country.hashCode());
        result = prime * result + (following ? 1231 : 1237);
        result = prime * result + (hasTemporaryUsername ? 1231 : 1237);
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((profilePicture == null) ? 0 : profilePicture.hashCode());
        result = prime * result + ((ratingStats == null) ? 0 : ratingStats.hashCode());
        result = prime * result + ((userID == null) ? 0 : userID.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        // Because this checks getClass, a BasicUser and a BasicUserWithSamples never compare
        // equal, even when every compared field matches.
        if (getClass() != obj.getClass()) return false;
        BasicUser other = (BasicUser) obj;
        if (country == null) {
            if (other.country != null) return false;
        } else if (!country.equals(other.country)) return false;
        if (following != other.following) return false;
        if (hasTemporaryUsername != other.hasTemporaryUsername) return false;
        if (name == null) {
            if (other.name != null) return false;
        } else if (!name.equals(other.name)) return false;
        if (profilePicture == null) {
            if (other.profilePicture != null) return false;
        } else if (!profilePicture.equals(other.profilePicture)) return false;
        if (ratingStats == null) {
            if (other.ratingStats != null) return false;
        } else if (!ratingStats.equals(other.ratingStats)) return false;
        if (userID == null) {
            if (other.userID != null) return false;
        } else if (!userID.equals(other.userID)) return false;
        return true;
    }


    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }


    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean travels as a single byte, 1 or 0, and is read back with != 0. The write
        // order must mirror BasicUser(Parcel) exactly. BasicUserWithSamples appends its list right
        // after the last value written here, so both classes must stay in step whenever this
        // layout changes.
        dest.writeByte(this.following ? (byte) 1 : (byte) 0);
        dest.writeByte(this.hasTemporaryUsername ? (byte) 1 : (byte) 0);
        dest.writeString(this.country);
        dest.writeString(this.name);
        dest.writeString(this.profilePicture);
        dest.writeString(this.userID);
        // ratingStats and, further down, merchantContacts go through Java serialization and are
        // cast back to their types when read.
        dest.writeSerializable(this.ratingStats);
        dest.writeInt(this.numberOfListedItems);
        dest.writeSerializable(this.merchantContacts);
    }


    public BasicUser() {
    }


    /**
     * Reads the values in the same order writeToParcel wrote them. It is protected so that
     * BasicUserWithSamples can read the shared first part of its layout before its own list.
     */
    protected BasicUser(Parcel in) {
        this.following = in.readByte() != 0;
        this.hasTemporaryUsername = in.readByte() != 0;
        this.country = in.readString();
        this.name = in.readString();
        this.profilePicture = in.readString();
        this.userID = in.readString();
        this.ratingStats = (RatingStats) in.readSerializable();
        this.numberOfListedItems = in.readInt();
        this.merchantContacts = (MerchantContacts) in.readSerializable();
    }


    /**
     * Builds plain BasicUser objects only. A subclass declares its own CREATOR so that unparceling
     * yields the subclass type.
     */
    public static final Parcelable.Creator<BasicUser> CREATOR = new Parcelable.Creator<BasicUser>() {
        public BasicUser createFromParcel(Parcel source) {
            return new BasicUser(source);
        }


        public BasicUser[] newArray(int size) {
            return new BasicUser[size];
        }
    };
}
