/*
 * Keeps the GoogleMap that the map fragment hands over once ready, and on each showTrack call
 * redraws a whole Track: a blue line, a start marker, an end marker when createEndMarker turned it
 * on, and a camera move to the last point. Calls made before the map is ready draw nothing and are
 * not replayed.
 */
package com.miviria.ionsport.frgs.utils;

import android.graphics.Color;
import android.location.Location;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.miviria.ionsport.R;
import com.miviria.ionsport.contents.Track;

import java.util.ArrayList;

/**
 * Draws a track on the workout screen's map: its line, a start marker and, when asked for, an end
 * marker, with the camera on the latest point.
 */
public class GMapFragment {
    private static final String TAG = "GMapFragment";

    private final FragmentActivity mActivity;
    private GoogleMap mMap = null;
    /**
     * Read only when showTrack next draws, so changing it leaves markers already on the map as
     * they are.
     */
    private boolean showEndMarker = false;

    public GMapFragment(FragmentActivity activity, SupportMapFragment mapFragment) {
        mActivity = activity;
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                mMap = map;
            }
        });
    }

    public void createEndMarker(boolean show) {
        showEndMarker = show;
    }

    /**
     * keepCamera leaves the camera where it is; otherwise it moves to the latest point.
     */
    public void showTrack(Track track, boolean keepCamera) {
        ArrayList<Location> locations = track.getLocations();
        // Returning on an empty track also keeps get(0) below from failing on an empty point list.
        if (mMap == null || locations.isEmpty())
            return;
        // Everything on the map is removed first, so each call draws the full track again instead
        // of adding to the last drawing.
        mMap.clear();
        PolylineOptions line = new PolylineOptions().color(Color.BLUE).width(6);
        for (Location l : locations) {
            line.add(new LatLng(l.getLatitude(), l.getLongitude()));
        }
        mMap.addPolyline(line);
        // With a single location, first and last are the same point, so the start and end markers
        // sit on top of each other.
        LatLng first = line.getPoints().get(0);
        LatLng last = line.getPoints().get(line.getPoints().size() - 1);
        mMap.addMarker(new MarkerOptions().position(first).title(mActivity.getString(R.string.map_start)));
        if (showEndMarker)
            mMap.addMarker(new MarkerOptions().position(last).title(mActivity.getString(R.string.map_end)));
        if (!keepCamera)
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(last, 15));
    }
}
