package com.miviria.ionsport.frgs.utils;

import android.content.Context;

/**
 * One request to an api of the server with the given name and value pairs; when it succeeds the
 * callback gets the server's JSON on the main thread.
 */
public class MwApiTask extends MwRequestTask {
    private static final String TAG = "MwApiTask";

    public interface TaskCallback {
        void onFinish(String data);
    }

    private TaskCallback mCallback;

    public MwApiTask(Context context, String api, String... namesAndValues) {
        super(context, api);
        for (int i = 0; i + 1 < namesAndValues.length; i += 2)
            addParam(namesAndValues[i], namesAndValues[i + 1]);
    }

    public void setTaskCallback(TaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(String data) {
        if (mCallback != null && data != null)
            mCallback.onFinish(data);
    }
}
