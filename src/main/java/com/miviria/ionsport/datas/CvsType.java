package com.miviria.ionsport.datas;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * A convenience-store pickup type: its title and the method the store picker takes.
 */
public class CvsType {
    private String title;
    private String method;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMethod() {
        return method;
    }

    public static ArrayList<CvsType> getInstances(String json) {
        return MallOrder.GSON.fromJson(json, new TypeToken<ArrayList<CvsType>>() {}.getType());
    }
}
