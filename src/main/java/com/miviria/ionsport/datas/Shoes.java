package com.miviria.ionsport.datas;

import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * A pair of the user's shoes. Header type: 0 the default pair, 1 and 2 the first of the active
 * and retired pairs, 3 a pair shown by its own name, -1 any other.
 */
public class Shoes {
    private long id;
    private String name;
    private Model model;
    private String totalDist;
    private String ownDate;
    private int headerType = -1;

    /**
     * The shoe model: brand and name.
     */
    public static class Model {
        private String brandName;
        private String name;

        public String getBrandName() {
            return brandName;
        }

        public String getName() {
            return name;
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Model getModel() {
        return model;
    }

    /**
     * Distance run in them, km, as text.
     */
    public String getTotalDist() {
        return totalDist;
    }

    public int getHeaderType() {
        return headerType;
    }

    /**
     * The day they were bought, yyyy-MM-dd, or null.
     */
    public String getOwnDate() {
        return ownDate;
    }

    public Date getOwnerDate() {
        try {
            return ownDate == null ? null : new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ownDate);
        } catch (ParseException e) {
            return null;
        }
    }

    public static ArrayList<Shoes> getInstances(String json) {
        return MallOrder.GSON.fromJson(json, new TypeToken<ArrayList<Shoes>>() {}.getType());
    }
}
