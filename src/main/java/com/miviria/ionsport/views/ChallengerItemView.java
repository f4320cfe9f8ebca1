/*
 * Fills an item_challenger row for one participant entry. An entry with a non-null header becomes
 * a section title, named through ChallengeRowView.sectionName. Any other entry shows its place,
 * its name and its value against the challenge goal. A row is inflated only when no view is
 * passed, so an adapter can hand in a recycled row. Both branches set the visibility of the header
 * and of the content, so a recycled row shows only the part that fits its new entry.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.ChallengeInfo;
import com.miviria.ionsport.datas.ChallengeUser;

/**
 * Binds one ChallengeUser to an item_challenger row, reusing a passed-in row when given: a section
 * header, or a participant's place, name and value (with what is left while not finished).
 */
public class ChallengerItemView {
    private static final String TAG = ChallengerItemView.class.getSimpleName();

    private final View mView;

    public ChallengerItemView(Context context, View v, ChallengeUser user, ChallengeInfo info) {
        if (v == null)
            v = LayoutInflater.from(context).inflate(R.layout.item_challenger, null);
        mView = v;
        TextView header = v.findViewById(R.id.itemChallenger_header);
        View content = v.findViewById(R.id.itemChallenger_content);
        // A non-null header decides the branch. Participant entries carry null here.
        boolean isHeader = user.getHeader() != null;
        header.setVisibility(isHeader ? View.VISIBLE : View.GONE);
        content.setVisibility(isHeader ? View.GONE : View.VISIBLE);
        if (isHeader) {
            header.setText(ChallengeRowView.sectionName(context, user.getHeader()));
            // Returns early: the content fields keep whatever a recycled row held, but they are
            // gone from view.
            return;
        }
        ((TextView) v.findViewById(R.id.itemChallenger_index)).setText(String.valueOf(user.getIndex()));
        ((TextView) v.findViewById(R.id.itemChallenger_name)).setText(user.getUserName());
        // Formats the value over the goal, such as "42.5 / 100.0". The ChallengeInfo argument
        // supplies only the goal.
        String value = context.getString(R.string.challenger_value, user.getCurrentValue(), info.getChallengeGoal());
        // Only users who have not finished get the remainder appended, so 42.5 of 100 reads "42.5
        // / 100.0 · 57.5 to go", while other rows stop at the goal.
        if (user.getChallengeStatus() == ChallengeUser.STATUS_NOT_FINISH)
            value += " · " + context.getString(R.string.challenge_remain, user.getRemainValue());
        ((TextView) v.findViewById(R.id.itemChallenger_value)).setText(value);
    }

    public View getView() {
        return mView;
    }
}
