/*
 * Maps Track, Training and Location objects to and from rows of MyTracksProvider's tables through
 * a ContentResolver. Writes go through the values helpers, which build ContentValues from an
 * object's getters. Reads move a cursor to its first or next row and copy columns back through
 * setters, looking each column up by name. Single rows are addressed by _id using BY_ID and args.
 * Every cursor is closed by try-with-resources, which also skips a null cursor.
 */
package com.miviria.ionsport.contents;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miviria.ionsport.datas.PhotoItem;

import java.util.ArrayList;

/**
 * MyTracksProviderUtils over a ContentResolver.
 */
class MyTracksProviderUtilsImpl implements MyTracksProviderUtils {
    private static final String TAG = "MyTracksProviderUtils";
    /**
     * Selection for one row by primary key. It is paired with args, which turns the id into its
     * single bind argument, so 42 becomes {"42"}.
     */
    private static final String BY_ID = "_id=?";

    private final ContentResolver resolver;

    MyTracksProviderUtilsImpl(ContentResolver resolver) {
        this.resolver = resolver;
    }

    private static String[] args(long id) {
        return new String[]{String.valueOf(id)};
    }

    /**
     * Rebuilds a fix from the cursor's current row. Altitude is set only when the column isn't
     * NULL, which matches how insertTrackPoint stores a fix without altitude, so hasAltitude
     * survives the round trip. Heart rate, cadence and the waypoint flag are not read into the
     * Location.
     */
    private static Location location(Cursor c) {
        Location location = new Location("gps");
        location.setLatitude(c.getDouble(c.getColumnIndexOrThrow(TrackPointsColumns.LATITUDE)));
        location.setLongitude(c.getDouble(c.getColumnIndexOrThrow(TrackPointsColumns.LONGITUDE)));
        if (!c.isNull(c.getColumnIndexOrThrow(TrackPointsColumns.ALTITUDE)))
            location.setAltitude(c.getDouble(c.getColumnIndexOrThrow(TrackPointsColumns.ALTITUDE)));
        location.setTime(c.getLong(c.getColumnIndexOrThrow(TrackPointsColumns.TIME)));
        location.setAccuracy(c.getFloat(c.getColumnIndexOrThrow(TrackPointsColumns.ACCURACY)));
        location.setSpeed(c.getFloat(c.getColumnIndexOrThrow(TrackPointsColumns.SPEED)));
        return location;
    }

    @Override
    public Location getLastLocation() {
        // The LIMIT rides on the sort order, which the provider's query places after ORDER BY. It
        // picks the highest _id across all tracks, not only the current one.
        try (Cursor c = resolver.query(TrackPointsColumns.CONTENT_URI, null, null, null, "_id DESC LIMIT 1")) {
            return c != null && c.moveToFirst() ? location(c) : null;
        }
    }

    @Override
    public Uri insertTrackPoint(Location location, long trackId, int hr, int cadence, boolean isWaypoint) {
        // The fix is stored as its own row, tied to the track by TRACKID. The waypoint flag is
        // kept as 1 or 0 because SQLite has no boolean type.
        ContentValues values = new ContentValues();
        values.put(TrackPointsColumns.TRACKID, trackId);
        values.put(TrackPointsColumns.LATITUDE, location.getLatitude());
        values.put(TrackPointsColumns.LONGITUDE, location.getLongitude());
        if (location.hasAltitude())
            values.put(TrackPointsColumns.ALTITUDE, location.getAltitude());
        values.put(TrackPointsColumns.TIME, location.getTime());
        values.put(TrackPointsColumns.ACCURACY, location.getAccuracy());
        values.put(TrackPointsColumns.SPEED, location.getSpeed());
        values.put(TrackPointsColumns.HR, hr);
        values.put(TrackPointsColumns.CADENCE, cadence);
        values.put(TrackPointsColumns.WAYPOINT, isWaypoint ? 1 : 0);
        return resolver.insert(TrackPointsColumns.CONTENT_URI, values);
    }

    /**
     * Shared by insertTrack and updateTrack. _id is left out, so an insert gets a new key and an
     * update never changes one.
     */
    private static ContentValues values(Track track) {
        ContentValues values = new ContentValues();
        values.put(TracksColumns.STARTTIME, track.getStartTime());
        values.put(TracksColumns.STOPTIME, track.getStopTime());
        values.put(TracksColumns.TOTALTIME, track.getTotalTime());
        values.put(TracksColumns.MOVINGTIME, track.getMovingTime());
        values.put(TracksColumns.TOTALDISTANCE, track.getTotalDistance());
        values.put(TracksColumns.AVGSPEED, track.getAvgSpeed());
        values.put(TracksColumns.AVGMOVINGSPEED, track.getAvgMovingSpeed());
        values.put(TracksColumns.MAXSPEED, track.getMaxSpeed());
        values.put(TracksColumns.MINELEVATION, track.getMinElevation());
        values.put(TracksColumns.MAXELEVATION, track.getMaxElevation());
        values.put(TracksColumns.ELEVATIONGAIN, track.getElevationGain());
        values.put(TracksColumns.MINGRADE, track.getMinGrade());
        values.put(TracksColumns.MAXGRADE, track.getMaxGrade());
        values.put(TracksColumns.CKTIMESTAMP, track.getCkTimeStamp());
        return values;
    }

    @Override
    public Uri insertTrack(Track track) {
        Uri uri = resolver.insert(TracksColumns.CONTENT_URI, values(track));
        // Writes the new row id back so that a later updateTrack or getTrackPoints addresses this
        // row. Before this the id is -1 and matches no row.
        track.setId(ContentUris.parseId(uri));
        return uri;
    }

    @Override
    public void updateTrack(Track track) {
        // Rewrites every statistic of the row whose _id equals the track's id. A track that was
        // never inserted still has id -1, so nothing is updated.
        resolver.update(TracksColumns.CONTENT_URI, values(track), BY_ID, args(track.getId()));
    }

    @Override
    public Track getTrack(long trackId) {
        try (Cursor c = resolver.query(TracksColumns.CONTENT_URI, null, BY_ID, args(trackId), null)) {
            if (c == null || !c.moveToFirst())
                return null;
            // Only the statistics are filled in here; the fixes stay empty until getTrackPoints
            // loads them.
            Track track = new Track();
            track.setId(trackId);
            track.setStartTime(c.getLong(c.getColumnIndexOrThrow(TracksColumns.STARTTIME)));
            track.setStopTime(c.getLong(c.getColumnIndexOrThrow(TracksColumns.STOPTIME)));
            track.setTotalTime(c.getLong(c.getColumnIndexOrThrow(TracksColumns.TOTALTIME)));
            track.setMovingTime(c.getLong(c.getColumnIndexOrThrow(TracksColumns.MOVINGTIME)));
            track.setTotalDistance(c.getDouble(c.getColumnIndexOrThrow(TracksColumns.TOTALDISTANCE)));
            track.setAvgSpeed(c.getDouble(c.getColumnIndexOrThrow(TracksColumns.AVGSPEED)));
            track.setAvgMovingSpeed(c.getDouble(c.getColumnIndexOrThrow(TracksColumns.AVGMOVINGSPEED)));
            track.setMaxSpeed(c.getDouble(c.getColumnIndexOrThrow(TracksColumns.MAXSPEED)));
            track.setMinElevation(c.getDouble(c.getColumnIndexOrThrow(TracksColumns.MINELEVATION)));
            track.setMaxElevation(c.getDouble(c.getColumnIndexOrThrow(TracksColumns.MAXELEVATION)));
            track.setElevationGain(c.getDouble(c.getColumnIndexOrThrow(TracksColumns.ELEVATIONGAIN)));
            track.setMinGrade(c.getDouble(c.getColumnIndexOrThrow(TracksColumns.MINGRADE)));
            track.setMaxGrade(c.getDouble(c.getColumnIndexOrThrow(TracksColumns.MAXGRADE)));
            track.setCkTimeStamp(c.getLong(c.getColumnIndexOrThrow(TracksColumns.CKTIMESTAMP)));
            return track;
        }
    }

    @Override
    public long getTrackPoints(Track track, long startId) {
        long lastId = startId;
        // Reads only this track's rows newer than startId, in ascending order, so the last row
        // seen has the highest id. With startId 0 and points 5, 6 and 7, it appends three fixes
        // and returns 7; passing 7 next time reads only points added since. Locations are appended
        // and never cleared, so calling twice with the same startId adds the same fixes twice.
        try (Cursor c = resolver.query(TrackPointsColumns.CONTENT_URI, null, TrackPointsColumns.TRACKID + "=? AND _id>?",
                new String[]{String.valueOf(track.getId()), String.valueOf(startId)}, "_id")) {
            while (c != null && c.moveToNext()) {
                track.getLocations().add(location(c));
                lastId = c.getLong(c.getColumnIndexOrThrow(TrackPointsColumns._ID));
            }
        }
        return lastId;
    }

    private static ContentValues values(Training t) {
        ContentValues values = new ContentValues();
        values.put(TrainingsColumns.TRACKID, t.getTrackId());
        values.put(TrainingsColumns.TRSTATUS, t.getTrStatus());
        values.put(TrainingsColumns.WORKOUTTYPE, t.getWorkoutType());
        values.put(TrainingsColumns.CONDTYPE, t.getCondType());
        values.put(TrainingsColumns.TIMEDIFF, t.getTimeDiff());
        values.put(TrainingsColumns.CADENCE, t.getCadence());
        values.put(TrainingsColumns.DATETIME, t.getDateTime());
        values.put(TrainingsColumns.DISTANCE, t.getDistance());
        values.put(TrainingsColumns.INTERVAL, t.getInterval());
        values.put(TrainingsColumns.STATUS, t.getStatus());
        values.put(TrainingsColumns.WEATHER, t.getWeather());
        values.put(TrainingsColumns.PLACE, t.getPlace());
        values.put(TrainingsColumns.VIEWLEVEL, t.getViewLevel());
        values.put(TrainingsColumns.SHOESID, t.getShoesId());
        values.put(TrainingsColumns.DESCRIPTION, t.getDescription());
        // Photo items are kept as one JSON text column, and getTraining parses it back with Gson
        // into a list of PhotoItem.
        values.put(TrainingsColumns.PHOTOS, new Gson().toJson(t.getPhotoItems()));
        values.put(TrainingsColumns.TRTIMESTAMP, t.getTrTimeStamp());
        return values;
    }

    @Override
    public Uri insertTraining(Training training) {
        // Unlike insertTrack, this leaves the training's id unchanged. The new row id is only in
        // the returned uri, where ContentUris.parseId can read it.
        return resolver.insert(TrainingsColumns.CONTENT_URI, values(training));
    }

    @Override
    public void updateTraining(Training training) {
        resolver.update(TrainingsColumns.CONTENT_URI, values(training), BY_ID, args(training.getId()));
    }

    @Override
    public Training getTraining(long trainingId) {
        try (Cursor c = resolver.query(TrainingsColumns.CONTENT_URI, null, BY_ID, args(trainingId), null)) {
            if (c == null || !c.moveToFirst())
                return null;
            // The id comes from the argument, not the cursor, because the row was selected by it.
            Training t = new Training(trainingId);
            t.setTrackId(c.getLong(c.getColumnIndexOrThrow(TrainingsColumns.TRACKID)));
            t.setTrStatus(c.getInt(c.getColumnIndexOrThrow(TrainingsColumns.TRSTATUS)));
            t.setWorkoutType(c.getInt(c.getColumnIndexOrThrow(TrainingsColumns.WORKOUTTYPE)));
            t.setCondType(c.getInt(c.getColumnIndexOrThrow(TrainingsColumns.CONDTYPE)));
            t.setTimeDiff(c.getInt(c.getColumnIndexOrThrow(TrainingsColumns.TIMEDIFF)));
            t.setCadence(c.getInt(c.getColumnIndexOrThrow(TrainingsColumns.CADENCE)));
            t.setDateTime(c.getLong(c.getColumnIndexOrThrow(TrainingsColumns.DATETIME)));
            t.setDistance(c.getDouble(c.getColumnIndexOrThrow(TrainingsColumns.DISTANCE)));
            t.setInterval(c.getLong(c.getColumnIndexOrThrow(TrainingsColumns.INTERVAL)));
            t.setStatus(c.getInt(c.getColumnIndexOrThrow(TrainingsColumns.STATUS)));
            t.setWeather(c.getInt(c.getColumnIndexOrThrow(TrainingsColumns.WEATHER)));
            t.setPlace(c.getString(c.getColumnIndexOrThrow(TrainingsColumns.PLACE)));
            t.setViewLevel(c.getInt(c.getColumnIndexOrThrow(TrainingsColumns.VIEWLEVEL)));
            t.setShoesId(c.getLong(c.getColumnIndexOrThrow(TrainingsColumns.SHOESID)));
            t.setDescription(c.getString(c.getColumnIndexOrThrow(TrainingsColumns.DESCRIPTION)));
            // Gson gives null for a NULL column and for the text null, which is what it writes for
            // a null list. Either case becomes an empty list so callers can add to it.
            ArrayList<PhotoItem> photos = new Gson().fromJson(c.getString(c.getColumnIndexOrThrow(TrainingsColumns.PHOTOS)),
                    new TypeToken<ArrayList<PhotoItem>>() {}.getType());
            t.setPhotoItems(photos != null ? photos : new ArrayList<PhotoItem>());
            t.setTrTimeStamp(c.getLong(c.getColumnIndexOrThrow(TrainingsColumns.TRTIMESTAMP)));
            return t;
        }
    }

    @Override
    public long getLastTrainingId() {
        // Only _id is projected, so it is column 0. The highest id is the newest row because
        // AUTOINCREMENT ids only grow.
        try (Cursor c = resolver.query(TrainingsColumns.CONTENT_URI, new String[]{TrainingsColumns._ID}, null, null, "_id DESC LIMIT 1")) {
            return c != null && c.moveToFirst() ? c.getLong(0) : -1;
        }
    }
}
