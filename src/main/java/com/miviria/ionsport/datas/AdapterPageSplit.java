/*
 * Shows the split layouts, each with an image and a description, and marks the selected one
 * through its row's selected state. A tap only reports the tapped index to the listener. The mark
 * moves only when selectSplit is called, which sets the flag on exactly the item at that index and
 * clears the rest.
 */
package com.miviria.ionsport.datas;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.R;

import java.util.ArrayList;

/**
 * The split layouts in a row; a tap chooses one.
 */
public class AdapterPageSplit extends RecyclerView.Adapter<AdapterPageSplit.ViewHolder> {
    private static final String TAG = "AdapterPageSplit";

    /**
     * Implemented by the screen that owns the adapter; it receives the adapter position of the
     * tapped split.
     */
    public interface AdapterPageSplitListener {
        void onSelectSplit(int splitIndex);
    }

    private final Context mContext;
    private final ArrayList<PageSplit> mList;
    /**
     * Stays null until setAdapterListener is called; until then taps are ignored.
     */
    private AdapterPageSplitListener listener = null;

    public AdapterPageSplit(Context context, ArrayList<PageSplit> list) {
        mContext = context;
        mList = list;
    }

    public void setAdapterListener(AdapterPageSplitListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the split chosen, without telling the listener.
     */
    public void selectSplit(int splitIndex) {
        // An index outside the list, such as -1, leaves no split selected.
        for (int i = 0; i < mList.size(); i++) {
            mList.get(i).setSelectStatus(i == splitIndex);
        }
        // Both the old and the new choice change, so every row is redrawn.
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_page_split, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        PageSplit split = mList.get(position);
        holder.image.setImageResource(split.getResId());
        holder.description.setText(split.getDescription());
        // The row's selected state follows the item's flag, so styles tied to the selected state
        // show the choice.
        holder.itemView.setSelected(split.isSelectStatus());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping does not change the flags; the listener must call selectSplit for the
                // mark to move.
                if (listener != null) listener.onSelectSplit(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView image;
        TextView description;

        ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.itemPageSplit_image);
            description = v.findViewById(R.id.itemPageSplit_description);
        }
    }
}
