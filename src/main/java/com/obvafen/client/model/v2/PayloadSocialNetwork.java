/*
 * Wraps one social network name in a JSON object with a single socialNetwork key. The value stays
 * null when the key is absent, and other keys are ignored when parsing.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * Payload for Social Network.
 */

@JsonIgnoreProperties(ignoreUnknown = true)
public class PayloadSocialNetwork implements Serializable {

    private static final long serialVersionUID = 1L;

    private String socialNetwork;

    @JsonProperty("socialNetwork")
    public String getSocialNetwork() {
        return socialNetwork;
    }

    @JsonProperty("socialNetwork")
    public void setSocialNetwork(String socialNetwork) {
        this.socialNetwork = socialNetwork;
    }
}
