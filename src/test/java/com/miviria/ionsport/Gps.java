package com.miviria.ionsport;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * GPS fixes through Robolectric's location shadow.
 */
class Gps {
    /** A fix metres north of a start point, seconds after t0. */
    static void fix(Context ctx, long t0, double metresNorth, int seconds, float speed, Double altitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(24.8 + metresNorth / 111195.0);
        l.setLongitude(121.0);
        l.setTime(t0 + seconds * 1000L);
        l.setElapsedRealtimeNanos(seconds * 1000000000L);
        l.setAccuracy(5);
        l.setSpeed(speed);
        if (altitude != null) l.setAltitude(altitude);
        shadowOf((LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Screens.idle();
    }
}
