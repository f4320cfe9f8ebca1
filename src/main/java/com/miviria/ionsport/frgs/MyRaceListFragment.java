/*
 * Lists races in a ListView through GetUserRacesTask, either the current user's races or those of
 * a person passed to newInstance(HomeFragment.Personal). The factory sets the person's id, name
 * and user id as fields. They are written to the saved state and read back in onViewCreated before
 * initViews uses them. initViews picks the header text from _personal_id, adds the header and the
 * adapter, and calls getMyRacesList. That method shows a progress bar until the task's callback
 * fills the adapter. While resumed, the fragment is registered with the hosting MWMainActivity.
 */
package com.miviria.ionsport.frgs;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.RaceAdapter;
import com.miviria.ionsport.datas.RaceItemNew;
import com.miviria.ionsport.datas.UserProfile;
import com.miviria.ionsport.frgs.utils.GetUserRacesTask;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.views.BasicHeaderView;

import java.util.ArrayList;

public class MyRaceListFragment extends MWFragment {
    private static final String TAG = "MyRaceListFragment";
    private static final Boolean DEBUG = true;

    static UserProfile _user;

    /**
     * Made without a person, _personal_id stays at -1, so the list is the current user's and its
     * header uses the "my" tab text.
     */
    public static MyRaceListFragment newInstance() {
        MyRaceListFragment fragment = new MyRaceListFragment();
        return fragment;
    }

    private BasicHeaderView basicHeaderView;
    private View currentView;
    private Context mContext;

    private ListView listView;
    private ProgressBar loadBar;
    private RaceAdapter raceAdapter;
    private String userId = null;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.mContext = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_my_races_list, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        currentView = view;
        // A fragment recreated after a rotation or a restore is made with no arguments: whose
        // races it lists comes back from its saved state.
        if (savedInstanceState != null) {
            // -1 is the fallback when the key is absent, which again selects the current user's
            // list.
            _personal_id = savedInstanceState.getLong("personal_id", -1);
            _personal_name = savedInstanceState.getString("personal_name");
            userId = savedInstanceState.getString("user_id");
        }
        findViews(view);

        initViews();

    }


    private void findViews(View view) {
        listView = (ListView) view.findViewById(R.id.fragMyRacesList_list);
        loadBar = (ProgressBar) view.findViewById(R.id.fragMyRacesList_loadBar);

    }

    private void initViews() {
        String tab_name = "";
        // -1 stands for the own list: userId is cleared so GetUserRacesTask receives null. Any
        // other id puts the person's name into the format of R.string.race_header_tab.
        if (_personal_id == -1) {
            userId = null;
            tab_name = mContext.getString(R.string.race_header_tab_my);
        } else {
            tab_name = String.format(mContext.getString(R.string.race_header_tab), _personal_name);
        }

        basicHeaderView = new BasicHeaderView(mContext, null, tab_name);
        // The header is added before the adapter is set, which ListView requires on platform
        // versions before KitKat.
        listView.addHeaderView(basicHeaderView);

        raceAdapter = new RaceAdapter(mContext);
        listView.setAdapter(raceAdapter);

        getMyRacesList();
    }


    private void getMyRacesList() {
        loadBar.setVisibility(View.VISIBLE);
        final GetUserRacesTask task = new GetUserRacesTask(mContext, userId);
        task.setTaskCallback(new GetUserRacesTask.TaskCallback() {
            @Override
            public void refreshRaces(ArrayList<RaceItemNew> datas) {
                raceAdapter.add(datas, true);
                loadBar.setVisibility(View.GONE);

            }
        });
        task.execute();
    }


    @Override
    public void onResume() {
        super.onResume();
        // The host must be MWMainActivity; the fragment stays registered with it only until
        // onPause removes it.
        MWMainActivity mainActivity = (MWMainActivity) getActivity();
        mainActivity.addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MWMainActivity mainActivity = (MWMainActivity) getActivity();
        mainActivity.removeFrag(this);
    }

    String _personal_name;

    boolean _is_personal_psf = false;
    long _personal_id = -1;

    /**
     * Copies the person's id (also as a string user id), name and flag onto the new fragment. The
     * user profile goes into a static field shared by every instance. A null user gives the same
     * result as newInstance().
     */
    public static MyRaceListFragment newInstance(HomeFragment.Personal user) {
        MyRaceListFragment fragment = new MyRaceListFragment();

        if (user != null) {
            fragment.userId = String.valueOf(user._personal_id);
            fragment._personal_name = user._personal_name;
            fragment._personal_id = user._personal_id;
            fragment._is_personal_psf = user._is_personal;
            MyRaceListFragment._user = user._user_profile;
        }

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("personal_id", _personal_id);
        outState.putString("personal_name", _personal_name);
        outState.putString("user_id", userId);
    }

    @Override
    public int msgId() {
        return 598017;
    }

    /**
     * Messages dispatched to this fragment are ignored.
     */
    @Override
    public void msgDispatch(Message msg) {
    }
}
