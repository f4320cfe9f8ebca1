/*
 * Stand-in for Google Maps (a renderer that needs Google Play services and a key): only the
 * members the app calls. SupportMapFragment is a plain fragment; GoogleMap keeps what is drawn on
 * it so that it can be looked at.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
