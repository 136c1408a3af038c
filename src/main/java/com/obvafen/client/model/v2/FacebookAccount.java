package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.SugarRecord;

/**
 * A Facebook account (the user's own or a page they manage) that listings can be shared to. The
 * ones the user picked are also stored locally through SugarRecord.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookAccount extends SugarRecord {

    private String accountId;
    private String name;

    public FacebookAccount() {
    }

    @JsonProperty("accountId")
    public String getAccountId() {
        return accountId;
    }

    @JsonProperty("accountId")
    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("name")
    public void setName(String name) {
        this.name = name;
    }
}
