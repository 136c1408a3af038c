/*
 * Pairs one network code with the permission names wanted there, read from and written to JSON
 * under "network" and "scopes". hasScope checks whether a single permission is in that list.
 */
package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * Permissions wanted on one network, e.g. {"network": "FB", "scopes": ["publish_actions"]}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuthScope {

    private String network;
    private List<String> scopes;

    @JsonProperty("network")
    public String getNetwork() {
        return network;
    }

    @JsonProperty("network")
    public void setNetwork(String network) {
        this.network = network;
    }

    @JsonProperty("scopes")
    public List<String> getScopes() {
        return scopes;
    }

    @JsonProperty("scopes")
    public void setScopes(List<String> scopes) {
        this.scopes = scopes;
    }

    /**
     * Ignored for JSON. A null list counts as having no scopes, and matching uses String equals,
     * so the case must agree exactly.
     */
    @JsonIgnore
    public boolean hasScope(String scope) {
        return scopes != null && scopes.contains(scope);
    }
}
