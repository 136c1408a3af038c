/*
 * Holds one network's friend list, read from the JSON key "friends", together with a connected
 * flag.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFriendsWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * This stays null when the "friends" key is missing, which is why MyFriends checks for null
     * before checking the size.
     */
    private List<Friend> list;

    /**
     * As a primitive, this flag is false whenever the JSON has no "connected" key.
     */
    private boolean connected;

    public MyFriendsWrapper() {
    }

    @JsonProperty("friends")
    public List<Friend> getList() {
        return list;
    }

    @JsonProperty("friends")
    public void setList(List<Friend> list) {
        this.list = list;
    }

    @JsonProperty("connected")
    public boolean isConnected() {
        return connected;
    }

    @JsonProperty("connected")
    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
