/*
 * User model that adds follower and item counts, kept as strings, on top of BasicUserWithSamples.
 * Jackson fills the counts straight into the annotated fields, and the Parcel form appends them
 * after the parent's data.
 */
package com.obvafen.client.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RecommendedUser extends BasicUserWithSamples {

    private static final long serialVersionUID = 1L;

    @JsonProperty("followerCount")
    private String followerCount;

    @JsonProperty("itemCount")
    private String itemCount;

    public RecommendedUser() {
    }

    /**
     * Parent fields must be read first, because writeToParcel calls super before writing the two
     * counts. The counts are then read followers first, then items, matching the write order so
     * they don't swap.
     */
    protected RecommendedUser(Parcel in) {
        super(in);
        this.followerCount = in.readString();
        this.itemCount = in.readString();
    }

    public String getFollowerCount() {
        return followerCount;
    }

    public void setFollowerCount(String followerCount) {
        this.followerCount = followerCount;
    }

    public String getItemCount() {
        return itemCount;
    }

    public void setItemCount(String itemCount) {
        this.itemCount = itemCount;
    }

    /**
     * Android finds this CREATOR on the concrete class, so parcels of this type come back as
     * RecommendedUser with both counts.
     */
    public static final Parcelable.Creator<RecommendedUser> CREATOR = new Parcelable.Creator<RecommendedUser>() {
        @Override
        public RecommendedUser createFromParcel(Parcel source) {
            return new RecommendedUser(source);
        }

        @Override
        public RecommendedUser[] newArray(int size) {
            return new RecommendedUser[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.followerCount);
        dest.writeString(this.itemCount);
    }
}
