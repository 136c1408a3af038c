/*
 * Pairs a user with an item as read from the JSON "user" and "item" keys, ignoring unknown keys.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.model.BasicUser;
import com.obvafen.client.model.ItemMeta;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RatingOpportunity implements Serializable {

  private static final long serialVersionUID = 1L;
  /**
   * Either field stays null if its key is missing from the JSON.
   */
  private BasicUser user;
  private ItemMeta item;

  @JsonProperty("user")
  public BasicUser getUser() {
    return user;
  }

  @JsonProperty("user")
  public void setUser(BasicUser user) {
    this.user = user;
  }

  @JsonProperty("item")
  public ItemMeta getItem() {
    return item;
  }

  @JsonProperty("item")
  public void setItem(ItemMeta item) {
    this.item = item;
  }

}
