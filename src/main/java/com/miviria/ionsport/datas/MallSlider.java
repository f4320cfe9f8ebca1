package com.miviria.ionsport.datas;

import org.json.JSONArray;

import java.util.ArrayList;

/**
 * A slide of the mall's banner row.
 */
public class MallSlider extends SlideBanner {
    /**
     * An empty list for null.
     */
    public static ArrayList<MallSlider> getSliders(JSONArray json) {
        ArrayList<MallSlider> sliders = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            MallSlider slider = new MallSlider();
            slider.fill(json.optJSONObject(i));
            sliders.add(slider);
        }
        return sliders;
    }
}
