/*
 * Lists BLE devices by name and address and hands a tapped device to the listener. Scan results
 * come in through append, which posts to the main thread and replaces the row that has the same
 * address or adds a new row at the end. add replaces the list or extends it in one step. The list
 * is the caller's own and is held by reference.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.R;

import java.util.ArrayList;

/**
 * Devices found by a scan, one row per address; a tap picks one.
 */
public class AdapterBleDevice extends RecyclerView.Adapter<AdapterBleDevice.ViewHolder> {
    private static final String TAG = AdapterBleDevice.class.getSimpleName();

    public interface AdapterListener {
        void onSelect(MWBleDevice device);
    }

    private final Context mContext;
    private final ArrayList<MWBleDevice> mList;
    /**
     * Bound to the main looper, so each append's list change and notify run on the UI thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Stays null until setupAdapterListener is called; until then taps do nothing.
     */
    private AdapterListener adapterListener = null;

    public AdapterBleDevice(Context context, ArrayList<MWBleDevice> list) {
        mContext = context;
        mList = list;
    }

    public void setupAdapterListener(AdapterListener listener) {
        adapterListener = listener;
    }

    public void add(ArrayList<MWBleDevice> list, boolean clean) {
        // Unlike append, this runs on the caller's thread, so it belongs on the main thread.
        if (clean) mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Scans report a device many times and from any thread: the row of its address is replaced,
     * on the main thread.
     */
    public void append(final MWBleDevice device, String tag) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, tag + " append>> " + device.getAddress());
                // Linear search by address; TextUtils.equals also treats two null addresses as
                // equal.
                for (int i = 0; i < mList.size(); i++) {
                    if (TextUtils.equals(mList.get(i).getAddress(), device.getAddress())) {
                        mList.set(i, device);
                        // Only this row is redrawn, and the row keeps its position in the list.
                        notifyItemChanged(i);
                        return;
                    }
                }
                // A new address goes at the end; with 3 rows it becomes index 3.
                mList.add(device);
                notifyItemInserted(mList.size() - 1);
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_ble_device, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final MWBleDevice device = mList.get(position);
        holder.textViewName.setText(device.getName());
        holder.textViewAddress.setText(device.getAddress());
        // The listener is set again on each bind, so a recycled row reports the device it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapterListener != null) adapterListener.onSelect(device);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView textViewName, textViewAddress;

        ViewHolder(View v) {
            super(v);
            textViewName = v.findViewById(R.id.itemBleDevice_name);
            textViewAddress = v.findViewById(R.id.itemBleDevice_address);
        }
    }
}
