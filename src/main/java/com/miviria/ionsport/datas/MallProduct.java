/*
 * Turns a JSON array of products into MallProduct objects, reading id, type, name, price and tags
 * from each entry with opt getters, so absent keys give 0 or an empty string. The setters let a
 * caller build a product by hand, as when it names a group instead of a product.
 */
package com.miviria.ionsport.datas;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A product of the mall with its tags; as the argument of MW_MALL_GROUP_LIST it names a group
 * (id, type, name).
 */
public class MallProduct {
    private long id;
    private int type;
    private String name;
    private long price;
    private int displayMore;
    /**
     * Starts empty, so a product built with new and the setters still has a tags list to read.
     */
    private ArrayList<ProductTag> tags = new ArrayList<>();

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getPrice() {
        return price;
    }

    /**
     * Only this setter gives displayMore a value; getInstances does not read it from the JSON.
     */
    public void setDisplayMore(int displayMore) {
        this.displayMore = displayMore;
    }

    public ArrayList<ProductTag> getTags() {
        return tags;
    }

    /**
     * An empty list for null.
     */
    public static ArrayList<MallProduct> getInstances(JSONArray json) {
        ArrayList<MallProduct> products = new ArrayList<>();
        for (int i = 0; json != null && i < json.length(); i++) {
            JSONObject o = json.optJSONObject(i);
            MallProduct product = new MallProduct();
            product.id = o.optLong("id");
            product.type = o.optInt("type");
            product.name = o.optString("name");
            product.price = o.optLong("price");
            // Replaces the empty starting list with whatever ProductTag builds from this entry's
            // tags array.
            product.tags = ProductTag.getInstances(o.optJSONArray("tags"));
            products.add(product);
        }
        return products;
    }
}
