/*
 * Working replacement for the PagerSlidingTabStrip library (not served by a registry): only the
 * members the app calls. A row of tabs titled by the pager adapter's page titles; a tap selects
 * its page, and the tab of the current page is marked selected.
 */
package com.library.tabstrip;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

/**
 * Builds one equal-width TextView tab per adapter page in setViewPager, using the size, typeface
 * and colour stored before that call. A tap sets the pager's page, and a page-change listener
 * added to the pager highlights the selected tab. Style or page-count changes made later leave the
 * existing tabs as they are.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout tabs;
    private int textSizePx = 0;
    private int textColor = 0xFF000000;
    private Typeface typeface = Typeface.DEFAULT;
    private int typefaceStyle = Typeface.NORMAL;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** In pixels. */
    public void setTextSize(int textSizePx) {
        this.textSizePx = textSizePx;
    }

    public void setTypeface(Typeface typeface, int style) {
        this.typeface = typeface;
        this.typefaceStyle = style;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setViewPager(final ViewPager pager) {
        tabs.removeAllViews();
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(pager.getAdapter().getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(padding, padding, padding, padding);
            tab.setTextColor(textColor);
            tab.setTypeface(typeface, typefaceStyle);
            if (textSizePx > 0) tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            tabs.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        select(pager.getCurrentItem());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                select(position);
            }
        });
    }

    private void select(int position) {
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabs.getChildAt(i).setSelected(i == position);
            tabs.getChildAt(i).setBackgroundColor(i == position ? 0x331E6FB8 : 0);
        }
    }
}
