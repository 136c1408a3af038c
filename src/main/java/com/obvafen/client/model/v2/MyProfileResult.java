/*
 * Holds the signed-in user's profile and onboarding flags, read from one response object. Jackson
 * fills both fields through the setters under "profile" and "onboarding" and skips any other key.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.model.UserProfile;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The signed-in user's profile with the onboarding flags, as 2/myProfile returns them.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MyProfileResult {

    private UserProfile profile;
    /**
     * Stays null when the response has no "onboarding" key.
     */
    private OnBoarding onboarding;

    @JsonProperty("profile")
    public UserProfile getProfile() {
        return profile;
    }

    @JsonProperty("profile")
    public void setProfile(UserProfile profile) {
        this.profile = profile;
    }

    @JsonProperty("onboarding")
    public OnBoarding getOnboarding() {
        return onboarding;
    }

    @JsonProperty("onboarding")
    public void setOnboarding(OnBoarding onboarding) {
        this.onboarding = onboarding;
    }
}
