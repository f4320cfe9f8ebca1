/*
 * Loads new points of the selected track off the main thread and records the last point in the
 * shared TrackData. It then redraws the track through GMapFragment on the main thread.
 */
package com.miviria.ionsport.frgs.utils;

import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.miviria.ionsport.contents.MyTracksProviderUtils;
import com.miviria.ionsport.contents.Track;
import com.miviria.ionsport.frgs.SportFragment;
import com.miviria.ionsport.views.StatView;

/**
 * Loads the track points recorded since the last run and draws the track on the map.
 */
public class TrMapTrackTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "TrMapTrackTask";

    private final MyTracksProviderUtils mUtils;
    private final SportFragment.TrackData mData;
    private final GMapFragment mMap;

    public TrMapTrackTask(FragmentActivity activity, MyTracksProviderUtils utils, SportFragment.TrackData data,
                          GMapFragment map, StatView statView) {
        mUtils = utils;
        mData = data;
        mMap = map;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        Track track = mData._selected_track;
        if (track == null)
            return false;
        // The id returned is stored back, so the next run asks from where this one stopped.
        mData._last_seen_location_id = mUtils.getTrackPoints(track, mData._last_seen_location_id);
        if (!track.getLocations().isEmpty())
            mData._last_loc = track.getLocations().get(track.getLocations().size() - 1);
        // Fewer than two points give no line, so nothing is drawn.
        return track.getLocations().size() >= 2;
    }

    @Override
    protected void onPostExecute(Boolean drawable) {
        // keepCamera false moves the camera to the newest point on every redraw.
        if (drawable && mMap != null)
            mMap.showTrack(mData._selected_track, false);
    }
}
