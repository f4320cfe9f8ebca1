/*
 * Lets the user choose a page split and block values for one node, then sends the resulting bytes
 * through MyWatchService. The fragment is built from a setting byte array. initViews reads the
 * node and split bytes from it, fills a horizontal list of split choices from the page_split
 * string array, and fills a vertical list of block items. Each split chosen rebuilds an 8-byte
 * default command with initSettingData, which also replaces the stored bytes, and adds its block
 * item to the list. The update button copies the stored bytes, writes each item's value at its
 * block index, sends them, broadcasts a local refresh and locks itself for one second.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterPageSplit;
import com.miviria.ionsport.datas.AdapterVRDisplayItem;
import com.miviria.ionsport.datas.BlockDisplayItem;
import com.miviria.ionsport.datas.PageSplit;
import com.miviria.ionsport.datas.VRSettingConfig;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.services.MyWatchService;
import com.miviria.ionsport.utils.consts.Consts;

import java.util.ArrayList;

public class VRPageSettingFragment extends MWFragment {
    private static final String TAG = VRPageSettingFragment.class.getSimpleName();

    // View >>
    private LinearLayout layoutBack;
    private TextView textViewPageInfo;
    private RecyclerView recyclerViewPageSplit;
    private RecyclerView recyclerViewPageItems;
    private Button updateButton;
    // View <<

    private Context mContext = null;

    private AdapterPageSplit adapterPageSplit = null;

    /**
     * Fetched in onResume only while null; while it stays null, prepareUpdate writes nothing and
     * sends no refresh broadcast.
     */
    private MyWatchService myWatchService = null;
    private AdapterVRDisplayItem adapterDisplayItem = null;

    /**
     * Display items for the node read from mBytes[1]; they are handed to the item adapter when
     * refreshList first creates it.
     */
    private ArrayList<VRSettingConfig.DisplayItem> displayItems = null;

    /**
     * The setting bytes this screen edits: first the array given to newInstance, then replaced by
     * each initSettingData call and by each successful write in prepareUpdate.
     */
    private byte[] mBytes = null;
    private byte[] newBytes = null;

    public VRPageSettingFragment() {

    }

    public static VRPageSettingFragment newInstance(byte[] bytes) {
        VRPageSettingFragment fragment = new VRPageSettingFragment();

        // A null argument leaves mBytes null, and initViews reads mBytes[1] and mBytes[3], so
        // callers must pass an array of at least four bytes.
        if (bytes != null) {
            fragment.mBytes = bytes;
        }

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_watch_setting_detail, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        findViews(view);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MWMainActivity)getActivity()).addFrag(this);

        if (myWatchService == null) {
            myWatchService = MyWatchService.getServiceObject();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity)getActivity()).removeFrag(this);
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public int msgId() {
        return 598072;
    }

    private void sendBroadcastRefresh() {
        Log.e(TAG, "sendBroadcastRefresh");
        Intent i = new Intent();
        i.setAction("PREF_WATCH_SETTING_REFRESH");
        // Sent through LocalBroadcastManager, so only receivers registered in this app for this
        // action receive it.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }


    private void findViews(View view) {
        layoutBack = view.findViewById(R.id.fragWatchSettingDetail_back);
        textViewPageInfo = view.findViewById(R.id.fragWatchSettingDetail_pageInfo);
        recyclerViewPageSplit= view.findViewById(R.id.fragWatchSettingDetail_pageSplit);
        recyclerViewPageItems = view.findViewById(R.id.fragWatchSettingDetail_recycle);
        updateButton = view.findViewById(R.id.fragWatchSettingDetail_update);
    }

    private void initViews() {
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // Byte 1 selects the node, which decides the item list and the title; byte 3 is the split
        // that starts selected.
        byte nodeId = mBytes[1];
        byte splitIndex = mBytes[3];
        displayItems = VRSettingConfig.getDisplayItems(nodeId);

        String pageInfo = mContext.getString(R.string.item_air_quality_normal);

        // Node 0x02 gets the bike title; any other node keeps the default string.
        if (nodeId == 0x02) {
            pageInfo = mContext.getString(R.string.bike);
        }
        textViewPageInfo.setText(pageInfo);

        recyclerViewPageSplit.setHasFixedSize(true);
        adapterPageSplit = new AdapterPageSplit(mContext, initSplit(splitIndex));
        recyclerViewPageSplit.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        recyclerViewPageSplit.setAdapter(adapterPageSplit);
        // Choosing a split in the top list rebuilds the block list for that split.
        adapterPageSplit.setAdapterListener(new AdapterPageSplit.AdapterPageSplitListener() {
            @Override
            public void onSelectSplit(int splitIndex) {
                refreshList(splitIndex);
            }
        });

        // Builds the list for the split read from byte 3; this also replaces mBytes with the
        // 8-byte default for that split.
        refreshList(splitIndex);


        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                prepareUpdate();
            }
        });
    }

    private ArrayList<PageSplit> initSplit(int defaultSelect) {
        ArrayList<PageSplit> list = new ArrayList<>();
        String[] pageSplitArray = mContext.getResources().getStringArray(R.array.page_split);

        if (pageSplitArray.length > 0) {
            for (int i = 0; i < pageSplitArray.length; i++) {
                PageSplit pageSplit = new PageSplit();
                pageSplit.setDescription(pageSplitArray[i]);
                // Only the entry whose position equals defaultSelect starts selected. With
                // defaultSelect 2 and six entries, only the third is marked; a value outside the
                // array marks none.
                boolean isSelected = (defaultSelect == i) ? true : false;
                pageSplit.setSelectStatus(isSelected);
                pageSplit.setResId(getPageSplitResId(i));
                list.add(pageSplit);
            }
        }

        return list;
    }

    private void refreshList(int splitIndex) {
        if (adapterPageSplit != null) {
            adapterPageSplit.selectSplit(splitIndex);
        }

        recyclerViewPageItems.setHasFixedSize(true);
        if (adapterDisplayItem == null) {
            // The adapter is created once and then reused. Later calls only add a new block item,
            // so the display item list fixed at first creation stays in use.
            adapterDisplayItem = new AdapterVRDisplayItem(mContext, new ArrayList<>(), displayItems);
        }

        // initSettingData also replaces mBytes, so the bytes that prepareUpdate later sends start
        // from this split's defaults, not from the array passed in.
        byte[] defaultBytes = initSettingData(splitIndex);

        adapterDisplayItem.add(BlockDisplayItem.newInstance(defaultBytes), true);
        recyclerViewPageItems.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        recyclerViewPageItems.setAdapter(adapterDisplayItem);
    }

    private void prepareUpdate() {
        // The button is greyed and made unclickable before the write. refreshUI restores it after
        // one second, even when there is no adapter or service.
        updateButton.setBackgroundColor(ContextCompat.getColor(mContext, R.color.gray_bg));
        updateButton.setClickable(false);

        if (adapterDisplayItem != null) {
            Log.e(TAG, "mBytes.length: " + mBytes.length + ", content>> " + Consts.byteArrayToHexString(mBytes));
            // Works on a copy so that mBytes is replaced only when writeCommand reports success; a
            // failed write leaves the previous bytes in place.
            newBytes = new byte[mBytes.length];
            System.arraycopy(mBytes, 0, newBytes, 0, mBytes.length);
            newBytes[0] = 0x21;
            ArrayList<BlockDisplayItem> items = adapterDisplayItem.getItems();
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    // Each item gives the array position it edits and its value. The position must
                    // lie inside the copied array (0 to 7 after initSettingData), and the cast
                    // keeps only the low 8 bits, so 258 is stored as 2.
                    int index = items.get(i).getBlockIndex();
                    int value = items.get(i).getBlockValue();

                    Log.e(TAG, "blockIndex: " + index + ", blockValue: " + value);

                    if (newBytes != null) {
                        newBytes[index] = (byte)value;
                    }
                }
            }

            Log.e(TAG, "newBytes>> " + Consts.byteArrayToHexString(newBytes));

            if (myWatchService != null) {
                boolean b = myWatchService.writeCommand(newBytes);
                if (b) mBytes = newBytes;

                // The refresh broadcast goes out after every write attempt, whether or not
                // writeCommand succeeded.
                sendBroadcastRefresh();
            }
        }

        refreshUI();
    }

    private void refreshUI() {
        // A Handler created with no argument posts to the looper of the calling thread, which here
        // is the thread running the click listener.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateButton.setBackgroundColor(ContextCompat.getColor(mContext, R.color.star_yellow));
                updateButton.setClickable(true);
            }
        }, 1000);
    }

    private void updateBlockIndex(int splitIndex) {
        mBytes[3] = (byte)splitIndex;

        switch (splitIndex) {
            case 0:
                mBytes[4] = 0x01;
                mBytes[5] = 0x00;
                mBytes[6] = 0x00;
                mBytes[7] = 0x00;
                break;
            case 1:
                mBytes[4] = 0x01;
                mBytes[5] = 0x00;
                mBytes[6] = 0x02;
                mBytes[7] = 0x00;
                break;
            case 2:
                mBytes[4] = 0x01;
                mBytes[5] = 0x00;
                mBytes[6] = 0x02;
                mBytes[7] = 0x03;
                break;

            case 3:
                mBytes[4] = 0x01;
                mBytes[5] = 0x02;
                mBytes[6] = 0x03;
                mBytes[7] = 0x04;
                break;

            case 4:
                mBytes[4] = 0x01;
                mBytes[5] = 0x02;
                mBytes[6] = 0x00;
                mBytes[7] = 0x00;
                break;

            case 5:
                mBytes[4] = 0x01;
                mBytes[5] = 0x02;
                mBytes[6] = 0x00;
                mBytes[7] = 0x03;
                break;
        }
    }

    /**
     * Builds the default 8-byte command for a split. Bytes 0 to 2 are fixed, byte 3 is the split,
     * and bytes 4 to 7 hold the block numbers. For example, split 2 gives 21 02 0B 02 01 00 02 03.
     * The node byte is kept from mBytes[1], the page being set. Splits outside 0..5 leave bytes 4
     * to 7 at zero.
     */
    private byte[] initSettingData(int splitIndex) {
        byte[] settingBytes = new byte[8];
        settingBytes[0] = 0x21;
        // The node comes from the current mBytes. Because mBytes is replaced below, the node byte
        // carries over from the array passed in through every later call.
        settingBytes[1] = mBytes[1];  // nodeId
        settingBytes[2] = 0x0B;
        settingBytes[3] = (byte)splitIndex;

        switch (splitIndex) {
            case 0:
                settingBytes[4] = 0x01;
                settingBytes[5] = 0x00;
                settingBytes[6] = 0x00;
                settingBytes[7] = 0x00;
                break;
            case 1:
                settingBytes[4] = 0x01;
                settingBytes[5] = 0x00;
                settingBytes[6] = 0x02;
                settingBytes[7] = 0x00;
                break;
            case 2:
                settingBytes[4] = 0x01;
                settingBytes[5] = 0x00;
                settingBytes[6] = 0x02;
                settingBytes[7] = 0x03;
                break;

            case 3:
                settingBytes[4] = 0x01;
                settingBytes[5] = 0x02;
                settingBytes[6] = 0x03;
                settingBytes[7] = 0x04;
                break;

            case 4:
                settingBytes[4] = 0x01;
                settingBytes[5] = 0x02;
                settingBytes[6] = 0x00;
                settingBytes[7] = 0x00;
                break;

            case 5:
                settingBytes[4] = 0x01;
                settingBytes[5] = 0x02;
                settingBytes[6] = 0x00;
                settingBytes[7] = 0x03;
                break;
        }

        mBytes = settingBytes;

        return settingBytes;
    }

    private int getPageSplitResId(int index) {
        // Positions 0 to 5 map to one icon each; any other position falls back to the same icon as
        // position 0.
        int ret = R.drawable.ic_sp_1_s;

        switch (index) {
            case 0:
                ret = R.drawable.ic_sp_1_s;
                break;
            case 1:
                ret = R.drawable.ic_sp_2_lr;
                break;
            case 2:
                ret = R.drawable.ic_sp_3_lr;
                break;
            case 3:
                ret = R.drawable.ic_sp_4;
                break;
            case 4:
                ret = R.drawable.ic_sp_2;
                break;
            case 5:
                ret = R.drawable.ic_sp_3;
                break;
        }

        return ret;
    }
}
