/*
 * Formats the current moment in the device's default time zone with one of three fixed patterns
 * chosen by a type number; any other type throws.
 */
package com.example.ytqcwork.models;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Current time as text. Type 0 = "yyyy-MM-dd HH:mm:ss" (check_time), 4 = "yyyy-MM-dd" (day key,
 * timestamp), 10 = "yyyyMMddHHmmss" (file names).
 */
public class FormatModel {

    public static String dataFormat(int type) {
        String pattern;
        switch (type) {
            case 0:
                pattern = "yyyy-MM-dd HH:mm:ss";
                break;
            case 4:
                pattern = "yyyy-MM-dd";
                break;
            case 10:
                pattern = "yyyyMMddHHmmss";
                break;
            default:
                throw new IllegalArgumentException("dataFormat type:" + type);
        }
        // A new formatter is made per call because SimpleDateFormat is not thread-safe; Locale.US
        // keeps the digits ASCII.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date());
    }
}
