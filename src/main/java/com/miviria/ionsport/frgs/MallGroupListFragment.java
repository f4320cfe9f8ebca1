/*
 * Shows a two-column grid of products fetched from get_mall_products.php, for either a group or a
 * search keyword. newInstance stores the argument in a field, and onViewCreated branches on its
 * runtime type to set the title and request parameters. The reply replaces the list's adapter, and
 * a reply that does not parse as a JSON array is only logged, leaving the grid empty.
 */
package com.miviria.ionsport.frgs;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.AdapterMallProduct;
import com.miviria.ionsport.datas.MallProduct;
import com.miviria.ionsport.frgs.utils.MwApiTask;
import com.miviria.ionsport.frgs.utils.MWFragment;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The products of a group (a MallProduct naming it) or of a searched keyword (a String), in a grid.
 */
public class MallGroupListFragment extends MWFragment {
    private static final String TAG = "MallGroupListFragment";

    /**
     * The argument is kept only in this field and not in the fragment's arguments Bundle, so it
     * exists only on an instance made through newInstance.
     */
    private Object mArg;

    public static MallGroupListFragment newInstance(Object arg) {
        MallGroupListFragment fragment = new MallGroupListFragment();
        fragment.mArg = arg;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_mall_group_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView title = view.findViewById(R.id.mallGroupList_title);
        final RecyclerView list = view.findViewById(R.id.mallGroupList_list);
        list.setLayoutManager(new GridLayoutManager(getActivity(), 2));
        MwApiTask task;
        // A MallProduct stands for a group, and its id and type select the group's products.
        if (mArg instanceof MallProduct) {
            MallProduct group = (MallProduct) mArg;
            title.setText(group.getName());
            task = new MwApiTask(getActivity(), "get_mall_products.php",
                    "group_id", String.valueOf(group.getId()), "type", String.valueOf(group.getType()));
        } else {
            // The keyword is formatted into the search-result title string.
            title.setText(getString(R.string.mall_search_result, mArg));
            task = new MwApiTask(getActivity(), "get_mall_products.php", "keyword", (String) mArg);
        }
        task.setTaskCallback(new MwApiTask.TaskCallback() {
            @Override
            public void onFinish(String data) {
                try {
                    // A new adapter is set for each reply rather than updating one in place.
                    list.setAdapter(new AdapterMallProduct(getActivity(),
                            MallProduct.getInstances(new JSONArray(data)), AdapterMallProduct.MODE_GRID));
                } catch (JSONException e) {
                    Log.e(TAG, "products>> " + e);
                }
            }
        });
        task.execute();
    }
}
