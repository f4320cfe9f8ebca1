/*
 * Holds one workout as plain mutable fields, each with a getter and a setter. Nothing is computed
 * or checked, so units and codes are whatever the caller stores. The field names follow the column
 * names in TrainingsColumns.
 */
package com.miviria.ionsport.contents;

import com.miviria.ionsport.datas.PhotoItem;

import java.util.ArrayList;

/**
 * A workout record: from a track, or entered by hand (track id -1).
 */
public class Training {
    private long id;
    /**
     * Starts at -1, so a Training built only from an id counts as entered by hand until a track id
     * is set.
     */
    private long trackId = -1;
    private int trStatus;
    private int workoutType;
    private int condType;
    private int timeDiff;
    private int cadence;
    private long dateTime;
    private double distance;
    private long interval;
    private int status;
    private int weather;
    private String place;
    private int viewLevel;
    private long shoesId;
    private String description;
    /**
     * Starts as an empty list, so getPhotoItems returns null only after setPhotoItems(null).
     */
    private ArrayList<PhotoItem> photoItems = new ArrayList<>();
    private long trTimeStamp;

    /**
     * Only the id is set here; the numbers start at 0, the strings at null and the track id at -1.
     */
    public Training(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public int getTrStatus() {
        return trStatus;
    }

    public void setTrStatus(int trStatus) {
        this.trStatus = trStatus;
    }

    public int getWorkoutType() {
        return workoutType;
    }

    public void setWorkoutType(int workoutType) {
        this.workoutType = workoutType;
    }

    public int getCondType() {
        return condType;
    }

    public void setCondType(int condType) {
        this.condType = condType;
    }

    public int getTimeDiff() {
        return timeDiff;
    }

    /**
     * The device's offset from UTC in minutes when the workout was recorded.
     */
    public void setTimeDiff(int timeDiff) {
        // For example, a device at UTC+8 stores 480 and one at UTC-5 stores -300.
        this.timeDiff = timeDiff;
    }

    public int getCadence() {
        return cadence;
    }

    public void setCadence(int cadence) {
        this.cadence = cadence;
    }

    public long getDateTime() {
        return dateTime;
    }

    /**
     * Start, ms since the epoch.
     */
    public void setDateTime(long dateTime) {
        this.dateTime = dateTime;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * In km.
     */
    public void setDistance(double distance) {
        // Track rows keep distance in metres, so a 5230 m track gives 5.23 here.
        this.distance = distance;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Duration in seconds.
     */
    public void setInterval(long interval) {
        // Track rows keep times in ms, so a track with 1,800,000 ms total time gives 1800 here.
        this.interval = interval;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getWeather() {
        return weather;
    }

    public void setWeather(int weather) {
        this.weather = weather;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public int getViewLevel() {
        return viewLevel;
    }

    public void setViewLevel(int viewLevel) {
        this.viewLevel = viewLevel;
    }

    public long getShoesId() {
        return shoesId;
    }

    public void setShoesId(long shoesId) {
        this.shoesId = shoesId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ArrayList<PhotoItem> getPhotoItems() {
        // Returns the list itself, so adding to it changes this Training.
        return photoItems;
    }

    public void setPhotoItems(ArrayList<PhotoItem> photoItems) {
        // Keeps the given list by reference, without copying it.
        this.photoItems = photoItems;
    }

    public long getTrTimeStamp() {
        return trTimeStamp;
    }

    public void setTrTimeStamp(long trTimeStamp) {
        this.trTimeStamp = trTimeStamp;
    }
}
