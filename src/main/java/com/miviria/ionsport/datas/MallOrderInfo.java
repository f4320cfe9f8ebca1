/*
 * Holds an order's shipping fields, which are read from and written back to JSON through the
 * shared MallOrder Gson. A caller parses stored text with newInstance, changes the county, town or
 * store with the setters, and serialises the result again with toJson.
 */
package com.miviria.ionsport.datas;

/**
 * An order's shipping information: the billing county and town, and the pickup store.
 */
public class MallOrderInfo {
    /**
     * These names are already lower case with underscores, so the naming policy leaves them
     * unchanged and each field name is also its JSON key.
     */
    private String billing_address_v2_1;
    private String billing_address_v2_2;
    private String cvs_store_id;
    private String cvs_store_name;
    private String cvs_store_addr;
    private String cvs_store_phone;
    private String cvs_subtype;

    public String getBilling_address_v2_1() {
        return billing_address_v2_1;
    }

    public void setBilling_address_v2_1(String county) {
        billing_address_v2_1 = county;
    }

    public String getBilling_address_v2_2() {
        return billing_address_v2_2;
    }

    public void setBilling_address_v2_2(String town) {
        billing_address_v2_2 = town;
    }

    public String getCvs_store_name() {
        return cvs_store_name;
    }

    public void setCvs_store_id(String id) {
        cvs_store_id = id;
    }

    public void setCvs_store_name(String name) {
        cvs_store_name = name;
    }

    public void setCvs_store_addr(String addr) {
        cvs_store_addr = addr;
    }

    public void setCvs_store_phone(String phone) {
        cvs_store_phone = phone;
    }

    public void setCvs_subtype(String subtype) {
        cvs_subtype = subtype;
    }

    public static MallOrderInfo newInstance(String json) {
        MallOrderInfo info = MallOrder.GSON.fromJson(json, MallOrderInfo.class);
        // Gson returns null for null or empty text, so callers always get an object they can fill.
        return info != null ? info : new MallOrderInfo();
    }

    public String toJson() {
        // By default Gson leaves out fields that are still null, so unset store fields do not
        // appear in the output.
        return MallOrder.GSON.toJson(this);
    }
}
