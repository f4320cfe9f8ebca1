/*
 * Serves three SQLite tables through the ContentProvider interface, one uri per table. MATCHER
 * maps a uri to an index into TABLES, which names the table every query, insert, update and delete
 * works on. Each write then notifies observers of that uri, and query registers its cursors to
 * that same uri. DatabaseHelper makes the schema the first time the database file is opened.
 */
package com.miviria.ionsport.contents;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Tracks, their points and trainings in one SQLite database; every change notifies the observers
 * of its table's uri.
 */
public class MyTracksProvider extends ContentProvider {
    private static final String TAG = "MyTracksProvider";
    private static final String DATABASE_NAME = "mytracks.db";
    /**
     * SQLiteOpenHelper calls onUpgrade only when this number exceeds the version stored in the
     * file.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * A table's index in this array is its UriMatcher code, and table() turns the code back into
     * the name, so the order here must stay in step with the matcher.
     */
    private static final String[] TABLES = {TracksColumns.TABLE, TrackPointsColumns.TABLE, TrainingsColumns.TABLE};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // Each table is registered as a bare path under TracksColumns.AUTHORITY. A uri with a row
        // id appended, like the ones insert returns, therefore finds no match.
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(TracksColumns.AUTHORITY, TABLES[i], i);
        }
    }

    private SQLiteOpenHelper helper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // FLOAT and DOUBLE columns get REAL affinity in SQLite. AUTOINCREMENT keeps _id
            // growing and never reuses the id of a deleted row, and the _id ordering used when
            // reading points and the newest training depends on that.
            db.execSQL("CREATE TABLE " + TracksColumns.TABLE + " (" + TracksColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TracksColumns.STARTTIME + " INTEGER, " + TracksColumns.STOPTIME + " INTEGER, " + TracksColumns.STOPID + " INTEGER, "
                    + TracksColumns.TOTALTIME + " INTEGER, " + TracksColumns.MOVINGTIME + " INTEGER, "
                    + TracksColumns.TOTALDISTANCE + " FLOAT, " + TracksColumns.AVGSPEED + " FLOAT, "
                    + TracksColumns.AVGMOVINGSPEED + " FLOAT, " + TracksColumns.MAXSPEED + " FLOAT, "
                    + TracksColumns.MINELEVATION + " FLOAT, " + TracksColumns.MAXELEVATION + " FLOAT, "
                    + TracksColumns.ELEVATIONGAIN + " FLOAT, " + TracksColumns.MINGRADE + " FLOAT, " + TracksColumns.MAXGRADE + " FLOAT, "
                    + TracksColumns.RUNTRACKMODE + " INTEGER, " + TracksColumns.LAPCOUNT + " INTEGER, "
                    + TracksColumns.BEACON1LAT + " INTEGER, " + TracksColumns.BEACON1LON + " INTEGER, "
                    + TracksColumns.BEACON2LAT + " INTEGER, " + TracksColumns.BEACON2LON + " INTEGER, "
                    + TracksColumns.CKTIMESTAMP + " INTEGER)");
            db.execSQL("CREATE TABLE " + TrackPointsColumns.TABLE + " (" + TrackPointsColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TrackPointsColumns.TRACKID + " INTEGER, " + TrackPointsColumns.LATITUDE + " DOUBLE, "
                    + TrackPointsColumns.LONGITUDE + " DOUBLE, " + TrackPointsColumns.ALTITUDE + " DOUBLE, "
                    + TrackPointsColumns.TIME + " INTEGER, " + TrackPointsColumns.ACCURACY + " FLOAT, "
                    + TrackPointsColumns.SPEED + " FLOAT, " + TrackPointsColumns.HR + " INTEGER, "
                    + TrackPointsColumns.CADENCE + " INTEGER, " + TrackPointsColumns.WAYPOINT + " INTEGER)");
            db.execSQL("CREATE TABLE " + TrainingsColumns.TABLE + " (" + TrainingsColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + TrainingsColumns.TRACKID + " INTEGER, " + TrainingsColumns.TRSTATUS + " INTEGER, "
                    + TrainingsColumns.WORKOUTTYPE + " INTEGER, " + TrainingsColumns.CONDTYPE + " INTEGER, "
                    + TrainingsColumns.TIMEDIFF + " INTEGER, " + TrainingsColumns.CADENCE + " INTEGER, "
                    + TrainingsColumns.DATETIME + " INTEGER, " + TrainingsColumns.DISTANCE + " DOUBLE, "
                    + TrainingsColumns.INTERVAL + " INTEGER, " + TrainingsColumns.STATUS + " INTEGER, "
                    + TrainingsColumns.WEATHER + " INTEGER, " + TrainingsColumns.PLACE + " TEXT, "
                    + TrainingsColumns.VIEWLEVEL + " INTEGER, " + TrainingsColumns.SHOESID + " INTEGER, "
                    + TrainingsColumns.DESCRIPTION + " TEXT, " + TrainingsColumns.PHOTOS + " TEXT, "
                    + TrainingsColumns.TRTIMESTAMP + " INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper. The database is opened, and created through
        // DatabaseHelper.onCreate, on the first getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    private static String table(Uri uri) {
        int match = MATCHER.match(uri);
        // NO_MATCH is -1, so an unregistered uri throws IllegalArgumentException here before any
        // database work is done.
        if (match < 0)
            throw new IllegalArgumentException("unknown uri " + uri);
        return TABLES[match];
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = helper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the uri that notifyChange uses on writes, so observers of this cursor
        // hear of any insert, update or delete on the same table.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow throws SQLException when the row can't be inserted instead of returning
        // -1, so a returned uri always carries a real row id. For example, id 12 gives the table
        // uri with /12 appended.
        long id = helper.getWritableDatabase().insertOrThrow(table(uri), null, values);
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
        // Observers are notified even when count is 0 and nothing changed.
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
        notifyChange(uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Every table is reported as a directory type built from its name.
        return "vnd.android.cursor.dir/vnd.miviria." + table(uri);
    }
}
