/*
 * Hosts four swipeable record lists (hot, located, friends, event share), each a
 * WallRecordFragment, under a tab strip, with the last selected page kept in MwPref. Each tab gets
 * a callback for choosing or taking a photo. The tab that asked is remembered, so
 * prepareLeaveComment later hands the comment and photo file back to it. The pager adapter
 * reattaches that callback to tabs the child fragment manager restores.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.utils.prefs.MwPref;
import com.miviria.ionsport.views.RecordView;
import com.library.tabstrip.PagerSlidingTabStrip;

import java.io.File;
import java.util.ArrayList;

public class WallFragment extends MWFragment {

    private final static String TAG = WallFragment.class.getSimpleName();

    private Context mContext;
    private MwPref mwPref;

    private ViewPager pager;
    private PagerSlidingTabStrip tab;

    /**
     * The tab that last asked for a photo; until one does, it is null and prepareLeaveComment does
     * nothing.
     */
    private WallRecordFragment wallRecordFragment;

    public static WallFragment newInstance() {
        return new WallFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        // The same pref that initViews later reads through the activity.
        mwPref = ((MWMainActivity) activity).getPref();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_wall, container, false);
        return view;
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
        ((MWMainActivity) getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        ((MWMainActivity) getActivity()).removeFrag(this);
    }

    @Override
    public int msgId() {
        // Uses 0 as its message id, and msgDispatch ignores every message.
        return 0;
    }

    @Override
    public void msgDispatch(Message msg) {}

    private void findViews(View view) {

        pager = (ViewPager) view.findViewById(R.id.wallFrag_pager);
        tab = (PagerSlidingTabStrip) view.findViewById(R.id.wallFrag_pagerTab);

    }

    private void initViews() {

        tab.setTextSize((int) mwPref.convertPixelToDp(100f));
        tab.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
        tab.setTextColor(Color.BLACK);

        ArrayList<String> titles = new ArrayList<String>();
        ArrayList<Fragment> frags = new ArrayList<Fragment>();

        // Titles and fragments are parallel lists; entry i of one must describe entry i of the
        // other.
        titles.add(mContext.getResources().getString(R.string.tab_new));
        titles.add(mContext.getResources().getString(R.string.tab_local));
        titles.add(mContext.getResources().getString(R.string.tab_friends));
        titles.add(mContext.getResources().getString(R.string.tab_experience));

        frags.add(newTab(RecordView.RecordType.HOT));
        frags.add(newTab(RecordView.RecordType.LOCATE));
        frags.add(newTab(RecordView.RecordType.FRIEND));
        frags.add(newTab(RecordView.RecordType.EVENT_SHARE));

        // Uses the child fragment manager because the tabs are nested inside this fragment.
        WallPageAdapter adapter = new WallPageAdapter(getChildFragmentManager(), titles, frags);

        pager.setAdapter(adapter);

        final MwPref pref = ((MWMainActivity) mContext).getPref();

        int position = pref.getWallPagePosition();
        // The saved page is restored before the listener is added, so restoring it does not write
        // it back.
        pager.setCurrentItem(position);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Every selected page is saved, so reopening the wall starts on the page last
                // viewed.
                pref.setWallPagePosition(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Called after the adapter is set, so the strip can read titles through getPageTitle.
        tab.setViewPager(pager);
    }

    private WallRecordFragment newTab(final RecordView.RecordType type) {
        WallRecordFragment frag = WallRecordFragment.newInstance(type);
        // Both callbacks record which tab asked before starting the photo flow, so the result is
        // routed back to that tab.
        frag.setupWallRecordEvent(new WallRecordFragment.WallRecordEvent() {
            @Override
            public void choosePhoto(WallRecordFragment which) {
                wallRecordFragment = which;
                ((MWMainActivity) mContext).sendChoosePhotoIntent();
            }

            @Override
            public void takePicture(WallRecordFragment which) {
                wallRecordFragment = which;
                ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.CHAT_TAKE_PICTURE, true, true, TAG);
            }
        });

        return frag;
    }

    public void prepareLeaveComment(String comment, File photoFile) {
        if(wallRecordFragment != null) {
            wallRecordFragment.prepareLeaveComment(comment, photoFile);
        }
    }

    public class WallPageAdapter extends FragmentPagerAdapter {

        private ArrayList<String> titles;
        private ArrayList<Fragment> frags;

        public WallPageAdapter(FragmentManager fm, ArrayList<String> titles, ArrayList<Fragment> frags) {
            super(fm);

            this.titles = titles;
            this.frags = frags;
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the prebuilt instance; FragmentPagerAdapter calls getItem only when its
            // manager holds no fragment for that position.
            return frags.get(position);
        }

        @Override
        public int getCount() {
            return frags.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // After a recreation the child fragment manager hands back the tab it restored, not
            // the one in frags: it gets that tab's photo events.
            WallRecordFragment tab = (WallRecordFragment) super.instantiateItem(container, position);
            // The callback is taken from the prebuilt tab at the same position, which newTab has
            // already set up.
            tab.setupWallRecordEvent(((WallRecordFragment) frags.get(position)).wallRecordEvent);
            return tab;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes the pager treat every item as changed whenever
            // notifyDataSetChanged is called.
            return POSITION_NONE;
        }
    }

}
