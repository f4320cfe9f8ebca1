/*
 * Loads a list of MyCoupon items through GetMyCouponTask and shows them in a vertical
 * RecyclerView, with a label that appears when the list comes back empty. onAttach keeps the
 * Activity as the context. onViewCreated looks up the views and then runs initViews, which checks
 * the network, wires the adapter and starts the task. The task's callback hands a successful
 * result to refreshList. While resumed, the fragment is registered with the hosting
 * MWMainActivity.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterCoupon;
import com.miviria.ionsport.datas.MyCoupon;
import com.miviria.ionsport.frgs.utils.GetMyCouponTask;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.utils.internets.GdInternet;

import java.util.ArrayList;

public class MyCouponsFragment extends MWFragment {
    private static final String TAG = "MyCouponsFragment";

    public static MyCouponsFragment newInstance() {
        MyCouponsFragment fragment = new MyCouponsFragment();
        return fragment;
    }

    private Context mContext;
    private AdapterCoupon adapterCoupon;
    private TextView textViewEmpty;
    private RecyclerView recyclerList;

    @Override
    public void onResume() {
        super.onResume();
        // The host must be MWMainActivity, or this cast throws; registration lasts only until
        // onPause removes it again.
        MWMainActivity mainActivity = (MWMainActivity) getActivity();
        mainActivity.addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MWMainActivity mainActivity = (MWMainActivity) getActivity();
        mainActivity.removeFrag(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_coupons, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);

        initViews();

    }

    private void findViews(View view) {
        textViewEmpty = (TextView) view.findViewById(R.id.fragMyCoupons_empty);
        recyclerList = (RecyclerView) view.findViewById(R.id.fragMyCoupons_list);

    }

    private void initViews() {
        // With no network a toast is shown and setup stops before the adapter exists, so no task
        // runs and the list stays without an adapter.
        Boolean isNetworkAvailable = GdInternet.isConnect(mContext);

        if (!isNetworkAvailable) {
            Toast.makeText(mContext, mContext.getString(R.string.no_network), Toast.LENGTH_SHORT).show();
            return;
        }

        adapterCoupon = new AdapterCoupon(mContext, new ArrayList<MyCoupon>());

        recyclerList.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mContext, RecyclerView.VERTICAL, false);
        recyclerList.setLayoutManager(layoutManager);
        recyclerList.setAdapter(adapterCoupon);

        getMyCoupons();
    }

    private void getMyCoupons() {
        final GetMyCouponTask task = new GetMyCouponTask(mContext);
        task.setTaskCallback(new GetMyCouponTask.TaskCallback() {
            @Override
            public void onFinish(boolean isOk, ArrayList<MyCoupon> coupons) {
                // A failed fetch is dropped without a message, so the list keeps its initial empty
                // adapter and the empty label stays hidden.
                if (isOk) {
                    refreshList(coupons);
                }
            }
        });
        task.execute();
    }

    private void refreshList(ArrayList<MyCoupon> coupons) {
        adapterCoupon.add(coupons, true);

        // The empty label is shown only for a non-null list of size zero; a null list leaves it
        // hidden, and nothing here hides it again once it is shown.
        if (coupons != null && coupons.size() == 0) {
            textViewEmpty.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int msgId() {
        return 598056;
    }

    /**
     * Messages dispatched to this fragment are ignored.
     */
    @Override
    public void msgDispatch(Message msg) {

    }
}
