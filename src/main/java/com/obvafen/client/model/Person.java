/*
 * A Jackson bean for one people-search row, built from JSON through annotated getter and setter
 * pairs; keys it does not declare are skipped.
 */
package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A user as the people search lists them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Person {

    private String userID;
    private String username;
    /**
     * Its key is "userPicture" and the count key below is "followersCount", unlike DetailedUser's
     * "profilePic" and "followerCount", so the two classes can't read each other's JSON for those
     * fields.
     */
    private String userPicture;
    /**
     * Both counts read as 0 when their key is missing.
     */
    private int followersCount;
    private int salesCount;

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

    @JsonProperty("userPicture")
    public String getUserPicture() {
        return userPicture;
    }

    @JsonProperty("userPicture")
    public void setUserPicture(String userPicture) {
        this.userPicture = userPicture;
    }

    @JsonProperty("followersCount")
    public int getFollowersCount() {
        return followersCount;
    }

    @JsonProperty("followersCount")
    public void setFollowersCount(int followersCount) {
        this.followersCount = followersCount;
    }

    @JsonProperty("salesCount")
    public int getSalesCount() {
        return salesCount;
    }

    @JsonProperty("salesCount")
    public void setSalesCount(int salesCount) {
        this.salesCount = salesCount;
    }
}
