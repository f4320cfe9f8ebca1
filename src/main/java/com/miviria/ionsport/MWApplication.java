/*
 * Keeps process-wide state for the app: two lazily built loggers whose file paths come from the
 * log subfolder saved in preferences, a reader that returns the debug log as text, one shared set
 * of overlay window parameters, and static on/off flags. Other code sets and polls these flags to
 * track whether an activity is visible, whether a workout screen is active, and whether recording
 * is paused or stopped. Every static flag starts false and lasts until the process ends.
 */
package com.miviria.ionsport;

import android.graphics.PixelFormat;
import android.os.Build;
import android.util.Log;
import android.view.WindowManager;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.miviria.ionsport.utils.M1Logger;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MWApplication extends MultiDexApplication {
    private static final String TAG = "MWApplication";
    private M1Logger logger = null;
    private M1Logger debugLogger = null;

    /**
     * Built on the first call and cached from then on. When no log subfolder is saved, the path
     * handed to M1Logger is null. A later change to the saved subfolder does not affect the cached
     * logger.
     */
    public M1Logger getLogger() {
        if (logger == null) {
            MwPref pref = new MwPref(this);
            String path = null;
            if(pref.getLogSubFolder()!=null) {
                path = pref.getLogSubFolder() + File.separator + "m1log_service.log";
            }
            logger = new M1Logger(MWApplication.class,path);
        }
        return logger;
    }

    /**
     * Follows the same lazy, cached pattern as getLogger but uses the debug file name, which is
     * the file getDebugContent reads.
     */
    public M1Logger getDebugLogger() {
        Log.e(TAG, "getDebugLogger");
        if (debugLogger == null) {
            MwPref pref = new MwPref(this);
            String path = null;
            if(pref.getLogSubFolder()!=null) {
                path = pref.getLogSubFolder() + File.separator + "mw_debug.log";
            }
            Log.e(TAG, "path>> " + path);
            debugLogger = new M1Logger(MWApplication.class,path);
        }

        return debugLogger;
    }

    /**
     * Reads the file line by line and adds '\n' after each line, so any text read ends in a
     * newline. A missing file or a directory gives the text "file not exists". A read error prints
     * the stack trace and returns the lines read before the error.
     */
    public String getDebugContent(){
        String content = "";
        MwPref pref = new MwPref(this);

        File file = new File(pref.getLogSubFolder(), "mw_debug.log");
        if (file.isFile()) {
            StringBuilder text = new StringBuilder();
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                br.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            content = text.toString();
        }else{
            content = "file not exists";
        }
        return content;
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate() {
        super.onCreate();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        MultiDex.install(this);
    }

    /**
     * Control the floating view.
     */
    private WindowManager.LayoutParams wmParams = null;

    /**
     * Created on the first call, and the same object is returned afterwards, so a change one
     * caller makes is seen by all callers. Android O and later get TYPE_APPLICATION_OVERLAY, older
     * versions TYPE_PHONE. The flags keep the window from taking focus or touches and lay it out
     * against the whole screen.
     */
    public WindowManager.LayoutParams getMywmParams() {
        if(null==wmParams){
            int overlaytype;

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                overlaytype = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            }else{
                overlaytype = WindowManager.LayoutParams.TYPE_PHONE;
            }

            wmParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    overlaytype,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT
            );
        }

        return wmParams;
    }
	
	/**
     * check if app is in foreground or background
     */
    private static boolean activityVisible;

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    private static boolean inSport = false;

    public static boolean isInSport() {
        return inSport;
    }

    public static void sportResumed() {
        inSport = true;
    }

    public static void sportPaused() {
        inSport = false;
    }

    /**
     * Control the workout status.
     */
    private static boolean pauseRecord;
    /**
     * pauseRecord and stopRecord are independent, so both can be true at once until each is reset
     * by its own setter.
     */
    public static boolean isPauseRecord() { return pauseRecord; }
    public static void setPauseRecord(){
        pauseRecord = true;
    }
    public static void setResumeRecord(){
        pauseRecord = false;
    }

    private static boolean stopRecord;
    public static boolean isStopRecord() { return stopRecord; }
    public static void setStopRecord(){
        stopRecord = true;
    }
    public static void setStartRecord(){
        stopRecord = false;
    }
}
