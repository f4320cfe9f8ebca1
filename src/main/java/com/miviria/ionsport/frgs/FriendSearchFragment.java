/*
 * Searches friends by keyword and lists them, loading further pages as the list is scrolled to its
 * end. A tap on the search icon clears the list and calls searchFriend, which starts a
 * SearchFriendSimpleTask. Its callback goes to refreshList, which either replaces or extends the
 * adapter's rows. The flags loading, isReSearch and isTaskRun, together with previousTotal, are
 * shared by the scroll listener, the footer click handlers and refreshList. Between them they
 * decide when a request may start, which offset it gets and whether its rows replace the old ones.
 * Footer views mark three states at the list's end: loading, no network and no data.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.Friend;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.frgs.utils.SearchFriendSimpleTask;
import com.miviria.ionsport.views.FriendItemView;

import java.util.ArrayList;

public class FriendSearchFragment extends MWFragment {
    private View currentView;

    private LinearLayout searchLayout;
    private EditText searchText;
    private ImageView searchImage;
    private ProgressBar loadBar;

    private ListView list;
    View        mLoadingView;
    View        mNoDataView;
    View        mNoNetworkView;
    private FriendSearchAdapter adapter;

    private InputMethodManager inputMethodManager;
    private Context mContext;

    /**
     * The row count the scroll listener last took as loaded. It is passed to each new task and
     * decides whether refreshList appends or replaces rows.
     */
    private int previousTotal   = 0;
    /**
     * While true, a scroll to the end does not request a page. It is set when a page is requested
     * and cleared once the row count has grown.
     */
    private boolean loading     = true;
    /**
     * Set by a new search and cleared when its result arrives. It lets searchFriend start even
     * while an older request is running, and it makes refreshList scroll back to the top.
     */
    private boolean isReSearch  = false;
    /**
     * Allows only one request at a time. Calls made while one is running are dropped, except a
     * new search, which takes over from it.
     */
    private boolean isTaskRun   = false;
    /**
     * The request whose result is shown; a result of an earlier one is dropped.
     */
    private SearchFriendSimpleTask searchTask = null;

    /**
     * The activity is kept as the context for tasks and row views. The input method service is
     * later used to hide the keyboard.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_friend_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        currentView = view;

        findViews(view);
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The keyboard is hidden so that it does not stay open over the next screen.
     */
    @Override
    public void onPause() {
        super.onPause();

        inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
    }

    public static FriendSearchFragment newInstance() {
        return new FriendSearchFragment();
    }

    /**
     * The three footer rows are inflated once with no parent and reused. They are added to the
     * list and removed from it as its state changes.
     */
    private void findViews(View view) {
        loadBar = view.findViewById(R.id.friendSearchFrag_loadBar);

        searchLayout = view.findViewById(R.id.friendSearchFrag_searchLayout);
        searchImage = view.findViewById(R.id.friendSearchFrag_searchImage);
        searchText = view.findViewById(R.id.friendSearchFrag_searchText);

        list = view.findViewById(R.id.friendSearchFrag_list);
        LayoutInflater inflater = (LayoutInflater)list.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mLoadingView  = inflater.inflate(R.layout.item_loading, null);
        mNoNetworkView= inflater.inflate(R.layout.item_no_network, null);
        mNoDataView   = inflater.inflate(R.layout.item_no_data, null);
    }

    private void initViews() {
        adapter = new FriendSearchAdapter();

        searchImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyWord = searchText.getText().toString();

                // An empty keyword does nothing, so no request is made.
                if (!TextUtils.isEmpty(keyWord)) {
                    inputMethodManager.hideSoftInputFromWindow(currentView.getWindowToken(), 0);

                    resetAdapterAndListView();

                    loadBar.setVisibility(View.VISIBLE);
                    searchLayout.setVisibility(View.GONE);

                    searchFriend(keyWord);
                }
            }
        });

        // Footers are added before setAdapter and then removed, so that the ListView wraps the
        // adapter in its header/footer adapter. That wrapping lets footers be added and removed
        // later without replacing the adapter.
        list.addFooterView(mLoadingView);
        list.addFooterView(mNoNetworkView);
        list.addFooterView(mNoDataView);
        list.setAdapter(adapter);
        list.removeFooterView(mLoadingView);
        list.removeFooterView(mNoNetworkView);
        list.removeFooterView(mNoDataView);

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                if (loading) {
                    // The +1 leaves room for one footer row, so the loading footer by itself does
                    // not count as new data. Example: 20 rows are loaded and the footer is added,
                    // giving 21. That is not more than 20+1, so loading stays true until the next
                    // page raises the total to, say, 40.
                    if (totalItemCount > previousTotal +1) {
                        loading       = false;
                        previousTotal = totalItemCount;
                    }
                }

                //Trigger when list view scroll to the end.
                if (!loading && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    String keyWord = searchText.getText().toString();

                    if (!TextUtils.isEmpty(keyWord)) {
                        list.addFooterView(mLoadingView);

                        searchFriend(keyWord);
                        loading = true;
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        // Tapping a no-network or no-data footer replaces it with the loading footer. It then
        // retries with the same keyword and offset.
        mNoNetworkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyWord = searchText.getText().toString();

                if (!TextUtils.isEmpty(keyWord)) {
                    list.removeFooterView(mNoNetworkView);
                    list.removeFooterView(mNoDataView);
                    list.addFooterView(mLoadingView);

                    searchFriend(keyWord);
                }
            }
        });

        mNoDataView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyWord = searchText.getText().toString();

                if (!TextUtils.isEmpty(keyWord)) {
                    list.removeFooterView(mNoNetworkView);
                    list.removeFooterView(mNoDataView);
                    list.addFooterView(mLoadingView);

                    searchFriend(keyWord);
                }
            }
        });
    }

    /**
     * Resetting previousTotal to 0 makes the next request start at offset 0 and replace the list.
     * An error footer of the last search goes too, so it is not counted as a row.
     */
    private void resetAdapterAndListView() {
        loading       = true;
        isReSearch    = true;
        adapter.clear();
        previousTotal = 0;
        list.removeFooterView(mNoNetworkView);
        list.removeFooterView(mNoDataView);
    }

    /**
     * The stale-result check compares the task the callback captured with the field. A result
     * arrives for a task that is no longer the latest only when a new search has replaced it.
     */
    private void searchFriend(String keyWord) {
        if (isTaskRun && !isReSearch) {
            return;
        }

        isTaskRun = true;

        SearchFriendSimpleTask task = new SearchFriendSimpleTask(mContext, keyWord, previousTotal);
        searchTask = task;
        task.setupTaskCallback(new SearchFriendSimpleTask.TaskCallback() {
            @Override
            public void onFinish(ArrayList<Friend> friends) {
                if (task == searchTask) {
                    refreshList(friends);
                }
            }
        });

        task.execute();
    }

    /**
     * Runs when any accepted task finishes. It releases isTaskRun whatever the result, so later
     * scrolls and retries can make requests again.
     */
    private void refreshList(ArrayList<Friend> friends) {
        isTaskRun = false;

        list.removeFooterView(mLoadingView);

        // The search field comes back whatever the result, so another keyword can be entered.
        loadBar.setVisibility(View.GONE);
        searchLayout.setVisibility(View.VISIBLE);

        // A null result shows the no-data footer and leaves the rows as they were. An empty list
        // instead adds no rows and shows no footer.
        if (friends == null){
            list.addFooterView(mNoDataView);
        } else {
            // An offset of 0 means a first page, so the old rows are replaced. Any later page is
            // appended.
            if (previousTotal > 0) {
                adapter.add(friends, false);
            } else {
                adapter.add(friends, true);
            }

            adapter.notifyDataSetChanged();

            if (isReSearch) {
                isReSearch = false;

                list.setSelection(0);
            }
        }
    }

    @Override
    public void msgDispatch(Message msg) {

    }

    @Override
    public int msgId() {
        return 0;
    }

    /**
     * Holds the friend rows. Each row view is built by FriendItemView from the recycled view and
     * the friend at that position.
     */
    public class FriendSearchAdapter extends BaseAdapter {
        private ArrayList<Friend> _friend_list;

        /**
         * The first non-null list is kept as the adapter's own list, not copied. Later calls clear
         * it or add to it. A null add changes nothing, even when isDeleteOldList is true.
         */
        public void add(ArrayList<Friend> add, boolean isDeleteOldList) {
            if (_friend_list == null) {
                _friend_list = add;
            } else {
                if (isDeleteOldList && add != null) {
                    _friend_list.clear();
                }

                if(add != null) {
                    _friend_list.addAll(add);
                }
            }
        }

        public void clear() {
            if (_friend_list != null) {
                _friend_list.clear();
            }
        }

        @Override
        public int getCount() {
            if (_friend_list != null) {
                return _friend_list.size();
            } else {
                return 0;
            }
        }

        @Override
        public Object getItem(int i) {
            if (i >= 0 && i < _friend_list.size()) {
                return _friend_list.get(i);
            } else {
                return null;
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            Friend friend = (Friend) getItem(i);
            return new FriendItemView(mContext, view, friend).getView();
        }
    }
}
