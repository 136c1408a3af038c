/*
 * Money value made of a currency code and a BigDecimal amount, read and written by Jackson and by
 * Java serialization. Helpers prefix the currency symbol and shorten large amounts for display,
 * turn the value into an org.json object, or build a Price in one call.
 */
package com.obvafen.client.model;

import com.obvafen.client.tool.Utils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.zenvavo.common.util.ModelPrinter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.text.NumberFormat;

import org.json.JSONException;
import org.json.JSONObject;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Price implements Serializable {

    private static final long serialVersionUID = 1L;

    private String currency;
    /**
     * Starts at zero, so a Price made by the no-argument constructor already has an amount that
     * getReadablePrice can compare and divide.
     */
    private BigDecimal amount = new BigDecimal(0.0);

    @JsonProperty("currency")
    public String getCurrency() {
        return currency;
    }

    @JsonProperty("currency")
    public void setCurrency(String currency) {
        this.currency = currency;
    }

    @JsonProperty("amount")
    public BigDecimal getAmount() {
        return amount;
    }

    @JsonProperty("amount")
    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    /**
     * Derived from currency, so JsonIgnore keeps it out of serialized JSON; the null first
     * argument is passed to Utils.getCurrencySymbol as is.
     */
    @JsonIgnore
    public String getSymbol() {
        return Utils.getCurrencySymbol(null, this.currency);
    }

    /**
     * Shortens to K from 10,000 and to M from 10,000,000. At 100 or more after scaling, no
     * decimals are shown. The whole-number check reads the scaled amount: 25000 gives "25K",
     * 9.004 gives "9", 9.99 gives "9.99".
     */
    @JsonIgnore
    public String getReadablePrice() {
        String scale = "";
        int fractionDigits;
        BigDecimal reducedAmount = this.amount;
        if (reducedAmount.compareTo(new BigDecimal(10000000)) >= 0) {
            // Dividing to four decimals with half-up rounding keeps enough precision for the
            // whole-number test below. For example, 12,345,678 becomes 12.3457, keeps one digit
            // and prints as the symbol plus 12.3M.
            reducedAmount = reducedAmount.divide(new BigDecimal(1000000), 4, BigDecimal.ROUND_HALF_UP);
            scale = "M";
            fractionDigits = 1;
        } else if (reducedAmount.compareTo(new BigDecimal(10000)) >= 0) {
            reducedAmount = reducedAmount.divide(new BigDecimal(1000), 4, BigDecimal.ROUND_HALF_UP);
            scale = "K";
            fractionDigits = 1;
        } else {
            fractionDigits = 2;
        }

        // Three or more integer digits show no fraction, so 250,000 scales to 250.0000 and prints
        // as 250K.
        if (reducedAmount.compareTo(new BigDecimal(100)) >= 0) {
            fractionDigits = 0;
        }

        // drop the fraction when the amount is (almost) a whole number
        if (reducedAmount.subtract(reducedAmount.setScale(0, BigDecimal.ROUND_FLOOR)).doubleValue() < Math.pow(0.1d, fractionDigits) - 0.0001) {
            fractionDigits = 0;
        }

        // The default-locale formatter decides the decimal separator, and setting both minimum and
        // maximum to fractionDigits fixes the exact count of decimals. Grouping is off, so 9999
        // prints without a separator.
        NumberFormat numberFormat = NumberFormat.getInstance();
        numberFormat.setGroupingUsed(false);
        numberFormat.setMinimumFractionDigits(fractionDigits);
        numberFormat.setMaximumFractionDigits(fractionDigits);
        return this.getSymbol() + numberFormat.format(reducedAmount) + scale;
    }

    @Override
    public String toString() {
        return ModelPrinter.printCompleteObject(this);
    }

    /**
     * putOpt leaves out a key whose value is null, and a JSONException is swallowed, so the caller
     * always gets an object, possibly with fields missing.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("currency", this.currency);
            jsonObject.putOpt("amount", this.amount);
        } catch (JSONException e) {
        }
        return jsonObject;
    }

    /**
     * Factory that sets amount and currency in one call, storing the values as given.
     */
    public static Price obtain(String currency, BigDecimal amount) {
        Price price = new Price();
        price.setAmount(amount);
        price.setCurrency(currency);
        return price;
    }
}
