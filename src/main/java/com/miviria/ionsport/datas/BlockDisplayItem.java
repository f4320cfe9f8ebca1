/*
 * Turns a device byte packet into the list of screen blocks it describes, or builds a single block
 * from a drawable id and a DisplayItem. newInstance(byte[]) reads the layout code from byte 3 and
 * calls genDisplayItem once for each block byte that layout uses. genDisplayItem chooses the
 * drawable from the layout and block position, then stores the position, the raw byte and the
 * DisplayItem looked up from that byte. getDisplayItem treats the byte as a position in
 * DisplayItem's declaration order.
 */
package com.miviria.ionsport.datas;

import android.util.Log;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.VRSettingConfig.DisplayItem;
import com.miviria.ionsport.utils.consts.Consts;

import java.util.ArrayList;

public class BlockDisplayItem {
    private static final String TAG = "BlockDisplayItem";

    int displayId;
    DisplayItem displayItem;
    int blockIndex;
    int blockValue;

    /**
     * Byte 4 is the first block byte, and every layout in newInstance(byte[]) reads it.
     */
    private static final int HEADER_INDEX=4;

    public void setBlockIndex(int blockIndex) {
        this.blockIndex = blockIndex;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public void setBlockValue(int blockValue) {
        this.blockValue = blockValue;
    }

    public int getBlockValue() {
        return blockValue;
    }

    public void setDisplayId(int displayId) {
        this.displayId = displayId;
    }

    public int getDisplayId() {
        return displayId;
    }

    public void setDisplayItem(DisplayItem displayItem) {
        this.displayItem = displayItem;
    }

    public DisplayItem getDisplayItem() {
        return displayItem;
    }

    /**
     * Builds a block with no packet behind it, so blockIndex and blockValue stay 0.
     */
    public static BlockDisplayItem newInstance(int imgId, DisplayItem displayItem) {
        BlockDisplayItem instance = new BlockDisplayItem();
        instance.setDisplayId(imgId);
        instance.setDisplayItem(displayItem);
        return instance;
    }

    /**
     * Requires more than 7 bytes so that every block index used below (at most 7) is in range.
     * Null input, input of 7 bytes or fewer, and a layout code outside 0..5 all return an empty
     * list.
     */
    public static ArrayList<BlockDisplayItem> newInstance(byte[] value) {
        Log.e(TAG, "newInstance>> " + Consts.byteArrayToHexString(value));
        ArrayList<BlockDisplayItem> list = new ArrayList<>();
        if (value != null && value.length > 7) {
            // byte 3 selects the screen split layout, bytes 4..7 hold the block contents
            int page = value[3];
            Log.e(TAG, "split>> " + page);
            // Blocks read per layout: 0 reads byte 4; 1 reads 4 and 6; 2 reads 4, 6 and 7; 3 reads
            // 4, 5, 6 and 7; 4 reads 4 and 5; 5 reads 4, 5 and 7. For example, value[3] == 2
            // yields three items, for bytes 4, 6 and 7, in that order.
            switch(page) {
                case 0:
                    list.add(genDisplayItem(page, HEADER_INDEX, value));

                    break;
                case 1:
                    list.add(genDisplayItem(page, HEADER_INDEX, value));
                    list.add(genDisplayItem(page, 6, value));
                    break;
                case 2:
                    list.add(genDisplayItem(page, HEADER_INDEX, value));
                    list.add(genDisplayItem(page, 6, value));
                    list.add(genDisplayItem(page, 7, value));
                    break;
                case 3:
                    list.add(genDisplayItem(page, HEADER_INDEX, value));
                    list.add(genDisplayItem(page, 5, value));
                    list.add(genDisplayItem(page, 6, value));
                    list.add(genDisplayItem(page, 7, value));
                    break;
                case 4:
                    list.add(genDisplayItem(page, HEADER_INDEX, value));
                    list.add(genDisplayItem(page, 5, value));
                    break;
                case 5:
                    list.add(genDisplayItem(page, HEADER_INDEX, value));
                    list.add(genDisplayItem(page, 5, value));
                    list.add(genDisplayItem(page, 7, value));
                    break;
            }
        }

        return list;
    }

    /**
     * Every branch stores the same blockIndex, blockValue and DisplayItem, and the branches differ
     * only in the drawable. A page and index pair with no drawable listed, or a page outside 0..5,
     * leaves displayId at 0, and a page outside 0..5 also leaves the other fields at their
     * defaults.
     */
    private static BlockDisplayItem genDisplayItem(int page, int blockIndex, byte[] value) {
        BlockDisplayItem item = new BlockDisplayItem();

        if (page == 0) {
            item.setDisplayId(R.drawable.ic_sp_1);

            item.setBlockIndex(blockIndex);
            // The byte widens with its sign, so 0xFF is stored as -1 and getDisplayItem returns
            // null for it.
            item.setBlockValue(value[blockIndex]);
            item.setDisplayItem(getDisplayItem(value[blockIndex]));
        }else if (page == 1) {
            if (blockIndex == HEADER_INDEX)
                item.setDisplayId(R.drawable.ic_sp_2_lr_1);
            else if (blockIndex == 6)
                item.setDisplayId(R.drawable.ic_sp_2_lr_2);
            item.setBlockIndex(blockIndex);
            item.setBlockValue(value[blockIndex]);
            item.setDisplayItem(getDisplayItem(value[blockIndex]));
        }else if (page == 2) {
            if (blockIndex == HEADER_INDEX)
                item.setDisplayId(R.drawable.ic_sp_3_lr_1);
            else if (blockIndex == 6)
                item.setDisplayId(R.drawable.ic_sp_3_lr_2);
            else if (blockIndex == 7)
                item.setDisplayId(R.drawable.ic_sp_3_lr_3);
            item.setBlockIndex(blockIndex);
            item.setBlockValue(value[blockIndex]);
            item.setDisplayItem(getDisplayItem(value[blockIndex]));

        }else if (page == 3) {
            if (blockIndex == HEADER_INDEX)
                item.setDisplayId(R.drawable.ic_sp_4_1);
            else if (blockIndex == 5)
                item.setDisplayId(R.drawable.ic_sp_4_3);
            else if (blockIndex == 6)
                item.setDisplayId(R.drawable.ic_sp_4_2);
            else if (blockIndex == 7)
                item.setDisplayId(R.drawable.ic_sp_4_4);

            item.setBlockIndex(blockIndex);
            item.setBlockValue(value[blockIndex]);
            item.setDisplayItem(getDisplayItem(value[blockIndex]));
        }else if (page == 4) {
            if (blockIndex == HEADER_INDEX)
                item.setDisplayId(R.drawable.ic_sp_2_1);
            else if (blockIndex == 5)
                item.setDisplayId(R.drawable.ic_sp_2_2);
            item.setBlockIndex(blockIndex);
            item.setBlockValue(value[blockIndex]);
            item.setDisplayItem(getDisplayItem(value[blockIndex]));
        }else if (page == 5) {
            if (blockIndex == HEADER_INDEX)
                item.setDisplayId(R.drawable.ic_sp_3_1);
            else if (blockIndex == 5)
                item.setDisplayId(R.drawable.ic_sp_3_2);
            else if (blockIndex == 7)
                item.setDisplayId(R.drawable.ic_sp_3_3);
            item.setBlockIndex(blockIndex);
            item.setBlockValue(value[blockIndex]);
            item.setDisplayItem(getDisplayItem(value[blockIndex]));
        }

        return item;
    }

    /**
     * Looks the constant up by ordinal, so byte 2 gives the third declared constant. Reordering or
     * inserting DisplayItem constants changes what every byte means. Negative bytes and bytes past
     * the last constant return null.
     */
    private static DisplayItem getDisplayItem(byte displayId) {
        DisplayItem[] items = DisplayItem.values();
        if (displayId < 0 || displayId >= items.length) {
            return null;
        }
        return items[displayId];
    }
}
