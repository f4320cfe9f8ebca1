/*
 * Reads a pickup store used before from JSON through the MallOrder Gson, whose naming policy maps
 * storeId to store_id, and likewise for the other fields.
 */
package com.miviria.ionsport.datas;

/**
 * A pickup store the user shipped to before.
 */
public class ShippingStore {
    private String storeId;
    private String storeName;
    private String storeAddress;
    private String storePhone;
    private String storeType;

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getStoreAddress() {
        return storeAddress;
    }

    public String getStorePhone() {
        return storePhone;
    }

    public String getStoreType() {
        return storeType;
    }

    /**
     * Null when there is none.
     */
    public static ShippingStore newInstance(String json) {
        // Unlike MallOrderInfo.newInstance, this does not replace a null result with an empty
        // object, so callers must check for null.
        return MallOrder.GSON.fromJson(json, ShippingStore.class);
    }
}
