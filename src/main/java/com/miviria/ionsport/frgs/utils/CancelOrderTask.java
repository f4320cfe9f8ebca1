package com.miviria.ionsport.frgs.utils;

import android.content.Context;

/**
 * Asks the server to cancel an order for a reason; the callback gets whether it did.
 */
public class CancelOrderTask extends MwRequestTask {
    private static final String TAG = "CancelOrderTask";

    public interface TaskCallback {
        void onFinish(boolean result);
    }

    private TaskCallback mCallback;

    public CancelOrderTask(Context context, long orderId, String reason) {
        super(context, "cancel_mall_order.php");
        addParam("order_id", String.valueOf(orderId));
        addParam("reason", reason);
    }

    public void setTaskCallback(TaskCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onPostExecute(String data) {
        if (mCallback != null)
            mCallback.onFinish(data != null);
    }
}
