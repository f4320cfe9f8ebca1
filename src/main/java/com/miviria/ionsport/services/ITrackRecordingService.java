package com.miviria.ionsport.services;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

/**
 * What the workout screen asks of TrackRecordingService over its binder. Binding is local only, so
 * Stub.asInterface hands back the service's own binder.
 */
public interface ITrackRecordingService {
    boolean isRecording() throws RemoteException;

    long getRecordingTrackId() throws RemoteException;

    boolean isPause() throws RemoteException;

    void pauseOn() throws RemoteException;

    void pauseOff() throws RemoteException;

    /**
     * When the current pause started, ms since the epoch; 0 when not paused.
     */
    long getPauseStartTime() throws RemoteException;

    /**
     * Time paused so far in ms, the current pause included.
     */
    long getPauseTotalTime() throws RemoteException;

    void endCurrentTrack() throws RemoteException;

    /**
     * Pauses when no moving fix came for a while; a moving fix resumes.
     */
    void autoPause() throws RemoteException;

    abstract class Stub extends Binder implements ITrackRecordingService {
        public static ITrackRecordingService asInterface(IBinder binder) {
            return binder instanceof ITrackRecordingService ? (ITrackRecordingService) binder : null;
        }
    }
}
