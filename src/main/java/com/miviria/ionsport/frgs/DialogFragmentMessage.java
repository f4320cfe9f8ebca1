/*
 * Shows a plain message with a single OK button. The text must be set with setDisplayContent
 * before the dialog is created, and OK tells the listener, if one is set, that the message was
 * read.
 */
package com.miviria.ionsport.frgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.miviria.ionsport.R;

/**
 * A message to read; OK tells that it was read.
 */
public class DialogFragmentMessage extends DialogFragment {
    private static final String TAG = "DialogFragmentMessage";

    public interface MessageReadListener {
        void messageReadDone();
    }

    private String mContent;
    private MessageReadListener mListener = null;

    public void setDisplayContent(String content) {
        mContent = content;
    }

    public void setMessageReadListener(MessageReadListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireContext throws if the fragment is not attached, so this only works once the
        // fragment is being shown.
        return new AlertDialog.Builder(requireContext())
                .setMessage(mContent)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button reports; closing the dialog any other way does not
                        // call messageReadDone.
                        if (mListener != null) mListener.messageReadDone();
                    }
                })
                .create();
    }
}
