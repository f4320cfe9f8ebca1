/*
 * Names the content URI, table and column keys for workout rows. The URI uses the same authority
 * as tracks and track points, and _ID comes from BaseColumns.
 */
package com.miviria.ionsport.contents;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The trainings table: the workout records made from tracks or entered by hand.
 */
public interface TrainingsColumns extends BaseColumns {
    /**
     * The path segment "trainings" tells these rows apart from "tracks" and "trackpoints" under
     * that authority.
     */
    Uri CONTENT_URI = Uri.parse("content://" + TracksColumns.AUTHORITY + "/trainings");
    String TABLE = "trainings";

    String TRACKID = "trackid";
    String TRSTATUS = "trstatus";
    String WORKOUTTYPE = "workouttype";
    String CONDTYPE = "condtype";
    String TIMEDIFF = "timediff";
    String CADENCE = "cadence";
    String DATETIME = "datetime";
    String DISTANCE = "distance";
    String INTERVAL = "interval";
    String STATUS = "status";
    String WEATHER = "weather";
    String PLACE = "place";
    String VIEWLEVEL = "viewlevel";
    String SHOESID = "shoesid";
    String DESCRIPTION = "description";
    String PHOTOS = "photos";
    String TRTIMESTAMP = "trtimestamp";
}
