/*
 * Lists BLE devices one per row. Each row shows a label picked from the device's sensor type,
 * followed by a localized connected or not-connected word. The list passed in is held and read
 * directly; add replaces or extends it and redraws every row.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.R;

import java.util.ArrayList;

public class AdapterSensorStatus extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = AdapterSensorStatus.class.getSimpleName();

    private Context mContext;
    private ArrayList<MWBleDevice> mList;

    private LayoutInflater mInflater;

    public AdapterSensorStatus(Context context, ArrayList<MWBleDevice> list) {
        mContext = context;
        mList = list;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = mInflater.inflate(R.layout.item_sensor_status, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
        if (holder instanceof ViewHolder) {
            MWBleDevice device = mList.get(pos);
            // Defaults to the not-connected string, and only a true isConnect() switches it.
            String status = mContext.getString(R.string.item_not_connected);
            if (device.isConnect()) status = mContext.getString(R.string.item_connected);
            String sensorName = "";
            // Types 3 and 5 share one label through fall-through. Any type outside 1 to 6 leaves
            // the label empty, so the row shows only the status after a leading space.
            switch (device.getSensorType()) {
                case 1:
                    sensorName = "心律感測";
                    break;
                case 4:
                    sensorName = "速度感測";
                    break;
                case 6:
                    sensorName = "功率感測";
                    break;
                case 2:
                    sensorName = "踏頻感測";
                    break;
                case 3:
                case 5:
                    sensorName = "智能眼鏡";
            }
            ((ViewHolder) holder).textViewStatus.setText(String.format("%s %s", sensorName, status));
        }
    }

    @Override
    public int getItemCount() {
        return (mList != null) ? mList.size() : 0;
    }

    /**
     * Creates an empty list when none was held. Clean drops the current rows before appending, so
     * add(list, true) replaces the contents. The list argument must not be null, because addAll
     * reads it.
     */
    public void add(ArrayList<MWBleDevice> list, boolean clean) {
        if (mList == null) {
            mList = new ArrayList<>();
        }
        if (clean) mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        protected TextView textViewStatus;

        public ViewHolder(View view) {
            super(view);
            textViewStatus = view.findViewById(R.id.itemSensorStatus_status);
        }
    }
}
