package com.miviria.ionsport.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.ChallengeInfo;

/**
 * Binds one ChallengeInfo to an item_challenge row, reusing a passed-in row when given. A header
 * row shows its section's name; a challenge row its name and the detail its section shows.
 */
abstract class ChallengeRowView {
    final Context mContext;
    final ChallengeInfo mInfo;
    private final View mView;

    ChallengeRowView(Context context, View v, ChallengeInfo info) {
        mContext = context;
        mInfo = info;
        if (v == null) {
            v = LayoutInflater.from(context).inflate(R.layout.item_challenge, null);
        }
        mView = v;
        TextView header = v.findViewById(R.id.itemChallenge_header);
        View content = v.findViewById(R.id.itemChallenge_content);
        boolean isHeader = info.getChallengeHeader() != null;
        header.setVisibility(isHeader ? View.VISIBLE : View.GONE);
        content.setVisibility(isHeader ? View.GONE : View.VISIBLE);
        if (isHeader) {
            header.setText(sectionName(context, info.getChallengeHeader()));
        } else {
            ((TextView) v.findViewById(R.id.itemChallenge_name)).setText(info.getChallengeName());
            ProgressBar progress = v.findViewById(R.id.itemChallenge_progress);
            progress.setVisibility(View.GONE);
            bindDetail((TextView) v.findViewById(R.id.itemChallenge_detail), progress);
        }
    }

    abstract void bindDetail(TextView detail, ProgressBar progress);

    public View getView() {
        return mView;
    }

    /**
     * The display string of a section key: the string resource of that name.
     */
    static String sectionName(Context context, String key) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : key;
    }
}
