/*
 * Builds a dialog of one or two wheel pickers over caller-supplied texts, and reports the chosen
 * positions rather than the texts. The caller calls setupPickerSource before the dialog is
 * created, because onCreateDialog reads mValues and mUnits to size the wheels. OK hands both wheel
 * positions to the TextPickersListener, and Cancel only closes the dialog. With no unit list there
 * is a single wheel, and 0 is reported for the unit.
 */
package com.miviria.ionsport.frgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.miviria.ionsport.R;

/**
 * Picks a value from a list of texts, and a unit from a second list when one is given; OK hands
 * back their indexes.
 */
public class DialogFragmentTextPickers extends DialogFragment {
    private static final String TAG = "DialogFragmentTextPickers";

    public interface TextPickersListener {
        void onConfirm(int value, int unit);
    }

    /**
     * mValues must be non-empty when the dialog is created, while mUnits may be null, which leaves
     * out the second wheel.
     */
    private String[] mValues, mUnits;
    private int mValueIdx, mUnitIdx;
    private TextPickersListener listener = null;

    /**
     * An index outside its list starts at the first entry.
     */
    public void setupPickerSource(String[] values, String[] units, int valueIdx, int unitIdx) {
        mValues = values;
        mUnits = units;
        mValueIdx = valueIdx;
        mUnitIdx = unitIdx;
    }

    public void setTextPickersListener(TextPickersListener listener) {
        this.listener = listener;
    }

    /**
     * Each wheel's numeric value is the text's index, so getValue maps straight back into the
     * array the caller passed.
     */
    private NumberPicker picker(String[] texts, int idx) {
        NumberPicker picker = new NumberPicker(requireContext());
        picker.setMinValue(0);
        picker.setMaxValue(texts.length - 1);
        picker.setDisplayedValues(texts);
        // For example, with three texts a start index of 3 or -1 falls back to 0, while 2 is kept.
        picker.setValue(idx >= 0 && idx < texts.length ? idx : 0);
        return picker;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(requireContext());
        final NumberPicker value = picker(mValues, mValueIdx);
        final NumberPicker unit = mUnits != null ? picker(mUnits, mUnitIdx) : null;
        layout.addView(value);
        if (unit != null) layout.addView(unit);
        return new AlertDialog.Builder(requireContext())
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Without a unit wheel the unit comes back as 0, the same as choosing the
                        // first unit, so callers that care must know whether they passed units.
                        if (listener != null) listener.onConfirm(value.getValue(), unit != null ? unit.getValue() : 0);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
