/*
 * Does all its work in onCreate and has no view of its own. It starts TrackRecordingService with
 * the new-track action, opens WorkoutActivity, and then pops itself so it does not stay on the
 * back stack.
 */
package com.miviria.ionsport.frgs;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.WorkoutActivity;
import com.miviria.ionsport.services.TrackRecordingService;

/**
 * Starts the recording of a new track and opens the workout screen.
 */
public class SportPreviewFragment extends Fragment {
    private static final String TAG = "SportPreviewFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().startService(new Intent(getActivity(), TrackRecordingService.class)
                .setAction(TrackRecordingService.ACTION_START_NEW_TRACK));
        startActivity(new Intent(getActivity(), WorkoutActivity.class));
        getParentFragmentManager().popBackStack();
    }
}
