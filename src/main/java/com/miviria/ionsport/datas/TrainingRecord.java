package com.miviria.ionsport.datas;

import java.util.ArrayList;

/**
 * A workout record being made from a track, before it becomes a Training.
 */
public class TrainingRecord {
    public int _workout_type;
    public int _cond_type;
    public int cadence;
    /**
     * Start, ms since the epoch.
     */
    public long _date_time_utc;
    public double _distance_km;
    /**
     * Duration in seconds.
     */
    public long _time_interval;
    public int _status;
    public int _weather;
    public String _place;
    public long _shoed_id;
    public String _description;
    public ArrayList<PhotoItem> _photos = new ArrayList<>();

    public void addPhoto(PhotoItem photo) {
        _photos.add(photo);
    }
}
