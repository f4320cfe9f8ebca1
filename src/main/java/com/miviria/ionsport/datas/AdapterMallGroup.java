/*
 * Feeds a RecyclerView of mall sections in which each MallGroup picks one of three row layouts
 * through its view type: a horizontal strip of banner sliders, a two-column product grid sized
 * from the screen height, or a horizontal product list. onCreateViewHolder inflates the layout for
 * the type, and onBindViewHolder tests the holder's class to fill it. Every bind builds a fresh
 * nested adapter for the group's sliders or products. Grid and list rows share a "more" link that
 * opens the group list fragment through the hosting MWMainActivity. The list is held by reference
 * and is replaced or extended through add and addBanner, each of which redraws every row.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.utils.MyGridLayoutManager;
import com.miviria.ionsport.utils.prefs.MwPref;

import java.util.ArrayList;

public class AdapterMallGroup extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final String TAG = AdapterMallGroup.class.getSimpleName();

    private Context mContext;
    private MwPref mwPref;

    private ArrayList<MallGroup> mList;
    private LayoutInflater mInflater;

    private AdapterMallProduct adapterMallProductH;

    private float displayH;

    private GridLayoutManager gridLayoutManager;
    private AdapterMallProduct adapterMallProduct;

    public AdapterMallGroup(Context context, ArrayList<MallGroup> data) {
        this.mContext = context;
        // The context must be an MWMainActivity, because the cast supplies the preferences here
        // and the fragment navigation later; any other context throws ClassCastException.
        this.mwPref = ((MWMainActivity) context).getPref();
        this.mList = data;
        this.mInflater = LayoutInflater.from(context);
        // The converted height is cast to int before it is stored as a float, so any fraction of a
        // pixel is dropped before grid rows are sized from it.
        this.displayH = (int) mwPref.convertDpToPixel(mwPref.getDisplayHeight());
    }

    @Override
    public int getItemCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // The type comes straight from the group, and onCreateViewHolder maps it to a layout.
        return mList != null && mList.size() > 0 ? mList.get(position).getViewType() : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder;

        // Only 2 and 0 have their own layouts, so every other value, negatives included, falls
        // through to the horizontal list.
        if (viewType == 2) {
            View view = mInflater.inflate(R.layout.view_slide_banner, parent, false);
            holder = new ViewHolderSlideBanner(view);
        } else if (viewType == 0) {
            View v = mInflater.inflate(R.layout.recycler_product_grid, parent, false);
            holder = new ViewHolderGrid(v);
        } else {
            View v = mInflater.inflate(R.layout.item_recycle_mall_group, parent, false);
            holder = new MallGroupViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The branch taken depends on the holder's class, not on the group's type, so a group is
        // drawn with the layout created for the type it reported.
        final MallGroup group = mList.get(position);

        if (holder instanceof ViewHolderSlideBanner) {
            ArrayList<MallSlider> mSliders = group.getSliders();
            ViewHolderSlideBanner mHolder = (ViewHolderSlideBanner) holder;
            // Each bind installs a new horizontal layout manager and a new slider adapter, so a
            // recycled banner row never keeps the previous group's sliders.
            mHolder.recyclerView.setHasFixedSize(true);
            LinearLayoutManager mLayoutManager = new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false);
            mHolder.recyclerView.setLayoutManager(mLayoutManager);
            mHolder.recyclerView.setAdapter(new AdapterSliderBannerMall(mContext, mSliders));
        } else if (holder instanceof ViewHolderGrid) {
            String title = group.getTitle();

            String displayMore = group.getDisplayMore();
            ViewHolderGrid mHolder = (ViewHolderGrid) holder;
            mHolder.textViewTitle.setText(title);
            // The "more" link is made visible and wired only when displayMore is exactly "1". It
            // then opens MW_MALL_GROUP_LIST with a MallProduct carrying the group's id, type and
            // titleMore as its name. A recycled holder hides it first.
            mHolder.textViewMore.setVisibility(View.GONE);
            if (displayMore != null) {
                if (displayMore.equals("1")) {
                    mHolder.textViewMore.setVisibility(View.VISIBLE);
                    mHolder.textViewMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MallProduct data = new MallProduct();
                            data.setId(group.getId());
                            data.setType(group.getType());
                            data.setName(group.getTitleMore());
                            data.setDisplayMore(1);
                            ((MWMainActivity) mContext).replaceFragment(
                                    FragUtils.FragID.MW_MALL_GROUP_LIST, false, true, data);
                        }
                    });
                }
            }
            // The nested list places two products per row, top to bottom. Auto-measure and a
            // non-fixed size let it follow its content, while the frame height set below fixes the
            // visible area.
            GridLayoutManager mLayoutManager = new MyGridLayoutManager(mContext, 2, GridLayoutManager.VERTICAL, false);
            mLayoutManager.setAutoMeasureEnabled(true);
            mHolder.recyclerViewGroup.setLayoutManager(mLayoutManager);
            mHolder.recyclerViewGroup.setHasFixedSize(false);
            // The field keeps only the adapter of the grid row bound last, because each bind
            // replaces it.
            adapterMallProduct = new AdapterMallProduct(mContext, group.getProducts(), AdapterMallProduct.MODE_GRID);
            mHolder.recyclerViewGroup.setAdapter(adapterMallProduct);

            // Each grid row takes this share of the display height
            double margin = 0.258;
            int height = (int) (displayH * margin);
            int itemCount = group.getProducts().size();
            Log.e(TAG, "itemHeight: " + height + ", productCount: " + itemCount);
            // Rows are products / 2 rounded up, so an odd count has a row for its last product.
            // For example, a 2000 px display gives 516 px per row, and 5 products size the frame
            // for 3 rows, 1548 px. No products give a height of 0.
            height = ((itemCount + 1) / 2) * height;
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, height);
            mHolder.layoutFrame.setLayoutParams(lp);
        } else {
            // The horizontal list's adapter is built without the MODE_GRID argument that the grid
            // row passes.
            adapterMallProductH = new AdapterMallProduct(mContext, group.getProducts());

            String title = group.getTitle();
            String displayMore = group.getDisplayMore();
            MallGroupViewHolder mHolder = (MallGroupViewHolder) holder;
            mHolder.textViewTitle.setText(title);
            // A listener from an earlier bind stays attached to the hidden link, because only its
            // visibility changes when displayMore is not "1".
            mHolder.textViewMore.setVisibility(View.GONE);
            if (displayMore != null) {
                if (displayMore.equals("1")) {
                    mHolder.textViewMore.setVisibility(View.VISIBLE);
                    mHolder.textViewMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MallProduct data = new MallProduct();
                            data.setId(group.getId());
                            data.setType(group.getType());
                            data.setName(group.getTitleMore());
                            data.setDisplayMore(1);
                            ((MWMainActivity) mContext).replaceFragment(
                                    FragUtils.FragID.MW_MALL_GROUP_LIST, false, true, data);
                        }
                    });
                }
            }
            // A new horizontal layout manager replaces the one from any group this holder showed
            // before.
            mHolder.recyclerViewGroup.setLayoutManager(new LinearLayoutManager(
                    mContext, RecyclerView.HORIZONTAL, false));
            mHolder.recyclerViewGroup.setAdapter(adapterMallProductH);
        }
    }

    private class MallGroupViewHolder extends RecyclerView.ViewHolder {
        protected TextView textViewTitle, textViewMore;
        protected RecyclerView recyclerViewGroup;

        public MallGroupViewHolder(View itemView) {
            super(itemView);
            textViewTitle = itemView.findViewById(R.id.itemRecycleMallGroup_title);
            recyclerViewGroup = itemView.findViewById(R.id.itemRecycleMallGroup_list);
            textViewMore = itemView.findViewById(R.id.itemRecycleMallGroup_more);
        }
    }

    private class ViewHolderGrid extends RecyclerView.ViewHolder {

        protected LinearLayout layoutFrame;
        protected TextView textViewTitle;
        protected TextView textViewMore;
        protected RecyclerView recyclerViewGroup;

        public ViewHolderGrid(View itemView) {
            super(itemView);
            layoutFrame = itemView.findViewById(R.id.recyclerProductGrid);
            textViewTitle = itemView.findViewById(R.id.recyclerProductGrid_title);
            recyclerViewGroup = itemView.findViewById(R.id.recyclerProductGrid_list);

            textViewMore = itemView.findViewById(R.id.recyclerProductGrid_more);
        }
    }

    private class ViewHolderSlideBanner extends RecyclerView.ViewHolder {
        protected RecyclerView recyclerView;

        public ViewHolderSlideBanner(View itemView) {
            super(itemView);
            recyclerView = itemView.findViewById(R.id.viewSlideBanner_list);
        }
    }

    /**
     * With no list yet, the caller's list is adopted by reference, and later calls then change
     * that same object. Otherwise the old rows are cleared if asked and a null data is skipped.
     * Passing the adapter's own list with isClearPrevious true leaves it empty, because clear runs
     * before addAll.
     */
    public void add(ArrayList<MallGroup> data, boolean isClearPrevious) {
        if (mList == null) {
            mList = data;
        } else {
            if (isClearPrevious)
                mList.clear();

            if (data != null)
                mList.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * The banner group goes in at index 0 and shifts every other group down one position. Nothing
     * stops a second call from adding a second banner row.
     */
    public void addBanner(MallGroup mallGroup) {
        if (mList == null)
            mList = new ArrayList<>();
        mList.add(0, mallGroup);
        notifyDataSetChanged();
    }

}
