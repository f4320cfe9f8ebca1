package com.miviria.ionsport.datas;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The workout setup pages: run, distance run, time run, calorie run, bike, manual record.
 */
public class PageAdapterWorkoutSetup extends FragmentPagerAdapter {
    private final ArrayList<Fragment> mPages;

    public PageAdapterWorkoutSetup(FragmentManager fm, ArrayList<Fragment> pages) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mPages = pages;
    }

    @Override
    public Fragment getItem(int position) {
        return mPages.get(position);
    }

    @Override
    public int getCount() {
        return mPages.size();
    }
}
