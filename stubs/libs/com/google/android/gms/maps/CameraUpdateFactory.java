/*
 * Stand-in for Google Maps (a renderer that needs Google Play services and a key): only the
 * members the app calls. SupportMapFragment is a plain fragment; GoogleMap keeps what is drawn on
 * it so that it can be looked at.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(new CameraPosition(target, zoom, 0, 0));
    }
}
