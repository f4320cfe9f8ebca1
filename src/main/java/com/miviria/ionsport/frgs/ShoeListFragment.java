/*
 * Builds a ListView in code, binds it to an adapter over the shoes list, and starts one request
 * for the user's shoes. When the request answers, the list is replaced with the parsed shoes and
 * the adapter is told to redraw. The adapter and the callback share the same list, which starts
 * empty, so the screen shows no rows until the answer comes.
 */
package com.miviria.ionsport.frgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.miviria.ionsport.datas.Shoes;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.frgs.utils.MwApiTask;
import com.miviria.ionsport.views.ShoesItemViewNew;

import java.util.ArrayList;

/**
 * The user's shoes from the server, default, active and retired.
 */
public class ShoeListFragment extends MWFragment {
    private static final String TAG = "ShoeListFragment";

    /**
     * Shared by the adapter and the request callback. It is refilled in place rather than
     * replaced, so the adapter keeps reading the same object.
     */
    private final ArrayList<Shoes> shoes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        final BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return shoes.size();
            }

            @Override
            public Object getItem(int position) {
                return shoes.get(position);
            }

            @Override
            public long getItemId(int position) {
                return shoes.get(position).getId();
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // ShoesItemViewNew is given the recycled view and the shoe, and its getView
                // supplies the row.
                return new ShoesItemViewNew(getActivity(), convertView, shoes.get(position)).getView();
            }
        };
        list.setAdapter(adapter);
        MwApiTask task = new MwApiTask(getActivity(), "get_shoes.php");
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                // Clearing first means a later answer replaces the shoes instead of appending to
                // them.
                shoes.clear();
                shoes.addAll(Shoes.getInstances(data));
                adapter.notifyDataSetChanged();
            }
        });
        task.execute();
        return list;
    }
}
