package com.miviria.ionsport.services;

import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;

/**
 * Starts the sensor service: the workout screens send it an explicit broadcast, and it enqueues
 * HeartbeatService's work, which completes the wakeful intent.
 */
public class WakefulBroadcastReceiverHr extends WakefulBroadcastReceiver {
    private static final String TAG = "WakefulBroadcastReceiverHr";

    @Override
    public void onReceive(Context context, Intent intent) {
        HeartbeatService.enqueueWork(context, intent);
    }
}
