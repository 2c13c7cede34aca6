/*
 * Turns an integer cent amount into a plain decimal string, for example 1999 into "19.99", and
 * passes null through.
 */
package app.sysinfo;

import java.math.BigDecimal;

public class MoneyFormat {
    public static String formatCents(Integer cents) {
        return cents == null ? null : new BigDecimal(cents).movePointLeft(2).toPlainString();
    }
}
