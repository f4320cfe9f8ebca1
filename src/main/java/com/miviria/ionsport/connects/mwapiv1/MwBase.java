package com.miviria.ionsport.connects.mwapiv1;

import android.content.Context;
import android.util.Log;

import com.miviria.ionsport.BuildConfig;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * Posts params with the user's uid, auth and token to api under the server address setting.
     * The server answers {"result":"ok","data":...}; returns the data as JSON text, or null when
     * the request or the server fails. Call it off the main thread.
     */
    public static String request(Context ctx, String api, List<NameValuePair> params) {
        return request(new MwPref(ctx), api, params);
    }

    public static String request(MwPref pref, String api, List<NameValuePair> params) {
        List<NameValuePair> list = new ArrayList<>(params);
        list.add(new BasicNameValuePair("uid", pref.getUid()));
        list.add(new BasicNameValuePair("auth", getAuth()));
        list.add(new BasicNameValuePair("token", getToken(pref.getSignature(), pref.getPassword())));
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(pref.getServerUrl() + api).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(URLEncodedUtils.format(list, "UTF-8").getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[8192];
                for (int n; (n = in.read(buf)) > 0; ) {
                    body.write(buf, 0, n);
                }
            }
            JSONObject ret = new JSONObject(body.toString("UTF-8"));
            if ("ok".equals(ret.optString("result"))) {
                return ret.optString("data");
            }
            Log.e(TAG, api + " failed>> " + ret.optString("message"));
        } catch (Exception e) {
            Log.e(TAG, api + " failed>> " + e);
        }
        return null;
    }
}
