/*
 * ListView adapter over ChallengeInfo rows such as those built by ChallengeInfo.getInstances.
 * add() supplies or replaces the rows and refreshes the list. getView picks a view wrapper from
 * each row's status: future rows get ChallengeFutureView, past rows get ChallengePastView, and any
 * other status gets ChallengeNowView. Section header rows carry the future or past status, so they
 * go through those same wrappers.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miviria.ionsport.views.ChallengeFutureView;
import com.miviria.ionsport.views.ChallengeNowView;
import com.miviria.ionsport.views.ChallengePastView;

import java.util.ArrayList;

public class ChallengeAdapter extends BaseAdapter {
    private static final String TAG = "ChallengeAdapter";

    private Context mContext;
    private ArrayList<ChallengeInfo> mList;
    /**
     * These fields only hold the wrapper most recently built in getView, and each call replaces
     * them.
     */
    private ChallengeNowView challengeNowView;
    private ChallengeFutureView challengeFutureView;
    private ChallengePastView challengePastView;

    public ChallengeAdapter(Context context) {
        mContext = context;
    }

    /**
     * The first call keeps the caller's list itself rather than a copy, so a later clear or add
     * changes that list, and clearAll has no effect on that call. If the first list is null, mList
     * stays null and the next call adopts its list.
     */
    public void add(ArrayList<ChallengeInfo> list, boolean clearAll) {
        if (mList == null) {
            mList = list;
        } else {
            if (clearAll) {
                mList.clear();
            }
            if (list != null) {
                mList.addAll(list);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Does not call notifyDataSetChanged, so the list view keeps showing the old rows until
     * something else notifies it, such as the next add.
     */
    public void clear() {
        if (mList != null) mList.clear();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public ChallengeInfo getItem(int position) {
        if (position >= 0 && position < mList.size()) {
            return mList.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChallengeInfo info = getItem(position);
        if (info.getChallengeStatus() == ChallengeInfo.STATUS_FUTURE) {
            challengeFutureView = new ChallengeFutureView(mContext, convertView, info);
            return challengeFutureView.getView();
        }else if (info.getChallengeStatus() == ChallengeInfo.STATUS_PAST) {
            challengePastView = new ChallengePastView(mContext, convertView, info);
            return challengePastView.getView();
        }
        // Rows whose status is neither future nor past land here, including STATUS_NOW and the
        // default -1.
        challengeNowView = new ChallengeNowView(mContext, convertView, info);
        return challengeNowView.getView();
    }
}
