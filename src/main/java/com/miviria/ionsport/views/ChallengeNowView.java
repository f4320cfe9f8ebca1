/*
 * Fills the detail line of a running challenge row with the user's current value, the goal and a
 * progress bar. bindDetail runs inside the superclass constructor, so it may use only mContext and
 * mInfo, which that constructor sets first.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.ChallengeInfo;

/**
 * A running challenge: the user's value against the goal and its progress bar.
 */
public class ChallengeNowView extends ChallengeRowView {
    public ChallengeNowView(Context context, View v, ChallengeInfo info) {
        super(context, v, info);
    }

    @Override
    void bindDetail(TextView detail, ProgressBar progress) {
        // The superclass hides the bar before every bind, so a reused row shows the bar only while
        // it holds a running challenge.
        progress.setVisibility(View.VISIBLE);
        // The bar and the text below both use the percent cast to int, so a fraction is cut off in
        // both places in the same way.
        progress.setProgress((int) mInfo.getCurrentValuePercent());
        detail.setText(mContext.getString(R.string.challenge_progress, mInfo.getCurrentValue(),
                mInfo.getChallengeGoal(), (int) mInfo.getCurrentValuePercent()));
    }
}
