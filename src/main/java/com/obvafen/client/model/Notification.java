package com.obvafen.client.model;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The "notification" object of 1/notificationStatus: which notification, its new state (e.g.
 * "read") and the channel it came through (e.g. "push").
 */
public class Notification extends AbstractModel {

    private String notificationID;
    private String state;
    private String deliveryType;

    public Notification(String notificationID, String state, String deliveryType) {
        this.notificationID = notificationID;
        this.state = state;
        this.deliveryType = deliveryType;
    }

    @JsonProperty("notificationID")
    public String getNotificationID() {
        return notificationID;
    }

    @JsonProperty("state")
    public String getState() {
        return state;
    }

    @JsonProperty("deliveryType")
    public String getDeliveryType() {
        return deliveryType;
    }
}
