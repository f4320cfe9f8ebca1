/*
 * ListView adapter over the ChallengeUser rows of one challenge. Rows arrive through add(). Each
 * row, header rows included, is drawn by a new ChallengerItemView that receives the row and the
 * ChallengeInfo given to the constructor.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.miviria.ionsport.views.ChallengerItemView;

import java.util.ArrayList;

public class ChallengerAdapter extends BaseAdapter {
    private static final String TAG = "ChallengeAdapter";

    private Context mContext;
    private ArrayList<ChallengeUser> mList;
    /**
     * The single challenge shared by every row's view, fixed at construction.
     */
    private ChallengeInfo challengeInfo;

    public ChallengerAdapter(Context context, ChallengeInfo info) {
        mContext = context;
        challengeInfo = info;
    }

    /**
     * The first call adopts the caller's list itself, and clearAll is ignored on that call. If
     * that list is null, the next call adopts its list instead. Later calls clear if asked, then
     * append.
     */
    public void add(ArrayList<ChallengeUser> list, boolean clearAll) {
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
     * Empties the rows without notifying, so the list view stays unchanged until something else
     * notifies it, such as the next add.
     */
    public void clear() {
        if (mList != null) mList.clear();
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public ChallengeUser getItem(int position) {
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
        // Header rows from ChallengeUser.getInstances reach the same item view as user rows. They
        // carry only the header text and 0 or null in every other field.
        ChallengeUser user = getItem(position);
        ChallengerItemView challengerItem = new ChallengerItemView(mContext, convertView, user, challengeInfo);
        return challengerItem.getView();
    }
}
