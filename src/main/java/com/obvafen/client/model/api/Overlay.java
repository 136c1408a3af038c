/*
 * Jackson-bound overlay description whose type and delay come from the "type" and "delay" JSON
 * keys, with unknown keys skipped. The show flag starts true, so it stays true unless
 * setShow(false) is called or the JSON supplies it through the public accessors.
 */
package com.obvafen.client.model.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Overlay implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean show = true;

    /**
     * Known type values; getType returns whatever string the JSON held, so other values can
     * arrive.
     */
    public static final String TYPE_RATE_US = "rateus";
    public static final String TYPE_OFFER_STATE = "offerstate";
    public static final String TYPE_SELLER_OFFER_STATE = "sellerofferstate";
    public static final String TYPE_BUYER_OFFER_STATE = "buyerofferstate";

    @JsonProperty("type")
    private String type;

    @JsonProperty("delay")
    private int delay;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getDelay() {
        return delay;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public boolean isShow() {
        return show;
    }

    public void setShow(boolean show) {
        this.show = show;
    }
}
