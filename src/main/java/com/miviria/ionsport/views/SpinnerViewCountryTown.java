/*
 * Lets the user pick a county and then a town from a map of county names to town lists, starting
 * from the billing address in a MallOrderInfo. The constructor swaps the fixed default pair for
 * that address wherever its parts are set. initViews then fills the county spinner from the map
 * keys and selects the starting county. Each county choice rebuilds the town adapter through
 * setSpinnerTown, and the towns field it fills is the list that getTownIndexByName searches.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterSpinnerSimple;
import com.miviria.ionsport.datas.MallOrderInfo;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Two linked spinners. Picking a county in spinnerCounty rebuilds the town list in spinnerTown,
 * and every selection reports the current county and town pair to the listener.
 */
public class SpinnerViewCountryTown extends RelativeLayout {
    private static final String TAG = SpinnerViewCountryTown.class.getSimpleName();

    private SpinnerViewCountryTown spinnerViewCountryTown;

    private Context mContext;
    private LinearLayout layoutCounty;
    private TextView textViewCounty;
    private Spinner spinnerCounty;
    private LinearLayout layoutTown;
    private TextView textViewTown;
    private Spinner spinnerTown;

    /**
     * These fixed values are used only when the order info has no billing county or town.
     */
    private String currentCounty = "臺東縣";
    private String currentTown = "池上鄉";

    private MallOrderInfo orderInfo;
    private HashMap<String, ArrayList<String>> mList;

    private ArrayList<String> countries;
    private ArrayList<String> towns;
    private AdapterSpinnerSimple adapterSpinnerSimpleCountry, adapterSpinnerSimpleTown;

    private SpinnerViewListener listener = null;

    public interface SpinnerViewListener {
        void onSelect(String county, String town);
    }

    public void setSpinnerViewListener(SpinnerViewListener listener) {
        this.listener = listener;
    }

    public SpinnerViewCountryTown(Context context, AttributeSet attrs, MallOrderInfo info, HashMap<String, ArrayList<String>> mList) {
        super(context, attrs);
        inflate(getContext(), R.layout.spinner_view_country_town, this);
        mContext = context;
        this.mList = mList;
        orderInfo = info;

        if(orderInfo.getBilling_address_v2_1() != null){
            currentCounty = orderInfo.getBilling_address_v2_1();
        }
        if(orderInfo.getBilling_address_v2_2() != null){
            currentTown = orderInfo.getBilling_address_v2_2();
        }
        Log.e(TAG, "init " + currentCounty + ", " + currentTown);

        findViews();
        initViews();
    }

    private void findViews() {
        layoutCounty = (LinearLayout) findViewById(R.id.spinnerViewCC_layout1);
        textViewCounty = (TextView) findViewById(R.id.spinnerViewCC_title1);
        spinnerCounty = (Spinner) findViewById(R.id.spinnerViewCC_item1);
        layoutTown = (LinearLayout) findViewById(R.id.spinnerViewCC_layout2);
        textViewTown = (TextView) findViewById(R.id.spinnerViewCC_title2);
        spinnerTown = (Spinner) findViewById(R.id.spinnerViewCC_item2);
    }

    private void initViews() {

        // Counties come from the map's key set, so their order follows HashMap iteration and is
        // not sorted.
        countries = getCountries(mList); //縣市
        adapterSpinnerSimpleCountry = new AdapterSpinnerSimple(mContext, countries);
        spinnerCounty.setAdapter(adapterSpinnerSimpleCountry);
        spinnerCounty.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String item = parent.getItemAtPosition(position).toString();
                if(parent.getChildAt(0) != null){
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
                }

                // The listener hears the new county paired with the town held from the previous
                // county, because setSpinnerTown has not yet rebuilt the town list.
                currentCounty = item;
                if(listener != null){
                    listener.onSelect(currentCounty, currentTown);
                }
                setSpinnerTown();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        setDefaultCountyWithTown();
    }

    /**
     * An empty map makes countries.get(0) throw IndexOutOfBoundsException. The fallback makes sure
     * the county is a key, so getCountyIndexByName does not return -1 and getTownsByCountyName
     * finds a list.
     */
    private void setDefaultCountyWithTown(){
        // A county that is not in the list falls back to the first one.
        if(!mList.containsKey(currentCounty)) currentCounty = countries.get(0);
        spinnerCounty.setSelection(getCountyIndexByName(currentCounty)); //設定縣市＆更新
        setSpinnerTown();
    }

    /**
     * Each county gets a new adapter, and the kept currentTown is selected if the new list
     * contains it. Otherwise index 0 is selected, so moving to a county whose list lacks the old
     * town lands on that county's first town.
     */
    private void setSpinnerTown(){
        adapterSpinnerSimpleTown = new AdapterSpinnerSimple(mContext, getTownsByCountyName(currentCounty)); //市區
        spinnerTown.setAdapter(adapterSpinnerSimpleTown);
        spinnerTown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String item = parent.getItemAtPosition(position).toString();
                if(parent.getChildAt(0) != null){
                    ((TextView) parent.getChildAt(0)).setTextColor(Color.BLACK);
                }

                // setSpinnerTown tries to keep this town selected after the next county change.
                currentTown = item;
                if(listener != null){
                    listener.onSelect(currentCounty, currentTown);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinnerTown.setSelection(getTownIndexByName(currentTown));
    }

    /**
     * The list is also stored in towns, which getTownIndexByName reads, so this must run before
     * it. A county missing from the map gives null, and the size log then throws
     * NullPointerException.
     */
    private ArrayList<String> getTownsByCountyName(String c){ //根據 縣市名 取 鄉鎮
        towns = mList.get(c);

        Log.e(TAG, "getTownsByCountyName>> " + c);
        Log.e(TAG, "    >> " + towns.size());
        return towns;
    }

    private int getTownIndexByName(String t){ //根據 鄉鎮名 取 鄉鎮清單Idx
        int idx = 0;
        Log.e(TAG, "getTownIndexByName town>> " + t);
        idx = towns.indexOf(t);
        if(idx < 0) idx = 0;
        Log.e(TAG, "getTownIndexByName  >> " + idx);
        return idx;
    }

    /**
     * Returns -1 for a county not in the list. setDefaultCountyWithTown avoids this by applying
     * its fallback first.
     */
    private int getCountyIndexByName(String c){ //根據 縣市名 取 縣市清單Idx
        int idx = 0;
        idx = countries.indexOf(c);
        Log.e(TAG, "getCountyIndexByName>> " + idx);
        return idx;
    }

    private ArrayList<String> getCountries(HashMap<String, ArrayList<String>> mlist){ //取得所有縣市
        ArrayList<String> countries = new ArrayList<>();
        for (String county : mlist.keySet()) { //所有的key (縣市名)
            countries.add(county);
        }
        return countries;
    }

}
