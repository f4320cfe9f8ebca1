/*
 * Feeds a ListView from an internal list of races. add appends a batch, or replaces the whole list
 * when isClear is set, and then tells the view to redraw. getView reuses a recycled row when one
 * is given and fills in the race name and a detail line built from a string resource with the
 * date, distance and finish time.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miviria.ionsport.R;

import java.util.ArrayList;

/**
 * A user's races, one item_race row each.
 */
public class RaceAdapter extends BaseAdapter {
    private static final String TAG = "RaceAdapter";
    private final Context mContext;
    private final ArrayList<RaceItemNew> mList = new ArrayList<>();

    public RaceAdapter(Context context) {
        mContext = context;
    }

    /**
     * A null list adds nothing.
     */
    public void add(ArrayList<RaceItemNew> list, boolean isClear) {
        // Clearing before adding lets a reload replace the old rows instead of stacking the new
        // ones under them.
        if (isClear)
            mList.clear();
        if (list != null)
            mList.addAll(list);
        // Called even when the list did not change, so the view always redraws after add.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the row's position as its id.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row is reused as it is; only a missing row is inflated, with false so the
        // inflater does not attach it to the parent itself.
        if (view == null)
            view = LayoutInflater.from(mContext).inflate(R.layout.item_race, parent, false);
        RaceItemNew race = mList.get(position);
        ((TextView) view.findViewById(R.id.itemRace_name)).setText(race.name);
        ((TextView) view.findViewById(R.id.itemRace_detail)).setText(
                mContext.getString(R.string.race_detail, race.date, race.distance, race.finishTime));
        return view;
    }
}
