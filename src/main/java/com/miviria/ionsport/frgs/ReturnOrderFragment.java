/*
 * Shows the order number as the title, sends the typed reason with the order id to the server's
 * return endpoint, and, when the server answers, broadcasts a refresh of the order list in this
 * process and pops itself off the back stack. The order id is set by newInstance and read by both
 * the title and the request.
 */
package com.miviria.ionsport.frgs;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.miviria.ionsport.R;
import com.miviria.ionsport.frgs.utils.MwApiTask;
import com.miviria.ionsport.frgs.utils.MWFragment;

/**
 * Asks why an order is returned and sends the return; the orders then reload.
 */
public class ReturnOrderFragment extends MWFragment {
    private static final String TAG = "ReturnOrderFragment";

    /**
     * Held in a plain field set by newInstance, not in the fragment's arguments.
     */
    private long mOrderId;

    public static ReturnOrderFragment newInstance(Long orderId) {
        ReturnOrderFragment fragment = new ReturnOrderFragment();
        fragment.mOrderId = orderId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_return_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((TextView) view.findViewById(R.id.returnOrder_title)).setText(getString(R.string.order_number, mOrderId));
        final EditText reason = view.findViewById(R.id.returnOrder_reason);
        view.findViewById(R.id.returnOrder_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason is read when the button is clicked, so the request carries whatever
                // the field holds at that moment. After the endpoint, the parameters go in as name
                // and value strings in order.
                MwApiTask task = new MwApiTask(getActivity(), "return_mall_order.php",
                        "order_id", String.valueOf(mOrderId), "reason", reason.getText().toString());
                task.setTaskCallback(new MwApiTask.TaskCallback() {
                    @Override
                    public void onFinish(String data) {
                        // Sent through LocalBroadcastManager, so only receivers registered with
                        // that manager in this process for ACTION_REFRESH_ORDER_LIST get it. It is
                        // sent before the pop.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("ACTION_REFRESH_ORDER_LIST"));
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
                task.execute();
            }
        });
    }
}
