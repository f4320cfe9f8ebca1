package com.miviria.ionsport.contents;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The tracks table: one row per recorded track, with its running statistics. Distances are in
 * metres, speeds in m/s, times in ms since the epoch or ms long.
 */
public interface TracksColumns extends BaseColumns {
    String AUTHORITY = "com.miviria.ionsport.tracks";
    Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/tracks");
    String TABLE = "tracks";

    String STARTTIME = "starttime";
    String STOPTIME = "stoptime";
    String STOPID = "stopid";
    String TOTALTIME = "totaltime";
    String MOVINGTIME = "movingtime";
    String TOTALDISTANCE = "totaldistance";
    String AVGSPEED = "avgspeed";
    String AVGMOVINGSPEED = "avgmovingspeed";
    String MAXSPEED = "maxspeed";
    String MINELEVATION = "minelevation";
    String MAXELEVATION = "maxelevation";
    String ELEVATIONGAIN = "elevationgain";
    String MINGRADE = "mingrade";
    String MAXGRADE = "maxgrade";
    String RUNTRACKMODE = "runtrackmode";
    String LAPCOUNT = "lapcount";
    String BEACON1LAT = "beacon1Lat";
    String BEACON1LON = "beacon1Lon";
    String BEACON2LAT = "beacon2Lat";
    String BEACON2LON = "beacon2Lon";
    /**
     * The record's timestamp on the server, in seconds; 0 when it has none.
     */
    String CKTIMESTAMP = "cktimestamp";
}
