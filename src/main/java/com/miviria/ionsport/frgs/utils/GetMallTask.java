package com.miviria.ionsport.frgs.utils;

import android.content.Context;

/**
 * Fetches from one of the mall's apis with the given name and value pairs; the callback runs on
 * the main thread and gets the server's JSON, null when the request fails.
 */
public class GetMallTask extends MwRequestTask {
    private static final String TAG = "GetMallTask";

    public interface TaskCallback {
        void onFinish(String data);
    }

    private TaskCallback mCallback;

    public GetMallTask(Context context, String api, String... namesAndValues) {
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
