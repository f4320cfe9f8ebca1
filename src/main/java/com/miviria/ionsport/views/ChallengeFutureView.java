/*
 * Fills the detail line of an upcoming challenge row with its start date and the number of people
 * who have joined. ChallengeRowView hides the progress bar before calling bindDetail, and this
 * class leaves it hidden.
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
 * A challenge to come: its start date and how many have joined.
 */
public class ChallengeFutureView extends ChallengeRowView {
    public ChallengeFutureView(Context context, View v, ChallengeInfo info) {
        super(context, v, info);
    }

    @Override
    void bindDetail(TextView detail, ProgressBar progress) {
        // Date format type 0 fills the first placeholder and the joined count fills the second.
        detail.setText(mContext.getString(R.string.challenge_starts,
                Consts.getDateFormatWithType(mInfo.getStartTime(), 0), mInfo.getTotalPeople()));
    }
}
