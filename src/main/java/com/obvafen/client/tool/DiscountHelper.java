/*
 * Derives a whole-number discount percentage from a final and an original Price and decides
 * whether it is large enough to advertise. Both public methods share the private calculation and
 * treat a null original price as no discount.
 */
package com.obvafen.client.tool;

import com.obvafen.client.model.Price;

import java.math.BigDecimal;

public final class DiscountHelper {

    private static final int MIN_DISPLAYING_DISCOUNT = 20;
    private static final int MAX_DISPLAYING_DISCOUNT = 99;

    private DiscountHelper() {
    }

    /**
     * True only for 20 to 99 percent; a zero original price yields 100 and so no banner.
     */
    public static boolean showDiscountBanner(final Price finalPrice, final Price originalPrice) {
        boolean result = false;
        if (originalPrice != null) {
            int discount = getDiscount(finalPrice, originalPrice);
            result = (discount >= MIN_DISPLAYING_DISCOUNT && discount <= MAX_DISPLAYING_DISCOUNT);
        }
        return result;
    }

    public static int getDiscountPercent(final Price finalPrice, final Price originalPrice) {
        // -1 signals a missing original price.
        int result = -1;
        if (originalPrice != null) {
            result = getDiscount(finalPrice, originalPrice);
        }
        return result;
    }

    private static int getDiscount(final Price finalPrice, final Price originalPrice) {
        int result;
        if (originalPrice.getAmount().compareTo(BigDecimal.ZERO) > 0) {
            // Example: 50 over 60 rounds to 0.8333, times 100 is 83.33, 100 minus that is 16.67,
            // and CEILING raises it to 17. A final above the original gives a negative value.
            result = new BigDecimal(100).subtract(
                    finalPrice.getAmount().divide(originalPrice.getAmount(), 4, BigDecimal.ROUND_HALF_UP)
                            .multiply(new BigDecimal(100))
            ).setScale(0, BigDecimal.ROUND_CEILING).intValue();
        } else {
            // A zero or negative original amount counts as a full discount and is never divided
            // by.
            result = 100;
        }
        return result;
    }

}
