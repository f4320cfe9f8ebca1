package com.miviria.ionsport.connects.mwapiv1;

import com.miviria.ionsport.BuildConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * What every request to the app's server carries: auth names the app, token proves the user.
 */
public class MwBase {
    private static final String TAG = "MwBase";

    public static String getAuth() {
        return BuildConfig.APPLICATION_ID + "_" + BuildConfig.VERSION_CODE;
    }

    /**
     * SHA-256 of auth, signature and password in hex; the server recomputes it from the user it
     * keeps.
     */
    public static String getToken(String signature, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((getAuth() + signature + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
