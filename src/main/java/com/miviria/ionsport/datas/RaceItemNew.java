package com.miviria.ionsport.datas;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A race a user ran: its name, date, distance in km and finish time.
 */
public class RaceItemNew {
    String name;
    String date;
    double distance;
    String finishTime;

    /**
     * Null for null text.
     */
    public static ArrayList<RaceItemNew> getInstances(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<RaceItemNew>>() {}.getType());
    }
}
