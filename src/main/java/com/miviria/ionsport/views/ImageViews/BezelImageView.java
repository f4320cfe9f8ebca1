package com.miviria.ionsport.views.ImageViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image filling its frame, cropped to it.
 */
public class BezelImageView extends ImageView {
    public BezelImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }
}
