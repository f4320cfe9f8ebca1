package com.miviria.ionsport.frgs.utils;

import android.content.Context;

import com.miviria.ionsport.datas.Friend;

import java.util.ArrayList;

/**
 * Asks for the page of people matching keyword that starts at offset; the callback runs on the
 * main thread and gets null when the request fails.
 */
public class SearchFriendSimpleTask extends MwRequestTask {
    private static final String TAG = "SearchFriendSimpleTask";

    public interface TaskCallback {
        void onFinish(ArrayList<Friend> friends);
    }

    private TaskCallback mCallback;

    public SearchFriendSimpleTask(Context context, String keyword, int offset) {
        super(context, "search_friend.php");
        addParam("keyword", keyword);
        addParam("offset", String.valueOf(offset));
    }

    public void setupTaskCallback(TaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(String data) {
        if (mCallback != null)
            mCallback.onFinish(Friend.getInstances(data));
    }
}
