/*
 * Groups friend lists by network under the JSON keys "FB", "TW" and "PB", with one
 * MyFriendsWrapper for each key. The has...Frineds checks are true only when that network's
 * wrapper exists, is connected and holds at least one friend. They carry @JsonIgnore, so they are
 * not written out.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MyFriends  implements Serializable{

    private static final long serialVersionUID = 1L;

    private MyFriendsWrapper fb;

    private MyFriendsWrapper tw;

    private MyFriendsWrapper pb;

    public MyFriends() {
    }

    @JsonProperty("FB")
    public MyFriendsWrapper getFb() {
        return fb;
    }

    @JsonProperty("FB")
    public void setFb(MyFriendsWrapper fb) {
        this.fb = fb;
    }

    @JsonProperty("TW")
    public MyFriendsWrapper getTw() {
        return tw;
    }

    @JsonProperty("TW")
    public void setTw(MyFriendsWrapper tw) {
        this.tw = tw;
    }

    @JsonProperty("PB")
    public MyFriendsWrapper getPb() {
        return pb;
    }

    @JsonProperty("PB")
    public void setPb(MyFriendsWrapper pb) {
        this.pb = pb;
    }

    @JsonIgnore
    public boolean hasFBFrineds() {
        // For example, a connected wrapper with an empty list gives false, and so does a
        // disconnected wrapper holding three friends.
        return this.fb != null && this.fb.isConnected() &&
                this.fb.getList() != null && this.fb.getList().size() > 0;
    }

    @JsonIgnore
    public boolean hasTWFrineds() {
        return this.tw != null && this.tw.isConnected() &&
                this.tw.getList() != null && this.tw.getList().size() > 0;
    }

    @JsonIgnore
    public boolean hasPBFrineds() {
        return this.pb != null && this.pb.isConnected() &&
                this.pb.getList() != null && this.pb.getList().size() > 0;
    }
}
