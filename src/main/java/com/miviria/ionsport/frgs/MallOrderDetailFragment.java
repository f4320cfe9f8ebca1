/*
 * Loads one order by id and fills the screen with its item lines, total and status, then builds
 * the editable shipping info. bind runs in the request callback, creates orderInfo and hands that
 * same object to both spinners, so their selections change it in place. The save button posts
 * orderInfo as JSON and does nothing until bind has created it. County and town choices come from
 * a bundled asset read on every bind.
 */
package com.miviria.ionsport.frgs;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.CvsType;
import com.miviria.ionsport.datas.MallOrder;
import com.miviria.ionsport.datas.MallOrderInfo;
import com.miviria.ionsport.datas.MallPurchaseItem;
import com.miviria.ionsport.datas.ShippingStore;
import com.miviria.ionsport.frgs.utils.MwApiTask;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.utils.consts.Consts;
import com.miviria.ionsport.views.SpinnerViewCountryTown;
import com.miviria.ionsport.views.SpinnerViewCvsType;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * An order's items, total and status, and its shipping information: county and town (from the
 * county_town.json the app ships) and the pickup store, saved to the server.
 */
public class MallOrderDetailFragment extends MWFragment {
    private static final String TAG = "MallOrderDetailFragment";

    /**
     * This is set only by newInstance and is sent with both the load and the save request.
     */
    private String mOrderId;
    private Context mContext;
    /**
     * It stays null until bind runs, and is shared by the area spinner's listener, the store
     * spinner and save.
     */
    private MallOrderInfo orderInfo;

    public static MallOrderDetailFragment newInstance(String orderId) {
        MallOrderDetailFragment fragment = new MallOrderDetailFragment();
        fragment.mOrderId = orderId;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_mall_order_detail, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();
        MwApiTask task = new MwApiTask(mContext, "get_mall_order.php", "order_id", mOrderId);
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                try {
                    bind(view, new JSONObject(data));
                } catch (JSONException | IOException e) {
                    Log.e(TAG, "order>> " + e);
                }
            }
        });
        task.execute();
        // The listener is wired before the reply arrives, and save's null check ignores taps made
        // that early.
        view.findViewById(R.id.mallOrderDetail_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void bind(View view, JSONObject ret) throws JSONException, IOException {
        // The order comes as a JSON string inside the reply, and a missing "order" throws before
        // anything is shown.
        MallOrder order = MallOrder.newInstance(ret.getString("order"));
        ((TextView) view.findViewById(R.id.mallOrderDetail_title)).setText(getString(R.string.order_number, order.getId()));
        StringBuilder items = new StringBuilder();
        for (MallPurchaseItem item : order.getPurchaseItems()) {
            // One formatted line is built per item. The trim below drops the final newline, so
            // three items give three lines with no blank line after them.
            items.append(getString(R.string.order_item_line, item.getName(), item.getSubTotal())).append('\n');
        }
        ((TextView) view.findViewById(R.id.mallOrderDetail_items)).setText(items.toString().trim());
        ((TextView) view.findViewById(R.id.mallOrderDetail_total)).setText(getString(R.string.order_total_amount, order.getPaymentTotal()));
        ((TextView) view.findViewById(R.id.mallOrderDetail_status)).setText(Consts.processOrderStatus(mContext, order.getStatus()));

        // A reply without shipping_info parses as an empty object, so editing starts from blank
        // shipping data.
        orderInfo = MallOrderInfo.newInstance(ret.optString("shipping_info", "{}"));
        ((TextView) view.findViewById(R.id.mallOrderDetail_store)).setText(orderInfo.getCvs_store_name());
        SpinnerViewCountryTown area = new SpinnerViewCountryTown(mContext, null, orderInfo, countyTowns());
        area.setSpinnerViewListener(new SpinnerViewCountryTown.SpinnerViewListener() {
            @Override
            public void onSelect(String county, String town) {
                // Only orderInfo changes here, and nothing reaches the server until save.
                orderInfo.setBilling_address_v2_1(county);
                orderInfo.setBilling_address_v2_2(town);
            }
        });
        ((FrameLayout) view.findViewById(R.id.mallOrderDetail_area)).addView(area);

        // cvs_types is required, and its absence throws after the area spinner has already been
        // added.
        SpinnerViewCvsType cvs = new SpinnerViewCvsType(mContext, null, orderInfo, CvsType.getInstances(ret.getString("cvs_types")));
        ((FrameLayout) view.findViewById(R.id.mallOrderDetail_cvs)).addView(cvs);
        // A missing history is passed as the text "null", and only a non-null store pre-fills the
        // store spinner.
        ShippingStore history = ShippingStore.newInstance(ret.optString("shipping_history", "null"));
        if (history != null)
            cvs.updateByShippingHistory(history);
    }

    /**
     * The counties and their towns, in the file's order.
     */
    private LinkedHashMap<String, ArrayList<String>> countyTowns() throws IOException {
        // The asset is read as UTF-8, and try-with-resources closes the reader even when parsing
        // throws.
        try (Reader in = new InputStreamReader(mContext.getAssets().open("county_town.json"), "UTF-8")) {
            // The TypeToken carries the full generic type Gson needs, and LinkedHashMap keeps the
            // counties in insertion order.
            return new Gson().fromJson(in, new TypeToken<LinkedHashMap<String, ArrayList<String>>>() {}.getType());
        }
    }

    private void save() {
        if (orderInfo == null)
            return;
        // The whole shipping info goes as one JSON string in "info", next to the order id.
        MwApiTask task = new MwApiTask(mContext, "update_mall_order_info.php", "order_id", mOrderId, "info", orderInfo.toJson());
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                // The toast appears whenever the request finishes, whatever the reply says.
                Toast.makeText(mContext, R.string.order_info_saved, Toast.LENGTH_SHORT).show();
            }
        });
        task.execute();
    }
}
