package com.miviria.ionsport.datas;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * One of the user's mall orders: pending or processing orders may be cancelled unless marked
 * non-cancelable; a returnable one may be returned, and then carries its return time line.
 */
public class MallOrder {
    /**
     * The server's JSON names, lower case with underscores.
     */
    static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    private long id;
    private String dateCreate;
    private long paymentTotal;
    private String status;
    private boolean nonCancelable;
    private boolean orderReturnable;
    private ArrayList<MallPurchaseItem> purchaseItems;
    private MallReturnTimeLine returnTimeLine;

    public long getId() {
        return id;
    }

    public String getDateCreate() {
        return dateCreate;
    }

    public long getPaymentTotal() {
        return paymentTotal;
    }

    public String getStatus() {
        return status;
    }

    public boolean isNonCancelable() {
        return nonCancelable;
    }

    public boolean isOrderReturnable() {
        return orderReturnable;
    }

    public ArrayList<MallPurchaseItem> getPurchaseItems() {
        return purchaseItems;
    }

    public MallReturnTimeLine getReturnTimeLine() {
        return returnTimeLine;
    }

    public static ArrayList<MallOrder> getInstances(String json) {
        return GSON.fromJson(json, new TypeToken<ArrayList<MallOrder>>() {}.getType());
    }

    public static MallOrder newInstance(String json) {
        return GSON.fromJson(json, MallOrder.class);
    }
}
