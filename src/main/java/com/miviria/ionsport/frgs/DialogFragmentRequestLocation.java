/*
 * Explains why location is needed and offers two answers: the positive button calls turnOn and
 * Cancel calls cancel on the listener set with setupLocationListener. The fragment only reports
 * the choice, and any request for the location itself is left to the listener.
 */
package com.miviria.ionsport.frgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.miviria.ionsport.R;

/**
 * Tells why the workout needs the location before it is asked for.
 */
public class DialogFragmentRequestLocation extends DialogFragment {
    private static final String TAG = "DialogFragmentRequestLocation";

    public interface LocationListener {
        void turnOn();

        void cancel();
    }

    /**
     * Optional; without it, both buttons just close the dialog.
     */
    private LocationListener mListener = null;

    public void setupLocationListener(LocationListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setMessage(R.string.location_tip)
                .setPositiveButton(R.string.location_tip_on, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) mListener.turnOn();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Leaving the dialog with back or a tap outside calls neither method, so
                        // the listener cannot assume that cancel is the only other outcome.
                        if (mListener != null) mListener.cancel();
                    }
                })
                .create();
    }
}
