/*
 * Lets a grid-based RecyclerView report its full content height, so it can sit inside scrolling
 * parents. It binds every item and adds up row heights.
 */
package com.miviria.ionsport.utils;

import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class MyGridLayoutManager extends GridLayoutManager {

    /**
     * Only this constructor turns on auto-measure; the four-argument one keeps the default.
     */
    public MyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        setAutoMeasureEnabled(true);
    }

    public MyGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        // Each row is taken to be as tall as its first item. With 5 items and spanCount 2, rows
        // start at positions 0, 2 and 4, so three heights are summed.
        try {
            int height = 0;
            Log.i("msg","onMeasure---MeasureSpec-"+ View.MeasureSpec.getSize(heightSpec));
            int count = getItemCount();
            // Sum the height of the first item in each row
            for (int i = 0; i < count; i++) {
                // Binds and measures every adapter position, so the cost grows with the item
                // count.
                View view = recycler.getViewForPosition(i);
                measureChild(view, 0, 0);
                if (i % getSpanCount() == 0) {
                    height = height + getDecoratedMeasuredHeight(view);
                }
            }
            Log.i("msg","onMeasure---height-"+ height);
            setMeasuredDimension(View.MeasureSpec.getSize(widthSpec), height);
        } catch (Exception ex) {
            super.onMeasure(recycler, state, widthSpec, heightSpec);
        }
    }

}
