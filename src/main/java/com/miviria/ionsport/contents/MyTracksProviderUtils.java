package com.miviria.ionsport.contents;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

/**
 * Reads and writes tracks, their points and trainings through MyTracksProvider.
 */
public interface MyTracksProviderUtils {
    /**
     * The latest recorded fix, or null.
     */
    Location getLastLocation();

    /**
     * Adds a fix to the track with the heart rate and cadence of the moment; the uri ends with
     * the point's row id.
     */
    Uri insertTrackPoint(Location location, long trackId, int hr, int cadence, boolean isWaypoint);

    Uri insertTrack(Track track);

    void updateTrack(Track track);

    /**
     * Null when there is no such track.
     */
    Track getTrack(long trackId);

    /**
     * Appends the track's points after startId to its locations; returns the last id read, or
     * startId when there were none.
     */
    long getTrackPoints(Track track, long startId);

    Uri insertTraining(Training training);

    void updateTraining(Training training);

    /**
     * Null when there is no such training.
     */
    Training getTraining(long trainingId);

    /**
     * The id of the newest training, -1 when there is none.
     */
    long getLastTrainingId();

    class Factory {
        public static MyTracksProviderUtils get(Context context) {
            return new MyTracksProviderUtilsImpl(context.getContentResolver());
        }
    }
}
