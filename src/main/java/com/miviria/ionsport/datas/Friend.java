/*
 * Holds one friend search result, read from a JSON array by Gson into the fields uid, name and
 * city. The class has getters only.
 */
package com.miviria.ionsport.datas;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A person found by friend search.
 */
public class Friend {
    /**
     * Gson fills these by field name, so the JSON keys must be uid, name and city.
     */
    long uid;
    String name;
    String city;

    public long getUid() {
        return uid;
    }

    public String getName() {
        return name;
    }

    public String getCity() {
        return city;
    }

    /**
     * Null for null text.
     */
    public static ArrayList<Friend> getInstances(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<Friend>>() {}.getType());
    }
}
