/*
 * Shows saved BLE sensors with name, address and a type label, and each row carries a delete
 * control. Tapping delete opens a confirmation dialog through the main activity's fragment
 * manager. On confirm, the row's device is removed from the held list, all rows are redrawn, and
 * the registered listener gets the updated list through onUpdate. append and add grow or replace
 * that same list. onSelect is declared on the listener but is not called anywhere in this adapter.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.frgs.SimpleConfirmDialogFragment;

import java.util.ArrayList;

public class AdapterSensors extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<MWBleDevice> mList;

    private static final String TAG = AdapterSensors.class.getSimpleName();
    private LayoutInflater mInflater;

    /**
     * Callbacks for the hosting screen. onUpdate receives the adapter's own list object, so
     * changes made to it by the receiver show up here too.
     */
    public interface AdapterListener {
        public abstract void onSelect(MWBleDevice device);
        public abstract void onUpdate(ArrayList<MWBleDevice> list);
    }

    /**
     * Stays null until setupAdapterListener is called. Deletions still apply meanwhile, just
     * without a callback.
     */
    private AdapterListener adapterListener = null;

    public AdapterSensors(Context context, ArrayList<MWBleDevice> list) {
        mContext = context;
        mList = list;
        mInflater = LayoutInflater.from(mContext);
    }

    public void setupAdapterListener(AdapterListener listener) {
        adapterListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_sensor, parent, false);
        return new DeviceViewHolder(view);
    }

    /**
     * Null devices are ignored. The list must already exist, since only add creates one when it is
     * null.
     */
    public void append(MWBleDevice d) {
        if (d != null) {
            mList.add(d);
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int idx) {
        if (holder instanceof DeviceViewHolder) {
            MWBleDevice device = mList.get(idx);
            DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
            viewHolder.textViewName.setText(device.getName());
            viewHolder.textViewAddress.setText(device.getAddress());
            String type = "";
            // Only types 1, 2 and 3 get a label, with type 3 taken from a string resource. Any
            // other type leaves the type field empty.
            switch (device.getSensorType()) {
                case 1:
                    type = "心跳帶";
                    break;
                case 2:
                    type = "踏頻器";
                    break;
                case 3:
                    type = mContext.getString(R.string.item_smart_glasses);
                    break;
            }
            viewHolder.textViewType.setText(type);
            // The click listener captures the position at bind time. Each change in this adapter
            // calls notifyDataSetChanged, so rows are rebound with their current positions.
            viewHolder.layoutDel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    deleteSensor(idx);
                }
            });
        }
    }

    /**
     * The context must be the main activity for the fragment manager cast. The dialog text is the
     * localized delete word plus a question mark.
     */
    private void deleteSensor(final int pos) {
        final FragmentManager fragmentManager = ((MWMainActivity) mContext).getSupportFragmentManager();
        FragmentTransaction fgtTransaction = fragmentManager.beginTransaction();
        SimpleConfirmDialogFragment dialog = new SimpleConfirmDialogFragment();
        dialog.setDisplayContent(mContext.getString(R.string.delete) + "?", null, null);
        dialog.setConfirmListener(new SimpleConfirmDialogFragment.ConfirmListener() {
            @Override
            public void onClick(boolean isConfirm) {
                // Cancelling leaves the list untouched. For example, with [A, B, C], confirming on
                // row 1 removes B, leaving [A, C], which is passed to onUpdate.
                if (isConfirm) {
                    mList.remove(pos);
                    notifyDataSetChanged();
                    if (adapterListener != null) adapterListener.onUpdate(mList);
                }
            }
        });
        dialog.show(fgtTransaction, TAG);
    }

    @Override
    public int getItemCount() {
        return (mList != null) ? mList.size() : 0;
    }

    /**
     * Creates an empty list when none was held. Clean drops the current rows first, so add(list,
     * true) replaces them. The argument must not be null, because addAll reads it.
     */
    public void add(ArrayList<MWBleDevice> list, boolean clean) {
        if (mList == null) {
            mList = new ArrayList<>();
        }
        if (clean) mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public class DeviceViewHolder extends RecyclerView.ViewHolder {
        protected TextView textViewName, textViewAddress, textViewType;
        protected LinearLayout layoutDel;

        public DeviceViewHolder(View v) {
            super(v);
            textViewName = (TextView) v.findViewById(R.id.itemSensor_name);
            textViewAddress = (TextView) v.findViewById(R.id.itemSensor_address);
            textViewType = (TextView) v.findViewById(R.id.itemSensor_type);
            layoutDel = (LinearLayout) v.findViewById(R.id.itemSensor_del);
        }
    }
}
