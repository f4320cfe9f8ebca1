/*
 * Holds one track's row from the tracks table together with the fixes loaded for it.
 * MyTracksProviderUtilsImpl fills and reads it through the getters and setters, which do no
 * checking or conversion.
 */
package com.miviria.ionsport.contents;

import android.location.Location;

import java.util.ArrayList;

/**
 * A recorded track: its statistics (metres, m/s, ms) and, once loaded, its fixes.
 */
public class Track {
    /**
     * Stays -1 until insertTrack stores the row id or getTrack sets it. updateTrack and
     * getTrackPoints select rows by this value.
     */
    private long id = -1;
    /**
     * Start and stop are instants, and totalTime and movingTime are durations, all kept in INTEGER
     * columns.
     */
    private long startTime;
    private long stopTime;
    private long totalTime;
    private long movingTime;
    /**
     * Distance and speeds are doubles here and are stored in FLOAT columns. SQLite keeps those as
     * 8-byte REAL, so no precision is lost on the round trip.
     */
    private double totalDistance;
    private double avgSpeed;
    private double avgMovingSpeed;
    private double maxSpeed;
    private double minElevation;
    private double maxElevation;
    private double elevationGain;
    private double minGrade;
    private double maxGrade;
    private long ckTimeStamp;
    /**
     * Beacon coordinates are ints and change only through setBeacon1 and setBeacon2, each of which
     * sets a latitude and longitude together.
     */
    private int beacon1Lat, beacon1Lon, beacon2Lat, beacon2Lon;
    /**
     * Final and handed out directly by getLocations, so getTrackPoints appends straight into this
     * list. It starts empty.
     */
    private final ArrayList<Location> locations = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStopTime() {
        return stopTime;
    }

    public void setStopTime(long stopTime) {
        this.stopTime = stopTime;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(long totalTime) {
        this.totalTime = totalTime;
    }

    public long getMovingTime() {
        return movingTime;
    }

    public void setMovingTime(long movingTime) {
        this.movingTime = movingTime;
    }

    public double getTotalDistance() {
        return totalDistance;
    }

    public void setTotalDistance(double totalDistance) {
        this.totalDistance = totalDistance;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public void setAvgSpeed(double avgSpeed) {
        this.avgSpeed = avgSpeed;
    }

    public double getAvgMovingSpeed() {
        return avgMovingSpeed;
    }

    public void setAvgMovingSpeed(double avgMovingSpeed) {
        this.avgMovingSpeed = avgMovingSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getMinElevation() {
        return minElevation;
    }

    public void setMinElevation(double minElevation) {
        this.minElevation = minElevation;
    }

    public double getMaxElevation() {
        return maxElevation;
    }

    public void setMaxElevation(double maxElevation) {
        this.maxElevation = maxElevation;
    }

    public double getElevationGain() {
        return elevationGain;
    }

    public void setElevationGain(double elevationGain) {
        this.elevationGain = elevationGain;
    }

    public double getMinGrade() {
        return minGrade;
    }

    public void setMinGrade(double minGrade) {
        this.minGrade = minGrade;
    }

    public double getMaxGrade() {
        return maxGrade;
    }

    public void setMaxGrade(double maxGrade) {
        this.maxGrade = maxGrade;
    }

    public long getCkTimeStamp() {
        return ckTimeStamp;
    }

    public void setCkTimeStamp(long ckTimeStamp) {
        this.ckTimeStamp = ckTimeStamp;
    }

    public void setBeacon1(int lat, int lon) {
        beacon1Lat = lat;
        beacon1Lon = lon;
    }

    public void setBeacon2(int lat, int lon) {
        beacon2Lat = lat;
        beacon2Lon = lon;
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller show up in this track.
     */
    public ArrayList<Location> getLocations() {
        return locations;
    }
}
