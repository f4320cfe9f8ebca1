package com.miviria.ionsport.frgs.utils;

import android.content.Context;

import com.miviria.ionsport.datas.RaceItemNew;

import java.util.ArrayList;

/**
 * Fetches a user's races, the signed-in user's when userId is null; the callback runs on the main
 * thread and gets null when the request fails.
 */
public class GetUserRacesTask extends MwRequestTask {
    private static final String TAG = "GetUserRacesTask";

    public interface TaskCallback {
        void refreshRaces(ArrayList<RaceItemNew> datas);
    }

    private TaskCallback mCallback;

    public GetUserRacesTask(Context context, String userId) {
        super(context, "get_user_races.php");
        if (userId != null)
            addParam("user_id", userId);
    }

    public void setTaskCallback(TaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(String data) {
        if (mCallback != null)
            mCallback.refreshRaces(RaceItemNew.getInstances(data));
    }
}
