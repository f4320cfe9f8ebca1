/*
 * Shows one list that works in two modes, chosen by whether a challenge was passed in. With no
 * challenge, it loads all challenges from get_challenges.php into a ChallengeAdapter, and a tap on
 * one opens a new instance of this screen for it. With a challenge, it loads that challenge's
 * users from get_challenge_users.php into a ChallengerAdapter. In both modes the request starts
 * once the view exists, and the callback hands the parsed result to the adapter.
 */
package com.miviria.ionsport.frgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.ChallengeAdapter;
import com.miviria.ionsport.datas.ChallengeInfo;
import com.miviria.ionsport.datas.ChallengeUser;
import com.miviria.ionsport.datas.ChallengerAdapter;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.frgs.utils.MwApiTask;

/**
 * The server's challenges in sections (now, future, past); a tapped challenge opens this screen
 * again with its participants (rank, finished, not finished).
 */
public class ChallengeFragment extends MWFragment {
    private static final String TAG = "ChallengeFragment";

    /**
     * Set only by newInstance; onViewCreated reads it to pick the mode.
     */
    private ChallengeInfo mChallenge = null;

    /**
     * A null challenge lists the challenges.
     */
    public static ChallengeFragment newInstance(ChallengeInfo challenge) {
        ChallengeFragment fragment = new ChallengeFragment();
        fragment.mChallenge = challenge;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_challenge, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ListView list = view.findViewById(R.id.challengeFrag_list);
        // Declared before the branch, so each mode can build its own request and callback and the
        // one execute call below starts whichever was made.
        MwApiTask task;
        if (mChallenge == null) {
            final ChallengeAdapter adapter = new ChallengeAdapter(getActivity());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    ChallengeInfo info = adapter.getItem(position);
                    // Only entries with a positive challenge id open a detail screen; a tap on any
                    // other entry does nothing.
                    if (info.getChallengeId() > 0)
                        ((MWMainActivity) getActivity()).replaceFragment(FragUtils.FragID.CHALLENGE, false, true, info);
                }
            });
            task = new MwApiTask(getActivity(), "get_challenges.php");
            task.setTaskCallback(new MwApiTask.TaskCallback() {
                @Override
                public void onFinish(String data) {
                    adapter.add(ChallengeInfo.getInstances(data), true);
                }
            });
        } else {
            final ChallengerAdapter adapter = new ChallengerAdapter(getActivity(), mChallenge);
            list.setAdapter(adapter);
            // Sends the challenge id to the server as text, in the challenge_id parameter.
            task = new MwApiTask(getActivity(), "get_challenge_users.php", "challenge_id", String.valueOf(mChallenge.getChallengeId()));
            task.setTaskCallback(new MwApiTask.TaskCallback() {
                @Override
                public void onFinish(String data) {
                    adapter.add(ChallengeUser.getInstances(data), true);
                }
            });
        }
        // Runs after the adapter is attached, so the callback has a list to fill when the data
        // returns.
        task.execute();
    }
}
