/*
 * Styles a TextView as a header that carries the tab name given at construction, with fixed
 * padding, text size and color.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miviria.ionsport.R;

/**
 * The tab header on top of a list, showing its name.
 */
public class BasicHeaderView extends TextView {
    public BasicHeaderView(Context context, AttributeSet attrs, String tabName) {
        super(context, attrs);
        // Converts twelve density-independent pixels to device pixels and truncates the result, so
        // at density 2.0 the padding is 24.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        // A plain setTextSize call takes scaled pixels, so 18 follows the user's font scale.
        setTextSize(18);
        setTextColor(getResources().getColor(R.color.action_bar_bg_color));
        setText(tabName);
    }
}
