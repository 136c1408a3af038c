/*
 * Holds the PayPal email that a payout profile is tied to; Jackson maps it to and from JSON.
 */
package com.obvafen.client.model.payment;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The PayPal account payouts go to. toJsonObject gives the "profile" of
 * 1/createPaypalPaymentProfile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaypalPaymentProfile extends AbstractModel {

    private String email;

    /**
     * Jackson needs this no-argument constructor to build instances from JSON, because declaring
     * the email constructor removes the implicit default one.
     */
    public PaypalPaymentProfile() {
    }

    public PaypalPaymentProfile(String email) {
        this.email = email;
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
