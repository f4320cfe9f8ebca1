/*
 * Lists the blocks of a split as rows, each with the block's image and a spinner of display item
 * names. Picking a name stores that item in the block, and its enum ordinal as the block value.
 * The blocks are edited in place, so after the user is done, getItems returns the list with the
 * choices made. The names are looked up once, in the constructor.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.R;

import java.util.ArrayList;

/**
 * The blocks of the chosen split, each with the item it shows; picking an item sets the block's
 * value to that item's ordinal.
 */
public class AdapterVRDisplayItem extends RecyclerView.Adapter<AdapterVRDisplayItem.ViewHolder> {
    private static final String TAG = "AdapterVRDisplayItem";

    private final Context mContext;
    private final ArrayList<BlockDisplayItem> mList;
    private final ArrayList<VRSettingConfig.DisplayItem> mItems;
    /**
     * Kept in the same order as mItems, so a spinner position indexes both lists.
     */
    private final ArrayList<String> mNames = new ArrayList<>();

    public AdapterVRDisplayItem(Context context, ArrayList<BlockDisplayItem> list, ArrayList<VRSettingConfig.DisplayItem> items) {
        mContext = context;
        mList = list;
        mItems = items;
        for (VRSettingConfig.DisplayItem item : items) {
            // Each item's toString must match a string resource name. Otherwise getIdentifier
            // returns 0 and getString throws.
            mNames.add(context.getString(context.getResources().getIdentifier(item.toString(), "string", context.getPackageName())));
        }
    }

    public void add(ArrayList<BlockDisplayItem> list, boolean clear) {
        if (clear) mList.clear();
        mList.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list, including the changes made through the spinners.
     */
    public ArrayList<BlockDisplayItem> getItems() {
        return mList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_vr_display_item, parent, false));
        // Each holder gets its own ArrayAdapter, but all of them share the one mNames list.
        ArrayAdapter<String> names = new ArrayAdapter<>(mContext, R.layout.text_right_white, mNames);
        names.setDropDownViewResource(R.layout.sport_spinner_dropdown_text);
        holder.item.setAdapter(names);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final BlockDisplayItem block = mList.get(position);
        holder.block.setImageResource(block.getDisplayId());
        // The old listener writes to the block this holder showed before, so it is removed before
        // the selection is changed.
        holder.item.setOnItemSelectedListener(null);
        // A display item that is not in mItems gives indexOf -1, so the spinner shows the first
        // item instead. Passing false turns off the selection animation.
        holder.item.setSelection(Math.max(0, mItems.indexOf(block.getDisplayItem())), false);
        holder.item.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                block.setDisplayItem(mItems.get(pos));
                // The value is the ordinal in the enum's declaration order, not the spinner
                // position; the two differ when mItems is a subset of the enum or in another
                // order.
                block.setBlockValue(mItems.get(pos).ordinal());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView block;
        Spinner item;

        ViewHolder(View v) {
            super(v);
            block = v.findViewById(R.id.itemVrDisplayItem_block);
            item = v.findViewById(R.id.itemVrDisplayItem_item);
        }
    }
}
