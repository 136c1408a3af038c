/*
 * Restricts an Android text field to decimal numbers inside a range with at most two digits after
 * the point. Android calls filter before each edit; returning "" rejects an insertion, and
 * returning the inserted slice accepts it.
 */
package com.obvafen.client.tool;

import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.math.BigDecimal;

public class InputFilterMinMax implements InputFilter {

    private BigDecimal min;
    private BigDecimal max;

    public InputFilterMinMax(BigDecimal min, BigDecimal max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Both strings must parse as BigDecimal, or NumberFormatException is thrown here.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = new BigDecimal(min);
        this.max = new BigDecimal(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        try {
            // The candidate is dest with the range [dstart, dend) replaced by source[start, end).
            BigDecimal input = new BigDecimal(dest.subSequence(0, dstart).toString()
                    + source.subSequence(start, end) + dest.subSequence(dend, dest.length()));
            // Every intermediate text must be in range, so with a minimum of 10, typing "1" into
            // an empty field is rejected.
            if (!isInRange(min, max, input)) {
                source = "";
            } else {
                int len = end - start;
                // A deletion has len 0 and returns the empty source unchanged, so it goes through.
                if (len != 0) {
                    int dlen = dest.length();
                    // at most two digits after the decimal point
                    for (int i = 0; i < dstart; i++) {
                        if (dest.charAt(i) == '.') {
                            // Counts digits after an existing point: "12.5" plus "6" at the end
                            // gives 4 - 3 + 1 = 2 and is kept; one more digit gives 3 and is
                            // rejected.
                            return (dlen - (i + 1) + len > 2) ?
                                    "" :
                                    new SpannableStringBuilder(source, start, end);
                        }
                    }
                    for (int i = start; i < end; ++i) {
                        if (source.charAt(i) == '.') {
                            // Digits after an inserted point are the characters after dend plus
                            // those after the point in source; "." typed after the first digit of
                            // "1234" gives 3 and is rejected.
                            if ((dlen - dend) + (end - (i + 1)) > 2) {
                                return "";
                            } else {
                                break;
                            }
                        }
                    }
                    return new SpannableStringBuilder(source, start, end);
                }
            }
        } catch (NumberFormatException nfe) {
            // Unparseable text such as a lone "." or "-", or an emptied field, becomes "", which
            // blocks typing but still lets a deletion remove its range.
            source = "";
        }
        return source;
    }

    private boolean isInRange(BigDecimal a, BigDecimal b, BigDecimal c) {
        // Accepts the bounds in either order: min 10 and max 1 allow 1 through 10 inclusive.
        return b.compareTo(a) > 0 ? c.compareTo(a) >= 0 && c.compareTo(b) <= 0 : c.compareTo(b) >= 0 && c.compareTo(a) <= 0;
    }

}
