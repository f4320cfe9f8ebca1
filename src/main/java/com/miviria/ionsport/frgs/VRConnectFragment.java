/*
 * Listens for PREF_VR_SETTING_REFRESH broadcasts while resumed and starts MyWatchService on every
 * resume. Each broadcast adds one byte array to a shared list. When the second array arrives while
 * the screen is resumed, the fragment pops itself and opens the VR settings screen with both
 * arrays. The receiver is registered in onResume and removed in onPause, so it only hears
 * broadcasts while this screen is in front.
 */
package com.miviria.ionsport.frgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miviria.ionsport.MWMainActivity;
import com.miviria.ionsport.R;
import com.miviria.ionsport.datas.VRSettingConfig;
import com.miviria.ionsport.frgs.utils.FragUtils;
import com.miviria.ionsport.frgs.utils.MWFragment;
import com.miviria.ionsport.services.MyWatchService;

import java.util.ArrayList;

/**
 * The way to the glasses' settings: connects to the saved glasses through MyWatchService and,
 * once their normal and cycle groups are read, opens VRSettingFragment with them.
 */
public class VRConnectFragment extends MWFragment {
    private static final String TAG = "VRConnectFragment";

    /**
     * Holds the received arrays in arrival order and is handed whole to VRSettingConfig.
     */
    private final ArrayList<byte[]> configs = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extra is keyed by the action name itself, so the array is read under
            // PREF_VR_SETTING_REFRESH.
            configs.add(intent.getByteArrayExtra(intent.getAction()));
            // The check is for exactly two, so the settings screen opens on the second array. A
            // third arrival makes the size 3 and does not open it again.
            if (configs.size() == 2 && isResumed()) {
                MWMainActivity activity = (MWMainActivity) getActivity();
                // The pop comes first, so this screen is replaced rather than left under the
                // settings screen.
                activity.getSupportFragmentManager().popBackStack();
                activity.replaceFragment(FragUtils.FragID.VR_SETTING, true, true, new VRSettingConfig(configs));
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_vr_connect, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(receiver, new IntentFilter("PREF_VR_SETTING_REFRESH"));
        getActivity().startService(new Intent(getActivity(), MyWatchService.class));
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(receiver);
    }
}
