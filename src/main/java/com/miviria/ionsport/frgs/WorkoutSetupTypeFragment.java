/*
 * Keeps a drawable id and a string id in its arguments. When its view is created, it inflates the
 * page layout and fills the image and the name from those ids. Because they are stored in the
 * arguments, a page the system rebuilds after a recreation shows the same type.
 */
package com.miviria.ionsport.frgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.R;

/**
 * A page of the workout setup pager: a workout type's picture and name.
 */
public class WorkoutSetupTypeFragment extends Fragment {
    private static final String ARG_IMAGE = "image";
    private static final String ARG_NAME = "name";

    public static Fragment newInstance(int drawableRes, int stringRes) {
        WorkoutSetupTypeFragment fragment = new WorkoutSetupTypeFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_IMAGE, drawableRes);
        args.putInt(ARG_NAME, stringRes);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_workout_setup_type, container, false);
        ((ImageView) view.findViewById(R.id.workoutSetupType_image)).setImageResource(getArguments().getInt(ARG_IMAGE));
        ((TextView) view.findViewById(R.id.workoutSetupType_name)).setText(getArguments().getInt(ARG_NAME));
        return view;
    }
}
