package com.miviria.ionsport.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A service that runs enqueued work one intent at a time off the main thread, as a
 * JobIntentService does: enqueueWork starts it, onHandleWork runs on a worker thread, and the
 * service stops itself when its work is done. Work left when it is destroyed is stopped
 * (isStopped, onStopCurrentWork).
 */
public abstract class MyJobIntentService extends Service {
    private static final String TAG = "MyJobIntentService";

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mPending = 0;
    private volatile boolean mStopped = false;

    public static void enqueueWork(Context context, Class<?> cls, int jobId, Intent work) {
        context.startService(new Intent(work).setClass(context, cls));
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        super.onStart(intent, startId);
        mPending++;
        mWorker.execute(new Runnable() {
            @Override
            public void run() {
                if (!mStopped)
                    onHandleWork(intent);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mPending--;
                        stopSelf(startId);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mPending > 0) {
            mStopped = true;
            onStopCurrentWork();
        }
        mWorker.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isStopped() {
        return mStopped;
    }

    /**
     * Called when the service is destroyed with work left; the answer says whether that work
     * should run again, which this service leaves to whoever enqueues it.
     */
    public boolean onStopCurrentWork() {
        return true;
    }

    protected abstract void onHandleWork(Intent intent);
}
