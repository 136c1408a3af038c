/*
 * Jackson-bound reply to a profile update. It carries the updated UserProfile, counts of social
 * friends and recommended users, and a social network name. Absent count fields stay at 0 and
 * absent object fields stay null.
 */
package com.obvafen.client.remoting.responses;

import com.obvafen.client.model.UserProfile;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * ignoreUnknown lets extra JSON properties be skipped instead of failing the whole parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class UpdateProfileResponse extends AbstractResponse {

    /**
     * Each field binds to the JSON key named in its annotation, so the accessor names below do not
     * need to match the JSON.
     */
    @JsonProperty("profile")
    private UserProfile profile;

    @JsonProperty("socialFriendsCount")
    private int socialFriendsCount;

    @JsonProperty("recommendedUsersCount")
    private int recommendedUsersCount;

    @JsonProperty("socialNetworkName")
    private String socialNetworkName;

    public UserProfile getProfile() {
        return profile;
    }

    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    public int getSocialFriendsCount() {
        return socialFriendsCount;
    }

    public void setSocialFriendsCount(int socialFriendsCount) {
        this.socialFriendsCount = socialFriendsCount;
    }

    public int getRecommendedUsersCount() {
        return recommendedUsersCount;
    }

    public void setRecommendedUsersCount(int recommendedUsersCount) {
        this.recommendedUsersCount = recommendedUsersCount;
    }

    public String getSocialNetworkName() {
        return socialNetworkName;
    }

    public void setSocialNetworkName(String socialNetworkName) {
        this.socialNetworkName = socialNetworkName;
    }
}
