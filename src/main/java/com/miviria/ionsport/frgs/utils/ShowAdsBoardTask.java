/*
 * Requests the ad board for a key from get_ads_board.php and reports to the callback whether a
 * usable board came back.
 */
package com.miviria.ionsport.frgs.utils;

import android.content.Context;

import com.miviria.ionsport.datas.AdsBoard;

/**
 * Fetches the ad board of a place in the app; the callback tells whether there is one.
 */
public class ShowAdsBoardTask extends MwRequestTask {
    private static final String TAG = "ShowAdsBoardTask";

    public interface TaskCallback {
        void onFinish(boolean result, AdsBoard adsBoard);
    }

    private TaskCallback mCallback;

    public ShowAdsBoardTask(Context context, String key) {
        super(context, "get_ads_board.php");
        addParam("key", key);
    }

    public void setTaskCallback(TaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(String data) {
        AdsBoard board = data != null ? AdsBoard.newInstance(data) : null;
        // The result is true only when a board was parsed and has a URL; a parsed board without
        // one is still passed, along with false.
        if (mCallback != null)
            mCallback.onFinish(board != null && board.getUrl() != null, board);
    }
}
