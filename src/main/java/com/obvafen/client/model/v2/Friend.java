/*
 * Models one friend from a social network. It is stored as a SugarRecord row and also read from
 * JSON, where unknown keys are skipped. The linked BasicUser is marked @Ignore, so it is never
 * persisted and only arrives through JSON or setUser. Equality and hashing use that user's userID
 * when it is present, and otherwise fall back to the inherited behaviour.
 */
package com.obvafen.client.model.v2;

import com.obvafen.client.model.BasicUser;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Friend extends SugarRecord implements Serializable {

    private static final long serialVersionUID = 1L;

    private String networkProfileImage;

    private String network;

    private String networkUserID;

    private String name;

    /**
     * Because Sugar skips this field, a Friend loaded from the database has a null user and so
     * uses the inherited equals and hashCode.
     */
    @Ignore
    private BasicUser user;

    public Friend() {
    }

    @JsonProperty("networkProfileImage")
    public String getNetworkProfileImage() {
        return networkProfileImage;
    }

    @JsonProperty("networkProfileImage")
    public void setNetworkProfileImage(String networkProfileImage) {
        this.networkProfileImage = networkProfileImage;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    @JsonProperty("networkUserID")
    public String getNetworkUserID() {
        return networkUserID;
    }

    @JsonProperty("networkUserID")
    public void setNetworkUserID(String networkUserID) {
        this.networkUserID = networkUserID;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }

    @JsonProperty("user")
    public BasicUser getUser() {
        return user;
    }

    @JsonProperty("user")
    public void setUser(BasicUser user) {
        this.user = user;
    }

    /**
     * Friends compare by their users' IDs only when both have a user.
     */
    @JsonIgnore
    public boolean hasUser() {
        return this.user != null;
    }

    @Override
    @JsonIgnore
    public boolean equals(Object o) {
        if (o instanceof Friend && hasUser() && ((Friend) o).hasUser()) {
            Friend v = (Friend) o;
            // Friends are equal when their users share a userID.
            return v.getUser().getUserID().equals(getUser().getUserID());
        }
        // Other objects, and friends without a user, fall back to the SugarRecord comparison.
        return super.equals(o);
    }

    @Override
    @JsonIgnore
    public int hashCode() {
        // This uses the same userID that equals compares, so two friends equal by userID get the
        // same hash; with no user or no userID the inherited hash is used.
        if (user == null || user.getUserID() == null) {
            return super.hashCode();
        }
        return user.getUserID().hashCode();
    }
}
