/*
 * Offers a runtime check for a debuggable install, plus logcat wrappers that are gated by a
 * compile-time constant. Each wrapper forwards to android.util.Log only when ENABLED is true.
 */
package com.miviria.ionsport.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class GdDebug {
    public static final boolean ENABLED = GdCONSTS.ENABLE_DEBUG_LOG;

    /**
     * Reads the installed package's ApplicationInfo and tests FLAG_DEBUGGABLE. If the package
     * lookup fails, the stack trace is printed and false is returned.
     */
    public static boolean isDebugMode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            int flags = PackageManager.GET_SIGNATURES;

            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, flags);
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (0 != (applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * ENABLED is a constant, so with it false these calls do nothing, though the message arguments
     * are still built by the caller.
     */
    public static void d(String tag, String msg) {
        if (ENABLED)
            Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        if (ENABLED)
            Log.d(tag, msg, t);
    }

    public static void w(String tag, String msg) {
        if (ENABLED)
            Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable t) {
        if (ENABLED)
            Log.w(tag, msg, t);
    }

    public static void e(String tag, String msg) {
        if (ENABLED)
            Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        if (ENABLED)
            Log.e(tag, msg, t);
    }
}
