/*
 * Static helpers used across the app: runtime permission checks and requests keyed by small
 * integer codes, a Bluetooth LE capability test, a handler for app commands that opens an in-app
 * web page, photo file creation and copying, and access to the shared image loader and the DIN
 * font. getPermissions is the single mapping that both checkPermissions and requestPermissions go
 * through, so a code asks for exactly the permissions it checks. saveChosenPhoto builds its target
 * with createImageFile, and getImageLoader sets up the shared loader on first use. The class keeps
 * no state besides its constants.
 */
package com.miviria.ionsport.utils;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.miviria.ionsport.MWMainActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.miviria.ionsport.connects.mwapiv1.MwBase;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

/**
 * App-wide helpers. Permission codes: 2 camera, 101 Bluetooth scan and connect, 102 fine
 * location (and from API 31 Bluetooth scan and connect), 108 activity recognition, 109 background
 * location.
 */
public class UtilsMgr {
    private static final String TAG = "UtilsMgr";
    private static final String DIN_FONT = "fonts/din.ttf";

    /**
     * The permissions a code stands for on this device; none where the platform grants them
     * without asking.
     */
    private static String[] getPermissions(int code) {
        // Each code maps to a fixed array chosen by SDK level; a known code below the level that
        // needs it breaks out of the switch and, like any unknown code, falls through to the empty
        // array at the end.
        switch (code) {
            case 2:
                return new String[]{Manifest.permission.CAMERA};
            case 101:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                break;
            case 102:
                // The screens that scan check only this code, and from API 31 a scan needs the
                // Bluetooth permissions too.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    return new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
                // Below API 31 fine location alone is asked for under this code.
                return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
            case 108:
                // Activity recognition and background location became separate runtime permissions
                // at API 29, so on earlier devices these codes ask for nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    return new String[]{Manifest.permission.ACTIVITY_RECOGNITION};
                break;
            case 109:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    return new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                break;
        }
        return new String[0];
    }

    /**
     * True only when every permission for the code is granted; an empty array skips the loop, so a
     * code that needs nothing on this device, or an unknown code, counts as granted. For example,
     * code 108 on an API 28 device returns true without any check.
     */
    public static boolean checkPermissions(Context ctx, int code) {
        for (String permission : getPermissions(code)) {
            if (ContextCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * The answer comes back as MWMainActivity's BC_ACTION_PERMISSION broadcast.
     */
    public static void requestPermissions(Context ctx, int code) {
        // The code is also the request code, which is how the answer is matched back to what was
        // asked; ctx must be an Activity for the cast.
        ActivityCompat.requestPermissions((Activity) ctx, getPermissions(code), code);
    }

    public static boolean isSupportBle(Context ctx) {
        BluetoothManager manager = (BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        // Needs both the LE feature flag and an adapter; the manager or its adapter can be null on
        // devices without Bluetooth, and either null gives false.
        return ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && manager != null && manager.getAdapter() != null;
    }

    /**
     * Runs an app command, "mwapp:" and a JSON object: "webview" opens its url in the app, with
     * the params object as query parameters and, when auth is "1", the user's auth, token and uid.
     */
    public static void sendMwAppCmd(Context ctx, String cmd) {
        try {
            // Everything after the first colon is parsed as JSON; with no colon indexOf gives -1,
            // so the whole string is parsed.
            JSONObject oj = new JSONObject(cmd.substring(cmd.indexOf(':') + 1));
            // optString gives an empty string for a missing cmd, so that is treated as unknown
            // too.
            if (!"webview".equals(oj.optString("cmd"))) {
                Log.e(TAG, "unknown cmd>> " + cmd);
                return;
            }
            // getString throws when url is missing, which ends in the bad-command log below; query
            // parameters are added to the parsed url's own query.
            Uri.Builder url = Uri.parse(oj.getString("url")).buildUpon();
            // Only the exact text "1" adds the auth, token and uid parameters, and they come
            // before the params entries.
            if ("1".equals(oj.optString("auth"))) {
                MwPref pref = new MwPref(ctx);
                url.appendQueryParameter("auth", MwBase.getAuth())
                        .appendQueryParameter("token", MwBase.getToken(pref.getSignature(), pref.getPassword()))
                        .appendQueryParameter("uid", pref.getUid());
            }
            // params is read back as text and parsed again, so a nested object works; a missing
            // params gives an empty object and adds nothing.
            JSONObject params = new JSONObject(oj.optString("params", "{}"));
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // getString turns numbers and booleans into text, so params {"n":3} adds n=3.
                url.appendQueryParameter(key, params.getString(key));
            }
            ((MWMainActivity) ctx).replaceFragment(FragUtils.FragID.WEBVIEW, false, true, url.toString());
        } catch (JSONException e) {
            // Any JSON fault, whether the outer object, a missing url or bad params, ends here and
            // no page is opened.
            Log.e(TAG, "bad cmd>> " + cmd);
        }
    }

    /**
     * A new, empty IMG_yyyyMMdd_HHmmss_*.jpg in the app's Pictures folder.
     */
    public static File createImageFile(Context ctx) throws IOException {
        // Locale.US keeps the digits ASCII whatever the device language; createTempFile adds a
        // random part, so two photos in the same second still get different names.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
    }

    /**
     * Copies a picked image into the Pictures folder and broadcasts its file name as
     * PREF_CHOOSE_PHOTO.
     */
    public static void saveChosenPhoto(Context ctx, Uri uri) {
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            File photo = createImageFile(ctx);
            // REPLACE_EXISTING is needed because createImageFile has already created the empty
            // target; without it Files.copy would throw FileAlreadyExistsException.
            Files.copy(in, photo.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Intent intent = new Intent("PREF_CHOOSE_PHOTO");
            // Only the file name is sent, not the full path.
            intent.putExtra("PREF_CHOOSE_PHOTO", photo.getName());
            ctx.sendBroadcast(intent);
        } catch (IOException e) {
            // A failed open, create or copy is only logged, and no broadcast is sent.
            Log.e(TAG, "choose photo>> " + e);
        }
    }

    public static ImageLoader getImageLoader(Context ctx) {
        ImageLoader loader = ImageLoader.getInstance();
        // The loader is a process-wide singleton, set up once with the application context so it
        // keeps no Activity alive.
        if (!loader.isInited())
            loader.init(ImageLoaderConfiguration.createDefault(ctx.getApplicationContext()));
        return loader;
    }

    public static DisplayImageOptions getDisplayOptions() {
        // A new options object on each call, caching images both in memory and on disk.
        return new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).build();
    }

    public static Typeface getDinTf(Context ctx) {
        return TypefaceCache.get(ctx, DIN_FONT);
    }
}
