package com.obvafen.client.model;

import java.math.BigDecimal;

/**
 * Number formatting for amounts shown next to a currency symbol.
 */
public class Utils {

    private Utils() {
    }

    /**
     * The amount rounded half up to the given number of decimals, as plain digits with a '.'
     * separator: round(12.345, 2) gives "12.35", round(7, 2) gives "7.00". A null amount gives "".
     */
    public static String round(BigDecimal amount, int decimals) {
        if (amount == null) {
            return "";
        }
        return amount.setScale(decimals, BigDecimal.ROUND_HALF_UP).toPlainString();
    }
}
