package com.miviria.ionsport.datas;

/**
 * An ad shown in a web view: the page's address.
 */
public class AdsBoard {
    private String url;

    public String getUrl() {
        return url;
    }

    public static AdsBoard newInstance(String json) {
        return MallOrder.GSON.fromJson(json, AdsBoard.class);
    }
}
