package com.obvafen.client.model.payment;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Merchant account details read from JSON. Unknown properties are skipped instead of failing the
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MolpayAccountDetails {

    // region Member Variables
    @JsonProperty("appName")
    private String appName; // Your merchant app name
    /**
     * The JSON key is merchantID while the field is merchantId. Keep the annotation if either name
     * changes.
     */
    @JsonProperty("merchantID")
    private String merchantId;
    @JsonProperty("password")
    private String password;
    @JsonProperty("userName")
    private String userName;
    @JsonProperty("verifyKey")
    private String verifyKey;
    // endregion

    // region Getters & Setters
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getVerifyKey() {
        return verifyKey;
    }

    public void setVerifyKey(String verifyKey) {
        this.verifyKey = verifyKey;
    }
    // endregion

    public static final class BundleKey {
        // Merchant credentials
        public static final String MERCHANT_ID = "MerchantId"; // Merchant ID
        public static final String PASSWORD = "Password"; // Merchant password
        public static final String VERIFY_KEY = "VerifyKey"; // Merchant verification key
        public static final String USERNAME = "Username"; // Merchant username

        // Order / bill details
        public static final String ORDER_ID = "OrderId"; // Order no / bill no / invoice no / transaction id of merchant
        /**
         * Holds the molPay channel chosen for this payment. PCODE below serves the separate
         * purpose of pre-filling it.
         */
        public static final String CHANNEL = "Channel"; // Payment channel via molPay
        public static final String CURRENCY = "Currency"; // Currency code of transaction

        // Amount
        public static final String AMOUNT = "Amount"; // The amount for the transaction

        // Customer detail
        public static final String COUNTRY = "Country";
        public static final String BILL_EMAIL = "BillEmail";
        public static final String BILL_MOBILE = "BillMobile";
        public static final String BILL_NAME = "BillName";
        public static final String BILL_DESC = "BillDesc"; // Description of bill
        public static final String APP_NAME = "AppName"; // The name of merchant app building on SDK

        /**
         * These keys are lower case, unlike the capitalized ones above. Bundle keys are matched as
         * exact strings, so keep each spelling as it is.
         */
        public static final String EDITABLE = "editable"; // Whether the payment request can be edited or not
        public static final String DEBUG = "debug";
        public static final String PCODE = "pcode"; // For direct pre-filling of payment channel
        public static final String IS_ESCROW = "is_escrow";
    }

}
