package com.miviria.ionsport.datas;

import java.util.ArrayList;

/**
 * The configuration groups read from the smart glasses, 8 bytes each: byte 1 is the group, 2 the
 * cycle page. The normal group holds gender (2), backlight (3), X and Y shift (4, 5) and flags
 * (6); the cycle group the page type (3) and its blocks' display items (4..7).
 */
public class VRSettingConfig {
    /**
     * What a block of the glasses' page shows; the stored byte is the ordinal, the name a string
     * resource.
     */
    public enum DisplayItem {
        vr_item_none,
        vr_item_speed,
        vr_item_heart_rate,
        vr_item_cadence,
        vr_item_power,
        vr_item_distance,
        vr_item_time,
        vr_item_altitude
    }

    private final ArrayList<byte[]> configs;

    public VRSettingConfig(ArrayList<byte[]> configs) {
        this.configs = configs;
    }

    public ArrayList<byte[]> getConfigs() {
        return configs;
    }

    /**
     * The page type's number as shown, 1 for the first split.
     */
    public static int getPageType(byte pageType) {
        return pageType + 1;
    }

    /**
     * The items a page of the node may show: the cycle page (node 2) all, others those that need
     * no bike sensor.
     */
    public static ArrayList<DisplayItem> getDisplayItems(byte nodeId) {
        ArrayList<DisplayItem> items = new ArrayList<>();
        for (DisplayItem item : DisplayItem.values()) {
            if (nodeId == 0x02 || (item != DisplayItem.vr_item_cadence && item != DisplayItem.vr_item_power))
                items.add(item);
        }
        return items;
    }
}
