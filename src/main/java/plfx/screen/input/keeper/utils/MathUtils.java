/*
 * Turns an amount in cents into a decimal string.
 */
package plfx.screen.input.keeper.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class MathUtils {
    public static String formatMoney(long cents){
        return formatMoney(cents, 2);
    }

    public static String formatMoney(long cents, int scale){
        BigDecimal val = new BigDecimal(cents);
        // Example: 12345 cents gives 123.45; with scale 1, HALF_DOWN turns 123.45 into 123.4 and
        // -12345 into -123.4.
        val = val.divide(new BigDecimal(100), scale, RoundingMode.HALF_DOWN);
        return val.toString();
    }
}
