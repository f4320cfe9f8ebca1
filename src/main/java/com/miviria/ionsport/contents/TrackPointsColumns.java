/*
 * Names the content URI, table and column keys for track point rows. The URI uses the authority
 * from TracksColumns, and _ID comes from BaseColumns. TRACKID holds the id of the track a point
 * belongs to.
 */
package com.miviria.ionsport.contents;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The trackpoints table: the fixes of a track in the order recorded.
 */
public interface TrackPointsColumns extends BaseColumns {
    Uri CONTENT_URI = Uri.parse("content://" + TracksColumns.AUTHORITY + "/trackpoints");
    String TABLE = "trackpoints";

    String TRACKID = "trackid";
    String LATITUDE = "latitude";
    String LONGITUDE = "longitude";
    String ALTITUDE = "altitude";
    String TIME = "time";
    String ACCURACY = "accuracy";
    String SPEED = "speed";
    String HR = "hr";
    String CADENCE = "cadence";
    String WAYPOINT = "waypoint";
}
