/*
 * Holds one rating as read from JSON: the rating message and the item it concerns, with unknown
 * keys ignored. getPerspective reads the perspective inside the message payload. The
 * PERSPECTIVE_BUYER and PERSPECTIVE_SELLER constants are the values to compare it against.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.model.ItemMeta;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Rating implements Serializable {

  public static final String PERSPECTIVE_BUYER = "buyer";
  public static final String PERSPECTIVE_SELLER = "seller";
  private static final long serialVersionUID = 1L;
  private Message.Rating message;
  private ItemMeta item;

  @JsonProperty("message")
  public Message.Rating getMessage() {
    return message;
  }

  @JsonProperty("message")
  public void setMessage(Message.Rating message) {
    this.message = message;
  }

  @JsonProperty("item")
  public ItemMeta getItem() {
    return item;
  }

  @JsonProperty("item")
  public void setItem(ItemMeta item) {
    this.item = item;
  }


  /**
   * Returns "" instead of null when the message, its payload or the perspective is absent, so
   * callers can call equals on the result directly.
   */
  public String getPerspective() {
    return message != null && message.getPayload() != null && message.getPayload().getPerspective() != null ? message.getPayload().getPerspective() : new String();
  }

}
