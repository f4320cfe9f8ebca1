/*
 * Fills the detail line of an ended challenge row with its end date and whether the goal was
 * reached, or how much was left.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.ChallengeInfo;
import com.miviria.ionsport.utils.consts.Consts;

/**
 * An ended challenge: its end date and whether the user reached the goal.
 */
public class ChallengePastView extends ChallengeRowView {
    public ChallengePastView(Context context, View v, ChallengeInfo info) {
        super(context, v, info);
    }

    @Override
    void bindDetail(TextView detail, ProgressBar progress) {
        // A positive remaining value means the goal was missed by that much. Zero or less counts
        // as reached, so a remainder of 0 selects the achieved string.
        String result = mInfo.getRemainValue() > 0
                ? mContext.getString(R.string.challenge_remain, mInfo.getRemainValue())
                : mContext.getString(R.string.challenge_achieved);
        // Date format type 0 fills the first placeholder and the result string built above fills
        // the second.
        detail.setText(mContext.getString(R.string.challenge_ended,
                Consts.getDateFormatWithType(mInfo.getEndTime(), 0), result));
    }
}
