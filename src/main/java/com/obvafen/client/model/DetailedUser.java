/*
 * A plain Jackson bean for a user profile: each field has a getter and a setter annotated with the
 * same JSON name, so renaming a key means changing both annotations, and keys the class does not
 * declare are skipped rather than failing the read. Absent keys leave object fields null and
 * number or boolean fields at 0 or false. It is Serializable, so every field type it holds must be
 * Serializable too.
 */
package com.obvafen.client.model;

import com.obvafen.client.model.v2.RatingStats;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Date;

/**
 * A user's public profile as 2/user, 2/findUsers and the own profile return it. The JSON names
 * match BasicUser's (userID, username, profilePic, following, country, lastSeenAt, ratingStats)
 * plus the profile fields.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DetailedUser implements Serializable {

    /**
     * Fixed version for Java serialization; change it only together with an incompatible field
     * change, since streams written under the old value then no longer load.
     */
    private static final long serialVersionUID = 1L;

    private String userID;
    private String username;
    private String profilePic;
    private String coverPic;
    private String bio;
    private String country;
    private String city;
    /**
     * Location here and RatingStats below are written by Java serialization along with this
     * object, so they have to stay Serializable or writing a user with them set fails.
     */
    private Location location;
    /**
     * False when the key is absent, the same as an explicit false.
     */
    private boolean following;
    /**
     * The counts read as 0 both when the key is missing and when the count is truly zero, and the
     * two cases can't be told apart here.
     */
    private int followerCount;
    private int followingCount;
    /**
     * How the lastSeenAt value becomes a Date depends on the date settings of the ObjectMapper
     * that reads it, not on this class.
     */
    private Date lastSeenAt;
    private RatingStats ratingStats;

    @JsonProperty("userID")
    public String getUserID() {
        return userID;
    }

    @JsonProperty("userID")
    public void setUserID(String userID) {
        this.userID = userID;
    }

    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    @JsonProperty("username")
    public void setUsername(String username) {
        this.username = username;
    }

    @JsonProperty("profilePic")
    public String getProfilePic() {
        return profilePic;
    }

    @JsonProperty("profilePic")
    public void setProfilePic(String profilePic) {
        this.profilePic = profilePic;
    }

    @JsonProperty("coverPic")
    public String getCoverPic() {
        return coverPic;
    }

    @JsonProperty("coverPic")
    public void setCoverPic(String coverPic) {
        this.coverPic = coverPic;
    }

    @JsonProperty("bio")
    public String getBio() {
        return bio;
    }

    @JsonProperty("bio")
    public void setBio(String bio) {
        this.bio = bio;
    }

    @JsonProperty("country")
    public String getCountry() {
        return country;
    }

    @JsonProperty("country")
    public void setCountry(String country) {
        this.country = country;
    }

    @JsonProperty("city")
    public String getCity() {
        return city;
    }

    @JsonProperty("city")
    public void setCity(String city) {
        this.city = city;
    }

    @JsonProperty("location")
    public Location getLocation() {
        return location;
    }

    @JsonProperty("location")
    public void setLocation(Location location) {
        this.location = location;
    }

    @JsonProperty("following")
    public boolean isFollowing() {
        return following;
    }

    @JsonProperty("following")
    public void setFollowing(boolean following) {
        this.following = following;
    }

    @JsonProperty("followerCount")
    public int getFollowerCount() {
        return followerCount;
    }

    @JsonProperty("followerCount")
    public void setFollowerCount(int followerCount) {
        this.followerCount = followerCount;
    }

    @JsonProperty("followingCount")
    public int getFollowingCount() {
        return followingCount;
    }

    @JsonProperty("followingCount")
    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    @JsonProperty("lastSeenAt")
    public Date getLastSeenAt() {
        return lastSeenAt;
    }

    @JsonProperty("lastSeenAt")
    public void setLastSeenAt(Date lastSeenAt) {
        this.lastSeenAt = lastSeenAt;
    }

    @JsonProperty("ratingStats")
    public RatingStats getRatingStats() {
        return ratingStats;
    }

    @JsonProperty("ratingStats")
    public void setRatingStats(RatingStats ratingStats) {
        this.ratingStats = ratingStats;
    }
}
