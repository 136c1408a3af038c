package com.obvafen.client.model.v2;

import com.obvafen.client.model.BasicUser;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * An offer on an item that others can see, with the buyer who made it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PublicOffer implements Serializable {

    private static final long serialVersionUID = 1L;

    private BasicUser buyer;

    @JsonProperty("buyer")
    public BasicUser getBuyer() {
        return buyer;
    }

    @JsonProperty("buyer")
    public void setBuyer(BasicUser buyer) {
        this.buyer = buyer;
    }
}
