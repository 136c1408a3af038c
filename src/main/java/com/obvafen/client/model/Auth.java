/*
 * Carries the signed-in user's ID and access token in a Jackson-bound bean; Jackson builds it
 * through the empty constructor and the setters, and code that already has both values uses the
 * two-argument constructor.
 */
package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The session credentials, the "a" object of every authenticated call: {"userID", "accessToken"}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Auth implements Serializable {

    /**
     * Kept fixed so serialized copies still read back; changing it makes data serialized under the
     * old value fail with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private String userID;
    private String accessToken;

    public Auth() {
    }

    public Auth(String userID, String accessToken) {
        this.userID = userID;
        this.accessToken = accessToken;
    }

    @JsonProperty("userID")
    public String getUserID() {
        return userID;
    }

    @JsonProperty("userID")
    public void setUserID(String userID) {
        this.userID = userID;
    }

    @JsonProperty("accessToken")
    public String getAccessToken() {
        return accessToken;
    }

    @JsonProperty("accessToken")
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }
}
