package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.orm.SugarRecord;

/**
 * A Facebook group listings can be shared to. The ones the user picked are also stored locally
 * through SugarRecord.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FacebookGroup extends SugarRecord {

    private String groupID;
    private String name;

    public FacebookGroup() {
    }

    @JsonProperty("groupID")
    public String getGroupID() {
        return groupID;
    }

    @JsonProperty("groupID")
    public void setGroupID(String groupID) {
        this.groupID = groupID;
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
