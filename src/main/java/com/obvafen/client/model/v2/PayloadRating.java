package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The payload of a rating message: stars from 0 to 5, the comment, the item it was about and
 * whether the rater was the buyer or the seller (Constants.PERSPECTIVE_*).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PayloadRating implements Serializable {

    private static final long serialVersionUID = 1L;

    private float rating;
    private String comment;
    private String itemID;
    private String perspective;

    @JsonProperty("rating")
    public float getRating() {
        return rating;
    }

    @JsonProperty("rating")
    public void setRating(float rating) {
        this.rating = rating;
    }

    @JsonProperty("comment")
    public String getComment() {
        return comment;
    }

    @JsonProperty("comment")
    public void setComment(String comment) {
        this.comment = comment;
    }

    @JsonProperty("itemID")
    public String getItemID() {
        return itemID;
    }

    @JsonProperty("itemID")
    public void setItemID(String itemID) {
        this.itemID = itemID;
    }

    @JsonProperty("perspective")
    public String getPerspective() {
        return perspective;
    }

    @JsonProperty("perspective")
    public void setPerspective(String perspective) {
        this.perspective = perspective;
    }
}
