/*
 * Compile-time switches; GdDebug copies ENABLE_DEBUG_LOG into ENABLED.
 */
package com.miviria.ionsport.utils;

public class GdCONSTS {
    public static final boolean ENABLE_DEBUG_LOG = true;

    public static final String MAP_DEBUG_KEY = "YOUR_MAP_API_KEY";
}
