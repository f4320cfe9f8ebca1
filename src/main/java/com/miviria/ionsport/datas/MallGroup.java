/*
 * Builds a mall row from one JSON object with the org.json library, taking each field with an opt
 * getter so a missing key gives 0 or an empty string instead of an exception. newInstance fills
 * every field and passes the products and sliders arrays to MallProduct and MallSlider.
 * getInstances maps a whole array of groups through newInstance, keeping their order.
 */
package com.miviria.ionsport.datas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A row of the mall: view type 2 a slide banner, 0 a two-column product grid, any other a titled
 * horizontal product list; display_more "1" offers the whole group.
 */
public class MallGroup {
    private long id;
    private int type;
    private int viewType;
    private String title;
    private String titleMore;
    private String displayMore;
    private ArrayList<MallProduct> products;
    private ArrayList<MallSlider> sliders;

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public int getViewType() {
        return viewType;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleMore() {
        return titleMore;
    }

    public String getDisplayMore() {
        return displayMore;
    }

    public ArrayList<MallProduct> getProducts() {
        return products;
    }

    public ArrayList<MallSlider> getSliders() {
        return sliders;
    }

    public static MallGroup newInstance(JSONObject json) {
        MallGroup group = new MallGroup();
        group.id = json.optLong("id");
        group.type = json.optInt("type");
        group.viewType = json.optInt("view_type");
        group.title = json.optString("title");
        group.titleMore = json.optString("title_more");
        // The null fallback keeps an absent display_more apart from an empty one: a missing key
        // leaves this null, while the other text fields here become empty strings.
        group.displayMore = json.optString("display_more", null);
        // Both helpers return an empty list when the array is absent, so these two fields are
        // never null after newInstance.
        group.products = MallProduct.getInstances(json.optJSONArray("products"));
        group.sliders = MallSlider.getSliders(json.optJSONArray("sliders"));
        return group;
    }

    /**
     * An empty list for null.
     */
    public static ArrayList<MallGroup> getInstances(JSONArray json) {
        ArrayList<MallGroup> groups = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            groups.add(newInstance(json.optJSONObject(i)));
        }
        return groups;
    }
}
