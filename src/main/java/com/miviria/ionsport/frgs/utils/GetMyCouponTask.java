/*
 * Requests the user's coupons from get_my_coupons.php with no parameters and hands the parsed list
 * to the callback.
 */
package com.miviria.ionsport.frgs.utils;

import android.content.Context;

import com.miviria.ionsport.datas.MyCoupon;

import java.util.ArrayList;

/**
 * Fetches the user's coupons; the callback runs on the main thread.
 */
public class GetMyCouponTask extends MwRequestTask {
    private static final String TAG = "GetMyCouponTask";

    public interface TaskCallback {
        void onFinish(boolean isOk, ArrayList<MyCoupon> coupons);
    }

    private TaskCallback mCallback;

    public GetMyCouponTask(Context context) {
        super(context, "get_my_coupons.php");
    }

    public void setTaskCallback(TaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(String data) {
        // isOk is false only when the request failed and data is null; the list is built by
        // MyCoupon.getInstances either way.
        if (mCallback != null)
            mCallback.onFinish(data != null, MyCoupon.getInstances(data));
    }
}
