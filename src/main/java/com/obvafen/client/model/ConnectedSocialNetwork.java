package com.obvafen.client.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * A login method connected to the account: the network code ("FB", "TW", "EM", "GP") and the
 * user name on that network (the address for "EM").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectedSocialNetwork implements Serializable {

    private static final long serialVersionUID = 1L;

    private String network;
    private String userName;

    public ConnectedSocialNetwork() {
    }

    public ConnectedSocialNetwork(String network, String userName) {
        this.network = network;
        this.userName = userName;
    }

    /**
     * Takes the user name from the server's user. A null user gives an entry without a user name.
     */
    public static ConnectedSocialNetwork extractFrom(String network, DetailedUser user) {
        return new ConnectedSocialNetwork(network, user == null ? null : user.getUsername());
    }

    @JsonProperty("network")
    public String getNetwork() {
        return network;
    }

    @JsonProperty("network")
    public void setNetwork(String network) {
        this.network = network;
    }

    @JsonProperty("userName")
    public String getUserName() {
        return userName;
    }

    @JsonProperty("userName")
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
