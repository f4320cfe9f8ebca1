/*
 * Builds the app's main menu as a ListView made in code, with no layout file. Row titles and
 * target screens come from two parallel arrays matched by position, and a tap asks MWMainActivity
 * to open that screen. Each time the screen resumes, the action bar title goes back to the app
 * name.
 */
package com.miviria.ionsport.frgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.frgs.utils.FragUtils.FragID;
import com.miviria.ionsport.frgs.utils.MWFragment;

/**
 * The first screen: a list of the app's screens; a tap opens one on top of the list.
 */
public class MoreOptionFragmentNew extends MWFragment {
    private static final String TAG = "MoreOptionFragmentNew";

    /**
     * This must stay the same length and order as TITLES, with 14 entries each, because a tapped
     * row's position indexes both arrays.
     */
    private static final FragID[] SCREENS = {FragID.WORKOUT_SETUP, FragID.TEMP_SENSOR, FragID.GPS_WATCH, FragID.VR_CONNECT, FragID.MY_COUPONS,
            FragID.MY_RACE_LIST, FragID.CHALLENGE, FragID.WALL, FragID.SHOES, FragID.MALL, FragID.MALL_ORDER, FragID.FRIEND_SEARCH, FragID.SETTING, FragID.USER_TERM};
    /**
     * These titles are resolved to strings each time the view is created.
     */
    private static final int[] TITLES = {R.string.workout_setup, R.string.sensors, R.string.device_scan, R.string.vr_setting, R.string.my_coupons,
            R.string.race_header_tab_my, R.string.challenges, R.string.wall, R.string.user_shoes, R.string.mall, R.string.orders, R.string.friend_search, R.string.setting, R.string.privacy_policy};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<>(getActivity(), R.layout.item_more_option, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((MWMainActivity) getActivity()).replaceFragment(SCREENS[position], true, true, null);
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        // This resets the title on every return to the list, not only the first time it is shown.
        super.onResume();
        ((MWMainActivity) getActivity()).getSupportActionBar().setTitle(R.string.app_name);
    }
}
