/*
 * Keeps one Typeface per asset path in a process-wide table, loaded from assets when first
 * requested.
 */
package com.miviria.ionsport.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.Hashtable;

public class TypefaceCache {
    private static final String TAG = "TypefaceCache";
    private static final Hashtable<String, Typeface> cache = new Hashtable<>();

    public static Typeface get(Context c, String name) {
        // Holding the lock means concurrent callers load a given font only once. A failed load
        // caches nothing and returns null, so the next call tries the asset again.
        synchronized (cache) {
            if(!cache.containsKey(name)) {
                try {
                    Typeface t = Typeface.createFromAsset(c.getAssets(), name);
                    cache.put(name, t);
                } catch(Exception e) {
                    Log.e(TAG, e.getMessage());
                    return null;
                }
            }
            return cache.get(name);
        }
    }
}
