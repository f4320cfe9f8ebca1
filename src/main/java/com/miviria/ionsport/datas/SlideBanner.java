/*
 * Reads banner slides from JSON: fill copies the id and title from one object, and getInstances
 * makes one banner per array entry and fills it.
 */
package com.miviria.ionsport.datas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A promotion shown in a slide banner.
 */
public class SlideBanner {
    long id;
    String title;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Package-private, so MallSlider can reuse the same parsing for its own objects; a missing key
     * gives 0 or an empty string.
     */
    void fill(JSONObject json) {
        id = json.optLong("id");
        title = json.optString("title");
    }

    /**
     * An empty list for null.
     */
    public static ArrayList<SlideBanner> getInstances(JSONArray json) {
        ArrayList<SlideBanner> banners = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            SlideBanner banner = new SlideBanner();
            banner.fill(json.optJSONObject(i));
            banners.add(banner);
        }
        return banners;
    }
}
