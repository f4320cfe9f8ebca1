package com.miviria.ionsport.frgs.utils;

import android.os.Message;

import androidx.fragment.app.Fragment;

/**
 * A screen of MWMainActivity. While it is resumed, a Message whose what equals msgId() sent to the
 * activity's UI handler is handed to msgDispatch.
 */
public abstract class MWFragment extends Fragment {
    public abstract void msgDispatch(Message msg);

    public abstract int msgId();
}
