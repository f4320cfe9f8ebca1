/*
 * Builds the mall screen in the host activity, which must be an MWMainActivity because its
 * preferences and fragment switching are used. onViewCreated wires a horizontal history row filled
 * from the stored search keys and an empty group list, then starts two independent server
 * requests, one for groups and one for banners. Each request fills its part of the screen whenever
 * its reply arrives. A search moves the keyword to the front of the stored keys, refreshes the
 * history row and opens the product list fragment with the keyword as its argument.
 */
package com.miviria.ionsport.frgs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterMallGroup;
import com.miviria.ionsport.datas.AdapterSearchHistory;
import com.miviria.ionsport.datas.MallGroup;
import com.miviria.ionsport.datas.SlideBanner;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.MwApiTask;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.utils.prefs.MwPref;
import com.miviria.ionsport.views.SlideBannerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The mall: the slide banners, a search box over the searched keys, and the server's groups.
 */
public class MallFragment extends MWFragment {
    private static final String TAG = "MallFragment";

    /**
     * This is the host activity, kept for casting to MWMainActivity and as the adapters' and
     * requests' context.
     */
    private Context mContext;
    private MwPref mwPref;
    private EditText searchText;
    private FrameLayout layoutBanner;
    private AdapterSearchHistory adapterSearchHistory;
    private AdapterMallGroup adapterMallGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_mall, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mContext = getActivity();
        // Any other host activity throws ClassCastException here.
        mwPref = ((MWMainActivity) mContext).getPref();
        searchText = view.findViewById(R.id.mallFrag_searchText);
        layoutBanner = view.findViewById(R.id.mallFrag_banner);

        RecyclerView history = view.findViewById(R.id.mallFrag_history);
        history.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));
        // The history row starts from the keys already stored in the preferences, and search later
        // hands it the reordered list.
        adapterSearchHistory = new AdapterSearchHistory(mContext, mwPref.getCategorySearchKeys());
        history.setAdapter(adapterSearchHistory);

        RecyclerView groups = view.findViewById(R.id.mallFrag_groups);
        groups.setLayoutManager(new LinearLayoutManager(mContext));
        // The list starts empty and is filled only when the groups reply is parsed.
        adapterMallGroup = new AdapterMallGroup(mContext, new ArrayList<MallGroup>());
        groups.setAdapter(adapterMallGroup);

        view.findViewById(R.id.mallFrag_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes a box with only spaces count as empty, so search ignores it.
                search(searchText.getText().toString().trim());
            }
        });
        // The two replies can arrive in either order, and neither depends on the other.
        loadGroups();
        loadBanners();
    }

    /**
     * The keyword goes to the front of the searched keys, once, and its products open.
     */
    private void search(String keyword) {
        if (TextUtils.isEmpty(keyword))
            return;
        ArrayList<String> keys = mwPref.getCategorySearchKeys();
        // Removing before inserting keeps a repeated keyword from being stored twice, for example
        // ["shoes", "bike"] searched for "bike" becomes ["bike", "shoes"].
        keys.remove(keyword);
        keys.add(0, keyword);
        mwPref.tempCategorySearchKeys(keys);
        adapterSearchHistory.add(keys, true);
        ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.MW_MALL_GROUP_LIST, false, true, keyword);
    }

    private void loadGroups() {
        MwApiTask task = new MwApiTask(mContext, "get_mall_groups.php");
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                try {
                    // The reply must be a JSON object, and a malformed one is only logged, leaving
                    // the list empty.
                    JSONObject ret = new JSONObject(data);
                    adapterMallGroup.add(MallGroup.getInstances(ret.optJSONArray("groups")), true);
                    JSONObject banner = ret.optJSONObject("banner");
                    // The banner object is optional, and when it is missing only the groups are
                    // shown.
                    if (banner != null)
                        adapterMallGroup.addBanner(MallGroup.newInstance(banner));
                } catch (JSONException e) {
                    Log.e(TAG, "groups>> " + e);
                }
            }
        });
        task.execute();
    }

    private void loadBanners() {
        MwApiTask task = new MwApiTask(mContext, "get_slide_banners.php");
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                try {
                    ArrayList<SlideBanner> banners = SlideBanner.getInstances(new JSONArray(data));
                    // isAdded keeps the reply from adding a view after the fragment has left its
                    // activity, and an empty array adds no banner view.
                    if (!banners.isEmpty() && isAdded())
                        layoutBanner.addView(new SlideBannerView(mContext, null, banners));
                } catch (JSONException e) {
                    Log.e(TAG, "banners>> " + e);
                }
            }
        });
        task.execute();
    }
}
