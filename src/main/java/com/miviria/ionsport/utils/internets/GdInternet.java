/*
 * Reports whether the device has an active network that is connected now, through the connectivity
 * service; no active network gives false.
 */
package com.miviria.ionsport.utils.internets;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class GdInternet {
    private static final String TAG = "GdInternet";

    public static boolean isConnect(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
