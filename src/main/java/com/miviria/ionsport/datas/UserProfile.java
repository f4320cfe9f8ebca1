package com.miviria.ionsport.datas;

import java.util.Locale;

/**
 * The signed-in user's profile.
 */
public class UserProfile {
    private static final String TAG = "UserProfile";

    /**
     * In kg.
     */
    public double weight;

    /**
     * The server's language id for the device language: 1 Chinese, 2 English and any other.
     */
    public static int getDefaultLanguageId() {
        return "zh".equals(Locale.getDefault().getLanguage()) ? 1 : 2;
    }
}
