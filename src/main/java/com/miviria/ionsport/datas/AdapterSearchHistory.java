/*
 * Shows stored search keys as tappable rows. Tapping a row moves that key to the front of the keys
 * kept in the main activity's preference store and saves the reordered list. It then redraws this
 * adapter from that list and opens the mall group list screen with the key. The preference store
 * is reached through the context, so the context must be the main activity.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.util.ArrayList;

public class AdapterSearchHistory extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = AdapterSearchHistory.class.getSimpleName();
    private Context mContext;
    private ArrayList<String> mList;
    private MwPref mwPref;

    /**
     * The context is cast to MWMainActivity here and again on tap, so any other context throws
     * ClassCastException.
     */
    public AdapterSearchHistory(Context mContext, ArrayList<String> mList) {
        this.mContext = mContext;
        mwPref = ((MWMainActivity) mContext).getPref();
        this.mList = mList;
    }
    @Override
    public int getItemCount() {
        // A null list shows zero rows rather than failing.
        return (mList != null) ? mList.size() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new ViewHolderHistory(LayoutInflater.from(mContext).inflate(R.layout.item_history_textview, null));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolderHistory) {
            final String searchKey = mList.get(position);
            ViewHolderHistory viewHolderHistory = (ViewHolderHistory) viewHolder;
            viewHolderHistory.textView.setText(searchKey);
            viewHolderHistory.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        prepareSearch(searchKey);
                }
            });
        }
    }

    /**
     * Reorders by removing the key at its found index and reinserting it at 0. For example, stored
     * keys [a, b, c] with c tapped become [c, a, b], which is saved and shown before navigation.
     */
    private void prepareSearch(String key){
        ArrayList<String> list = mwPref.getCategorySearchKeys();
        int idx = list.indexOf(key);
        String str = list.remove(idx);
        list.add(0, str);
        mwPref.tempCategorySearchKeys(list);
        add(list, true);
        ((MWMainActivity) mContext).replaceFragment(FragUtils.FragID.MW_MALL_GROUP_LIST, false, true, key);
    }

    /**
     * With no current list, the given one is adopted as is. Otherwise clean empties the rows
     * first, and a null list only clears. Every row is redrawn afterwards.
     */
    public void add(ArrayList<String> list, boolean clean) {
        if (mList == null) mList = list;
        else {
            if (clean) mList.clear();
            if (list != null) mList.addAll(list);
        }
        notifyDataSetChanged();
    }

    class ViewHolderHistory extends RecyclerView.ViewHolder {
        protected TextView textView;

        public ViewHolderHistory(View v) {
            super(v);
            textView = (TextView) v.findViewById(R.id.itemHistoryTextView_content);
        }
    }
}
