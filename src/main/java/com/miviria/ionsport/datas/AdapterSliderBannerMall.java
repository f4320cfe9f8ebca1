package com.miviria.ionsport.datas;

import android.content.Context;

import java.util.ArrayList;

/**
 * The slides of the mall's banner row.
 */
public class AdapterSliderBannerMall extends AdapterSlideBanner {
    public AdapterSliderBannerMall(Context context, ArrayList<MallSlider> list) {
        super(context, list);
    }
}
