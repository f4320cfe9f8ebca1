package com.miviria.ionsport.datas;

/**
 * A product bought in an order, with its subtotal in NT$.
 */
public class MallPurchaseItem {
    private String name;
    private long subTotal;

    public String getName() {
        return name;
    }

    public long getSubTotal() {
        return subTotal;
    }
}
