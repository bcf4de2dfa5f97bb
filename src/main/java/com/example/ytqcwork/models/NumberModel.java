/*
 * Counts the digits after the first '.' in a number string, without parsing or trimming it.
 */
package com.example.ytqcwork.models;

public class NumberModel {

    /**
     * Count of digits after '.': "12" → 0, "1.5" → 1, "1.50" → 2.
     */
    public static int getDecimals(String number) {
        int index = number.indexOf('.');
        if (index < 0) return 0;
        return number.length() - index - 1;
    }
}
