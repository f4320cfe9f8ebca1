package com.miviria.ionsport.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Records the workout's track; its periodic tasks hand it the heart rate.
 */
public class TrackRecordingService extends Service {
    private static final String TAG = "TrackRecordingService";

    private int mHr = 0;

    void setHr(int hr) {
        mHr = hr;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
