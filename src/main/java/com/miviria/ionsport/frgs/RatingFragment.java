/*
 * Sends a star rating for an uploaded record to rate_record.php, then closes the activity. The
 * record id is read from the fragment arguments under "record_id", which RecordEditFragment.upload
 * places in the Bundle it passes to changeToRating. A finished request shows a thank-you toast and
 * ends the host activity whatever the reply says.
 */
package com.miviria.ionsport.frgs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.miviria.ionsport.R;
import com.miviria.ionsport.frgs.utils.MwApiTask;

/**
 * Rates the uploaded workout (1 to 5); the server keeps the rating and the record edit ends.
 */
public class RatingFragment extends Fragment {
    private static final String TAG = "RatingFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_rating, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final RatingBar bar = view.findViewById(R.id.rating_bar);
        view.findViewById(R.id.rating_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getArguments must hold "record_id". The float rating is rounded, so 3.5 is sent
                // as 4 and 2.0 as 2.
                MwApiTask task = new MwApiTask(getActivity(), "rate_record.php",
                        "record_id", String.valueOf(getArguments().getLong("record_id")),
                        "rating", String.valueOf(Math.round(bar.getRating())));
                task.setTaskCallback(new MwApiTask.TaskCallback() {
                    @Override
                    public void onFinish(String data) {
                        Toast.makeText(getActivity(), R.string.rating_thanks, Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                });
                task.execute();
            }
        });
    }
}
