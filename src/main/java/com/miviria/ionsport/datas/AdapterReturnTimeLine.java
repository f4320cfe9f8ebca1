/*
 * Lists the steps of a return by title. Each title's enabled state follows whether that step is
 * done, so steps not yet done are shown disabled.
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
 * The steps of a return, the done ones marked.
 */
public class AdapterReturnTimeLine extends RecyclerView.Adapter<AdapterReturnTimeLine.ViewHolder> {
    private final Context mContext;
    private final ArrayList<MallReturnTimeLine.TimeLine> mList;

    public AdapterReturnTimeLine(Context context, ArrayList<MallReturnTimeLine.TimeLine> list) {
        mContext = context;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_return_time_line, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MallReturnTimeLine.TimeLine line = mList.get(position);
        holder.title.setText(line.getTitle());
        // The enabled state is set on every bind, so a reused row never keeps the state of the
        // step it showed before.
        holder.title.setEnabled(line.isDone());
    }

    @Override
    public int getItemCount() {
        // A null list gives no rows.
        return mList != null ? mList.size() : 0;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.itemReturnTimeLine_title);
        }
    }
}
