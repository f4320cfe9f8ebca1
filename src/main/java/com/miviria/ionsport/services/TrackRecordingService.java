/*
 * Runs the recording as a started service, with a binder for the workout screen. startNewTrack
 * inserts a Track row, registers GPS updates and starts the periodic tasks. Each fix then passes
 * onLocation, which filters it, applies the pause rules, stores the point with the current heart
 * rate and adds its step to the statistics. updateStatistics then writes the track row again.
 * endTrack stops updates and tasks and writes the final row.
 */
package com.miviria.ionsport.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.miviria.ionsport.contents.MyTracksProviderUtils;
import com.miviria.ionsport.contents.Track;
import com.miviria.ionsport.services.stats.ExtremityMonitor;
import com.miviria.ionsport.services.utils.AdaptiveLocationListenerPolicy;
import com.miviria.ionsport.services.utils.LocationListenerPolicy;
import com.miviria.ionsport.services.utils.PeriodicTask;
import com.miviria.ionsport.utils.consts.Consts;

import java.util.ArrayList;

/**
 * Records the workout's track: started with ACTION_START_NEW_TRACK it stores each GPS fix as a
 * track point and keeps the track's statistics in the tracks table (distance, total and moving
 * time, speeds, elevation and grade extremes, elevation gain). Paused time is left out, and fixes
 * while paused are not counted. Its periodic tasks (the sensor service when it runs) are run every
 * PERIOD while recording; the sensor service hands back the heart rate stored with each fix.
 */
public class TrackRecordingService extends Service {
    private static final String TAG = "TrackRecordingService";
    public static final String ACTION_START_NEW_TRACK = "com.miviria.ionsport.START_NEW_TRACK";
    /**
     * Milliseconds between runs of the periodic tasks; the first run comes one PERIOD after the
     * track starts.
     */
    static final long PERIOD = 5000;
    /**
     * Slower than this (m/s) is standing still.
     */
    static final float MOVING_SPEED = 0.5f;
    /**
     * Standing still this long (ms) after the last moving fix pauses the recording.
     */
    static final long AUTO_PAUSE_DELAY = 10000;
    /**
     * Fixes less accurate than this (m) are not recorded.
     */
    static final float MAX_ACCURACY = 200;
    /**
     * Grades are taken over at least this distance (m).
     */
    static final double MIN_GRADE_DISTANCE = 5;

    private MyTracksProviderUtils providerUtils;
    private LocationManager locationManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LocationListenerPolicy policy = new AdaptiveLocationListenerPolicy(1000, 5000, 0);
    /**
     * The interval last registered with the LocationManager; requestLocationUpdates returns early
     * while the policy asks for the same one.
     */
    private long requestedInterval = -1;

    private Track track = null;
    /**
     * The previous counted fix, from which each step's distance, time and climb are taken; when it
     * is null the next fix starts a new segment and no step is counted.
     */
    private Location lastLocation = null;
    private final ExtremityMonitor elevation = new ExtremityMonitor();
    private final ExtremityMonitor grade = new ExtremityMonitor();
    private boolean paused = false;
    private boolean autoPaused = false;
    private long pauseStartTime = 0;
    private long pauseTotalTime = 0;
    /**
     * The fix time of the latest moving fix; it is 0 before the first one, which keeps autoPause
     * from firing before any movement.
     */
    private long lastMovingTime = 0;
    /**
     * Set by setHr and stored with every point until the next setHr replaces it.
     */
    private int mHr = 0;
    private final ArrayList<PeriodicTask> tasks = new ArrayList<>();

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private final Runnable runTasks = new Runnable() {
        @Override
        public void run() {
            for (PeriodicTask task : tasks) {
                task.run(TrackRecordingService.this);
            }
            // Re-posting itself keeps the tasks running every PERIOD until endTrack removes the
            // callback.
            handler.postDelayed(this, PERIOD);
        }
    };

    private final ITrackRecordingService.Stub binder = new ITrackRecordingService.Stub() {
        @Override
        public boolean isRecording() {
            return track != null;
        }

        @Override
        public long getRecordingTrackId() {
            return track != null ? track.getId() : -1;
        }

        @Override
        public boolean isPause() {
            return paused;
        }

        @Override
        public void pauseOn() {
            pause(false);
        }

        @Override
        public void pauseOff() {
            resume();
        }

        @Override
        public long getPauseStartTime() {
            return pauseStartTime;
        }

        @Override
        public long getPauseTotalTime() {
            return pauseTotal();
        }

        @Override
        public void endCurrentTrack() {
            endTrack();
        }

        @Override
        public void autoPause() {
            // lastMovingTime is a fix time compared with the wall clock: a last moving fix at t
            // and a call at t + 12000 gives 12000 > 10000, so it pauses.
            if (track != null && !paused && lastMovingTime > 0
                    && System.currentTimeMillis() - lastMovingTime > AUTO_PAUSE_DELAY)
                pause(true);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        providerUtils = MyTracksProviderUtils.Factory.get(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A start while recording is ignored, and a sticky restart with a null intent starts
        // nothing.
        if (intent != null && ACTION_START_NEW_TRACK.equals(intent.getAction()) && track == null)
            startNewTrack();
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        endTrack();
        super.onDestroy();
    }

    private long pauseTotal() {
        // Adds the open pause: 30000 ms of earlier pauses plus a pause started 4000 ms ago gives
        // 34000.
        return pauseTotalTime + (paused ? System.currentTimeMillis() - pauseStartTime : 0);
    }

    void setHr(int hr) {
        mHr = hr;
    }

    private void startNewTrack() {
        long now = System.currentTimeMillis();
        track = new Track();
        track.setStartTime(now);
        track.setCkTimeStamp(now / 1000);
        elevation.reset();
        grade.reset();
        // The track row is inserted before anything reads its id.
        providerUtils.insertTrack(track);
        Log.e(TAG, "startNewTrack>> " + track.getId());
        requestLocationUpdates();
        // The sensor service is added only when it exists at start; every task is started before
        // its first run.
        if (Consts.heartbeatService != null)
            tasks.add(Consts.heartbeatService);
        for (PeriodicTask task : tasks) {
            task.start();
        }
        handler.postDelayed(runTasks, PERIOD);
    }

    private void requestLocationUpdates() {
        long interval = policy.getDesiredPollingInterval();
        if (interval == requestedInterval)
            return;
        requestedInterval = interval;
        try {
            // Removing first keeps the listener registered once, with the new interval.
            locationManager.removeUpdates(locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, policy.getMinDistance(),
                    locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // A missing permission or a missing GPS provider leaves the track without fixes; the
            // error is only logged.
            Log.e(TAG, "no location updates>> " + e);
        }
    }

    private void pause(boolean auto) {
        if (paused)
            return;
        paused = true;
        autoPaused = auto;
        pauseStartTime = System.currentTimeMillis();
    }

    private void resume() {
        if (!paused)
            return;
        // Paused at 100000 and resumed at 160000 adds 60000 ms to the paused total.
        pauseTotalTime += System.currentTimeMillis() - pauseStartTime;
        pauseStartTime = 0;
        paused = false;
        // what happened while paused by hand is not counted; an auto-resume keeps the last point,
        // so the step from where the user stood counts
        if (!autoPaused)
            lastLocation = null;
        autoPaused = false;
    }

    private void onLocation(Location location) {
        // Inaccurate fixes are neither stored nor counted.
        if (track == null || location.getAccuracy() > MAX_ACCURACY)
            return;
        boolean moving = location.getSpeed() >= MOVING_SPEED;
        // the time stood while auto-paused is no moving time
        boolean resumed = paused;
        if (paused) {
            // A manual pause drops every fix; an auto pause drops standing fixes and ends on the
            // first moving one, which is then recorded.
            if (!(autoPaused && moving))
                return;
            resume();
        }
        providerUtils.insertTrackPoint(location, track.getId(), mHr, 0, false);
        long now = System.currentTimeMillis();
        if (moving)
            lastMovingTime = location.getTime();
        if (lastLocation != null) {
            double distance = lastLocation.distanceTo(location);
            long timeDiff = location.getTime() - lastLocation.getTime();
            track.setTotalDistance(track.getTotalDistance() + distance);
            // timeDiff > 0 skips steps whose fix time did not advance; the step right after an
            // auto-resume adds distance but no moving time.
            if (moving && timeDiff > 0 && !resumed)
                track.setMovingTime(track.getMovingTime() + timeDiff);
            if (location.hasAltitude() && lastLocation.hasAltitude()) {
                double climb = location.getAltitude() - lastLocation.getAltitude();
                if (climb > 0)
                    track.setElevationGain(track.getElevationGain() + climb);
                // Grade is climb over distance, so 2 m over 40 m gives 0.05; steps under 5 m are
                // left out, so 1 m over 2 m (0.5) never becomes an extreme.
                if (distance >= MIN_GRADE_DISTANCE)
                    grade.update(climb / distance);
            }
        }
        if (location.hasAltitude())
            elevation.update(location.getAltitude());
        // Max speed comes from the speeds the fixes report, not from the distances between them.
        track.setMaxSpeed(Math.max(track.getMaxSpeed(), location.getSpeed()));
        lastLocation = location;
        // Idle time is 0 for a moving fix and grows while standing; the policy may then want
        // another interval, which the next line registers.
        policy.updateIdleTime(location.getTime() - lastMovingTime);
        requestLocationUpdates();
        updateStatistics(now);
    }

    private void updateStatistics(long now) {
        track.setStopTime(now);
        // A track started 600000 ms ago with 60000 ms paused gives 540000 ms.
        track.setTotalTime(now - track.getStartTime() - pauseTotal());
        double seconds = track.getTotalTime() / 1000.0;
        // Metres over seconds: 1620 m in 540 s gives 3 m/s, and zero time gives 0 rather than a
        // division by zero.
        track.setAvgSpeed(seconds > 0 ? track.getTotalDistance() / seconds : 0);
        double movingSeconds = track.getMovingTime() / 1000.0;
        track.setAvgMovingSpeed(movingSeconds > 0 ? track.getTotalDistance() / movingSeconds : 0);
        if (elevation.getMin() <= elevation.getMax()) {
            track.setMinElevation(elevation.getMin());
            track.setMaxElevation(elevation.getMax());
        }
        if (grade.getMin() <= grade.getMax()) {
            track.setMinGrade(grade.getMin());
            track.setMaxGrade(grade.getMax());
        }
        providerUtils.updateTrack(track);
    }

    private void endTrack() {
        if (track == null)
            return;
        // Resuming first folds an open pause into pauseTotalTime before the final totals.
        resume();
        locationManager.removeUpdates(locationListener);
        handler.removeCallbacks(runTasks);
        for (PeriodicTask task : tasks) {
            task.shutdown();
        }
        // An empty list lets the next track add the sensor service only once.
        tasks.clear();
        // distance counted without fixes (indoors) is kept as the workout screen stored it
        Track stored = providerUtils.getTrack(track.getId());
        // The larger distance wins: 3000 m stored against 1200 m from fixes keeps 3000.
        if (stored != null && stored.getTotalDistance() > track.getTotalDistance())
            track.setTotalDistance(stored.getTotalDistance());
        updateStatistics(System.currentTimeMillis());
        Log.e(TAG, "endTrack>> " + track.getId());
        // With track null, fixes are ignored and isRecording returns false; lastLocation is
        // cleared so the next track does not step from this one.
        track = null;
        lastLocation = null;
    }
}
