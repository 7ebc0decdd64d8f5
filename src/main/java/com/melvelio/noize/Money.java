/*
 * Formats an amount the French way, with two decimals and a euro sign; for example, 12.5 gives
 * "12,50 €".
 */
package com.melvelio.noize;

import java.util.Locale;

public class Money {
    public static String format(double value) {
        return String.format(Locale.FRANCE, "%.2f €", value).replace(".", ",");
    }
}
