package com.miviria.ionsport.frgs.utils;

import android.content.Context;

/**
 * Fetches the challenges, or with a challenge id that challenge's participants; the callback runs
 * on the main thread and gets the server's JSON, null when the request fails.
 */
public class GetChallengesTask extends MwRequestTask {
    private static final String TAG = "GetChallengesTask";

    public interface TaskCallback {
        void onFinish(String data);
    }

    private TaskCallback mCallback;

    public GetChallengesTask(Context context, long challengeId) {
        super(context, challengeId > 0 ? "get_challenge_users.php" : "get_challenges.php");
        if (challengeId > 0)
            addParam("challenge_id", String.valueOf(challengeId));
    }

    public void setTaskCallback(TaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(String data) {
        if (mCallback != null)
            mCallback.onFinish(data);
    }
}
