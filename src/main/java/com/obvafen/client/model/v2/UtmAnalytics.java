package com.obvafen.client.model.v2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONObject;

/**
 * Where an install or a visit came from, from the install referrer or a deep link's utm_*
 * parameters. getAsJSON is the whole body of 1/createUtmAnalytic, keyed by the names without the
 * "utm_" prefix; unset values are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class UtmAnalytics {

    private String source;
    private String medium;
    private String campaign;
    private String content;
    private String channel;
    private String country;
    private String email;
    private String url;

    @JsonProperty("source")
    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    @JsonProperty("medium")
    public String getMedium() {
        return medium;
    }

    public void setMedium(String medium) {
        this.medium = medium;
    }

    @JsonProperty("campaign")
    public String getCampaign() {
        return campaign;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    @JsonProperty("content")
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @JsonProperty("channel")
    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    @JsonProperty("country")
    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @JsonProperty("url")
    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Returns null when the values cannot be written.
     */
    @JsonIgnore
    public JSONObject getAsJSON() {
        try {
            return new JSONObject(new ObjectMapper().writeValueAsString(this));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
