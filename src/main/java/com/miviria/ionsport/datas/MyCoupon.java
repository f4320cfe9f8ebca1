package com.miviria.ionsport.datas;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * One of the user's coupons, as the server lists them.
 */
public class MyCoupon {
    String title;
    String content;
    String code;
    String expireDate;

    /**
     * Null for null text.
     */
    public static ArrayList<MyCoupon> getInstances(String json) {
        return new Gson().fromJson(json, new TypeToken<ArrayList<MyCoupon>>() {}.getType());
    }
}
