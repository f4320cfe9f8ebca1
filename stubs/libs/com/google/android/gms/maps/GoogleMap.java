/*
 * Stand-in for Google Maps (a renderer that needs Google Play services and a key): only the
 * members the app calls. SupportMapFragment is a plain fragment; GoogleMap keeps what is drawn on
 * it so that it can be looked at.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition cameraPosition;

    GoogleMap(CameraPosition camera) {
        cameraPosition = camera;
    }

    public void clear() {
        polylines.clear();
        markers.clear();
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline line = new Polyline(options.getPoints());
        polylines.add(line);
        return line;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** What is drawn. */
    public List<Polyline> getPolylines() {
        return polylines;
    }

    public List<Marker> getMarkers() {
        return markers;
    }
}
