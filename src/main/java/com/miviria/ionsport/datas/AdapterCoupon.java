/*
 * Shows coupons in a RecyclerView, each with its title, its content, and a line formatted from its
 * expiry date and code. add can clear the list before appending, and it always redraws every row.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.R;

import java.util.ArrayList;

/**
 * The user's coupons, one item_coupon row each.
 */
public class AdapterCoupon extends RecyclerView.Adapter<AdapterCoupon.ViewHolder> {
    private static final String TAG = "AdapterCoupon";
    private final Context mContext;
    private final ArrayList<MyCoupon> mList;

    public AdapterCoupon(Context context, ArrayList<MyCoupon> list) {
        mContext = context;
        mList = list;
    }

    /**
     * A null list adds nothing.
     */
    public void add(ArrayList<MyCoupon> list, boolean isClear) {
        // The clear runs even when list is null, so add(null, true) empties the list.
        if (isClear)
            mList.clear();
        if (list != null)
            mList.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_coupon, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MyCoupon coupon = mList.get(position);
        holder.title.setText(coupon.title);
        holder.content.setText(coupon.content);
        // R.string.coupon_expire takes two arguments: the expiry date first, then the code.
        holder.expire.setText(mContext.getString(R.string.coupon_expire, coupon.expireDate, coupon.code));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, content, expire;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.itemCoupon_title);
            content = v.findViewById(R.id.itemCoupon_content);
            expire = v.findViewById(R.id.itemCoupon_expire);
        }
    }
}
