package com.obvafen.client.model.merchantContacts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

/**
 * The ways a seller accepts to be reached besides chat: a phone number to call, a number for SMS
 * and an email address. Each is empty or missing when not offered.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MerchantContacts implements Serializable {

    private static final long serialVersionUID = 1L;

    private String phone;
    private String sms;
    private String email;

    @JsonProperty("phone")
    public String getPhone() {
        return phone;
    }

    @JsonProperty("phone")
    public void setPhone(String phone) {
        this.phone = phone;
    }

    @JsonProperty("sms")
    public String getSms() {
        return sms;
    }

    @JsonProperty("sms")
    public void setSms(String sms) {
        this.sms = sms;
    }

    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @JsonProperty("email")
    public void setEmail(String email) {
        this.email = email;
    }
}
