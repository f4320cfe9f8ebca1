package com.miviria.ionsport.services.utils;

import com.miviria.ionsport.services.TrackRecordingService;

/**
 * A task the recording service starts with a track, runs at each of its periods and shuts down at
 * the end.
 */
public interface PeriodicTask {
    void start();

    void run(TrackRecordingService service);

    void shutdown();
}
