/*
 * Sends a record's timestamp and a state code to the server in the background. Both parameters are
 * fixed when the task is built. Calling execute runs MwBase.request off the main thread with the
 * given preferences, and no result handling is defined here.
 */
package com.miviria.ionsport.frgs.utils;

import android.os.AsyncTask;

import com.miviria.ionsport.connects.mwapiv1.MwBase;
import com.miviria.ionsport.utils.prefs.MwPref;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the server the state of a record, known by its timestamp; 20 is a stopped workout.
 */
public class ChangeStateRecLog extends AsyncTask<Void, Void, String> {
    private static final String TAG = "ChangeStateRecLog";

    private final MwPref mPref;
    private final List<NameValuePair> mParams = new ArrayList<>();

    public ChangeStateRecLog(MwPref pref, long ckTimeStamp, int state) {
        mPref = pref;
        mParams.add(new BasicNameValuePair("ck_time_stamp", String.valueOf(ckTimeStamp)));
        mParams.add(new BasicNameValuePair("state", String.valueOf(state)));
    }

    @Override
    protected String doInBackground(Void... voids) {
        return MwBase.request(mPref, "change_state_rec_log.php", mParams);
    }
}
