/*
 * Lists the user's orders from get_mall_orders.php and reloads them whenever an in-app
 * ACTION_REFRESH_ORDER_LIST broadcast arrives. The receiver is registered when the view is created
 * and unregistered when the view is destroyed, so reloads only happen while the list exists. Each
 * load passes the raw reply to the adapter along with the flag true.
 */
package com.miviria.ionsport.frgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterMallOrder;
import com.miviria.ionsport.datas.MallOrder;
import com.miviria.ionsport.frgs.utils.MwApiTask;
import com.miviria.ionsport.frgs.utils.MWFragment;

import java.util.ArrayList;

/**
 * The user's orders from the server; reloaded on ACTION_REFRESH_ORDER_LIST.
 */
public class MallOrderFragment extends MWFragment {
    private static final String TAG = "MallOrderFragment";

    private AdapterMallOrder adapterMallOrder;
    /**
     * This is one final instance, so the object unregistered in onDestroyView is the same one
     * registered.
     */
    private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadOrders();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_mall_order, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView list = view.findViewById(R.id.mallOrderFrag_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapterMallOrder = new AdapterMallOrder(getActivity(), new ArrayList<MallOrder>());
        list.setAdapter(adapterMallOrder);
        // Registration comes after the adapter exists, so a broadcast arriving right away can
        // still fill the list.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver,
                new IntentFilter("ACTION_REFRESH_ORDER_LIST"));
        loadOrders();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Without this, later broadcasts would reach a fragment whose view and adapter are gone.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
    }

    private void loadOrders() {
        MwApiTask task = new MwApiTask(getActivity(), "get_mall_orders.php");
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                // The raw reply string is handed straight to MallOrder.getInstances, with no JSON
                // handling here.
                adapterMallOrder.add(MallOrder.getInstances(data), true);
            }
        });
        task.execute();
    }
}
