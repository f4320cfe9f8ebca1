package com.miviria.ionsport.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A panel of a track's statistics beside the map; the workout screen shows its statistics itself
 * and passes none.
 */
public class StatView extends LinearLayout {
    public StatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
