/*
 * Shows banner titles in white on a background colour taken from a fixed cycle of three.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import com.miviria.ionsport.R;

/**
 * Banners one after another without end: position p shows banner p modulo their count, so an
 * auto-advance can go on scrolling forward.
 */
public class AdapterSlideBanner extends RecyclerView.Adapter<AdapterSlideBanner.ViewHolder> {
    private static final String TAG = "AdapterSlideBanner";
    /**
     * Chosen by banner index, not by position; with 5 banners, banner 3 gets COLORS[0].
     */
    private static final int[] COLORS = {0xFF1E6FB8, 0xFF2E9E44, 0xFFD9822B};

    private final Context mContext;
    private final ArrayList<? extends SlideBanner> mList;

    public AdapterSlideBanner(Context context, ArrayList<? extends SlideBanner> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_slide_banner, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // For example, with 3 banners, position 7 shows banner 1.
        int index = position % mList.size();
        holder.title.setText(mList.get(index).getTitle());
        holder.title.setBackgroundColor(COLORS[index % COLORS.length]);
        holder.title.setTextColor(Color.WHITE);
    }

    @Override
    public int getItemCount() {
        // An empty or null list reports 0 rows, so onBindViewHolder is never called and the modulo
        // never divides by zero.
        return mList == null || mList.isEmpty() ? 0 : Integer.MAX_VALUE;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.itemSlideBanner_title);
        }
    }
}
