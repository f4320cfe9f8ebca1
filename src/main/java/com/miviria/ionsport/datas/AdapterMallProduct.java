/*
 * Builds one card per product with its name, its formatted price and a row of coloured tag labels.
 * The mode is fixed when the adapter is made. Grid mode keeps the width from item_mall_product;
 * any other mode sets each card to 140 dp when the view is created.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.R;

import java.util.ArrayList;

/**
 * Product cards with name, price and tags: in a grid (mode 1) they fill their column, in a list
 * they have a fixed width.
 */
public class AdapterMallProduct extends RecyclerView.Adapter<AdapterMallProduct.ViewHolder> {
    private static final String TAG = "AdapterMallProduct";
    /**
     * Any mode other than 1, including the 0 that the two-argument constructor passes, gives the
     * fixed-width list layout.
     */
    public static final int MODE_GRID = 1;

    private final Context mContext;
    private final ArrayList<MallProduct> mList;
    private final int mMode;

    public AdapterMallProduct(Context context, ArrayList<MallProduct> list, int mode) {
        mContext = context;
        mList = list;
        mMode = mode;
    }

    public AdapterMallProduct(Context context, ArrayList<MallProduct> list) {
        this(context, list, 0);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_mall_product, parent, false);
        if (mMode != MODE_GRID)
            v.getLayoutParams().width = (int) (140 * mContext.getResources().getDisplayMetrics().density);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MallProduct product = mList.get(position);
        holder.name.setText(product.getName());
        holder.price.setText(mContext.getString(R.string.product_price, product.getPrice()));
        // Holders are reused, so the tags of the product shown before are removed first; without
        // this they would pile up.
        holder.tags.removeAllViews();
        for (ProductTag tag : product.getTags()) {
            TextView view = new TextView(mContext);
            view.setText(tag.getTitle());
            // Color.parseColor throws on text it can't read, so tag colours must come in a form it
            // accepts, such as #RRGGBB.
            view.setBackgroundColor(Color.parseColor(tag.getColorBackground()));
            view.setTextColor(Color.parseColor(tag.getColorFront()));
            // setPadding takes pixels, not dp.
            view.setPadding(8, 2, 8, 2);
            holder.tags.addView(view);
        }
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows.
        return mList != null ? mList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, price;
        LinearLayout tags;

        ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.itemMallProduct_name);
            price = v.findViewById(R.id.itemMallProduct_price);
            tags = v.findViewById(R.id.itemMallProduct_tags);
        }
    }
}
