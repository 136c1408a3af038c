/*
 * Carries the bank account details of a payout destination between the app and JSON through
 * Jackson's annotated accessors; unknown incoming fields are ignored.
 */
package com.obvafen.client.model.payment;

import com.obvafen.client.model.v2.AbstractModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The bank account payouts go to. toJsonObject gives the "profile" of
 * 1/createBankPaymentProfile.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BankPaymentProfile extends AbstractModel {

    /**
     * Kept as text, so leading zeros and any letters in the account number survive, which a
     * numeric type would lose.
     */
    private String accountNumber;
    private String beneficiaryName;
    private String bankName;
    /**
     * Has the same form as Bank's getSwift, so a Bank picked from a list can fill bankName and
     * swift together through its getName and getSwift.
     */
    private String swift;

    @JsonProperty("accountNumber")
    public String getAccountNumber() {
        return accountNumber;
    }

    @JsonProperty("accountNumber")
    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    @JsonProperty("beneficiaryName")
    public String getBeneficiaryName() {
        return beneficiaryName;
    }

    @JsonProperty("beneficiaryName")
    public void setBeneficiaryName(String beneficiaryName) {
        this.beneficiaryName = beneficiaryName;
    }

    @JsonProperty("bankName")
    public String getBankName() {
        return bankName;
    }

    @JsonProperty("bankName")
    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    @JsonProperty("swift")
    public String getSwift() {
        return swift;
    }

    @JsonProperty("swift")
    public void setSwift(String swift) {
        this.swift = swift;
    }
}
