package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Meta of a bidding collection: the conversation state ("open", "accepted", "declined",
 * "closed") and the seller's user id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BiddingFlowMeta extends Meta {

    private static final long serialVersionUID = 1L;

    private String state;
    private String sellerID;

    @JsonProperty("state")
    public String getState() {
        return state;
    }

    @JsonProperty("state")
    public void setState(String state) {
        this.state = state;
    }

    @JsonProperty("sellerID")
    public String getSellerID() {
        return sellerID;
    }

    @JsonProperty("sellerID")
    public void setSellerID(String sellerID) {
        this.sellerID = sellerID;
    }
}
