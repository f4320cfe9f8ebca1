package com.miviria.ionsport.utils.consts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shared constants and conversions.
 */
public class Consts {
    private static final String TAG = "Consts";

    /**
     * Formats an epoch time in seconds; type 1 gives date and time, any other type the date.
     */
    public static String getDateFormatWithType(long seconds, int type) {
        String pattern = type == 1 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(seconds * 1000));
    }
}
