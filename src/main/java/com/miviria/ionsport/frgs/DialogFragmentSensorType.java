/*
 * Shows a one-tap list of sensor kinds and reports the chosen kind as a 1-based type number. The
 * caller registers a ChooseListener with setupChooseListener before the dialog is shown. A tap
 * calls that listener once, and the AlertDialog closes on its own after an item tap.
 */
package com.miviria.ionsport.frgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.miviria.ionsport.R;

/**
 * Asks which kind of sensor a found device is: 1 heart rate, 2 cadence, 3 smart glasses, 4 speed,
 * 5 speed and cadence combo, 6 power.
 */
public class DialogFragmentSensorType extends DialogFragment {
    private static final String TAG = "DialogFragmentSensorType";
    /**
     * The order of these labels fixes the type numbers, because each type is its list index plus
     * one, so moving or inserting a label changes which number every later entry reports.
     */
    private static final int[] TYPE_NAMES = {R.string.item_heartbeat_belt, R.string.item_sensor_cadence,
            R.string.item_smart_glasses, R.string.item_sensor_speed, R.string.item_sensor_combo, R.string.item_cycling_power};

    public interface ChooseListener {
        void onClick(int type);
    }

    /**
     * Without a listener, a tap still closes the dialog but reports nothing.
     */
    private ChooseListener chooseListener = null;

    public void setupChooseListener(ChooseListener listener) {
        chooseListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] names = new String[TYPE_NAMES.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = getString(TYPE_NAMES[i]);
        }
        return new AlertDialog.Builder(requireContext())
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Shifts the zero-based row into the 1-based type, for example the fourth
                        // row, which is 3, reports 4.
                        if (chooseListener != null) chooseListener.onClick(which + 1);
                    }
                })
                .create();
    }
}
