/*
 * Fills an item_friend row with a friend's name and city, and makes a tap on the row open that
 * friend's race list in MWMainActivity. A null friend gives blank texts and sets a null click
 * listener, which also clears a listener left on a recycled row.
 */
package com.miviria.ionsport.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.Friend;
import com.miviria.ionsport.frgs.HomeFragment;
import com.miviria.ionsport.frgs.utils.FragUtils;

/**
 * Binds one Friend to an item_friend row, reusing a passed-in row when given. A tap opens the
 * person's races.
 */
public class FriendItemView {
    private static final String TAG = FriendItemView.class.getSimpleName();

    private final View mView;

    public FriendItemView(final Context context, View v, final Friend friend) {
        if (v == null)
            v = LayoutInflater.from(context).inflate(R.layout.item_friend, null);
        mView = v;
        TextView name = v.findViewById(R.id.itemFriend_name);
        TextView city = v.findViewById(R.id.itemFriend_city);
        name.setText(friend == null ? "" : friend.getName());
        city.setText(friend == null ? "" : friend.getCity());
        // The listener captures both friend and context. context must be an MWMainActivity, or the
        // cast inside onClick throws when the row is tapped.
        v.setOnClickListener(friend == null ? null : new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Builds a Personal from this friend's uid and name, then opens MY_RACE_LIST with
                // it. The two booleans given to replaceFragment are passed as they stand.
                HomeFragment.Personal personal = new HomeFragment.Personal(friend.getUid(), friend.getName(), false);
                ((MWMainActivity) context).replaceFragment(FragUtils.FragID.MY_RACE_LIST, false, true, personal);
            }
        });
    }

    public View getView() {
        return mView;
    }
}
