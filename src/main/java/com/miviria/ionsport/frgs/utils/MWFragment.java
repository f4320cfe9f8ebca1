package com.miviria.ionsport.frgs.utils;

import android.os.Message;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.MWMainActivity;

/**
 * A screen of MWMainActivity. While it is resumed it is registered there, and a Message whose what
 * equals msgId() sent to the activity's UI handler is handed to msgDispatch.
 */
public abstract class MWFragment extends Fragment {
    /**
     * Handles the screen's messages; none by default.
     */
    public void msgDispatch(Message msg) {
    }

    public int msgId() {
        return 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() instanceof MWMainActivity)
            ((MWMainActivity) getActivity()).addFrag(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (getActivity() instanceof MWMainActivity)
            ((MWMainActivity) getActivity()).removeFrag(this);
    }
}
