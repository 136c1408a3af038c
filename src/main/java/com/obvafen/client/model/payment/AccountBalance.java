/*
 * Carries an account balance and its currency between JSON and the app through Jackson, which
 * ignores any other incoming fields.
 */
package com.obvafen.client.model.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;

/**
 * The seller's withdrawable balance and its currency.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountBalance {

    /**
     * BigDecimal keeps the decimal amount exact, without the binary rounding a double would bring.
     */
    private BigDecimal balance;
    private String currency;

    @JsonProperty("balance")
    public BigDecimal getBalance() {
        return balance;
    }

    @JsonProperty("balance")
    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    @JsonProperty("currency")
    public String getCurrency() {
        return currency;
    }

    @JsonProperty("currency")
    public void setCurrency(String currency) {
        this.currency = currency;
    }
}
