/*
 * Stand-in for Google Maps (a renderer that needs Google Play services and a key): only the
 * members the app calls. SupportMapFragment is a plain fragment; GoogleMap keeps what is drawn on
 * it so that it can be looked at.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map = new GoogleMap(null);

    public static SupportMapFragment newInstance(GoogleMapOptions options) {
        SupportMapFragment fragment = new SupportMapFragment();
        fragment.map = new GoogleMap(options.camera);
        return fragment;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(getActivity());
        view.setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xD5));
        return view;
    }
}
