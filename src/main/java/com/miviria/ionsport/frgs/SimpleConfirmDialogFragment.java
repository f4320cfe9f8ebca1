/*
 * Builds an AlertDialog from a message and two labels set beforehand, and reports which of its two
 * buttons was pressed to an optional listener. setDisplayContent has to be called before the
 * dialog is created for its text to appear. The text and labels live in fields rather than in the
 * fragment's arguments.
 */
package com.miviria.ionsport.frgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.miviria.ionsport.R;

/**
 * A message with a positive and a negative button; null labels stand for OK and Cancel.
 */
public class SimpleConfirmDialogFragment extends DialogFragment {
    private static final String TAG = "SimpleConfirmDialogFragment";

    public interface ConfirmListener {
        void onClick(boolean isPositive);
    }

    private String mContent, mPositive, mNegative;
    /**
     * Optional; with none set, a button press just dismisses the dialog.
     */
    private ConfirmListener confirmListener = null;

    public void setDisplayContent(String content, String positive, String negative) {
        mContent = content;
        mPositive = positive;
        mNegative = negative;
    }

    public void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // One listener serves both buttons and uses which to tell them apart, so the listener
        // receives true for the positive button and false for the negative one.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (confirmListener != null) confirmListener.onClick(which == DialogInterface.BUTTON_POSITIVE);
            }
        };
        return new AlertDialog.Builder(requireContext())
                .setMessage(mContent)
                .setPositiveButton(mPositive != null ? mPositive : getString(R.string.ok), onClick)
                .setNegativeButton(mNegative != null ? mNegative : getString(R.string.cancel), onClick)
                .create();
    }
}
