/*
 * Builds an alert dialog with a free-text field for the reason. OK passes the typed text to the
 * listener's onConfirm, and Cancel calls onCancel. setContext must be called before the dialog is
 * shown, because the dialog and its text field are built from that context and not from the
 * fragment's own.
 */
package com.miviria.ionsport.frgs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.miviria.ionsport.R;

/**
 * Asks why an order is cancelled.
 */
public class DialogFragmentCancelOrder extends DialogFragment {
    private static final String TAG = "DialogFragmentCancelOrder";

    public interface DialogListener {
        void onConfirm(String reason);

        void onCancel();
    }

    private Context mContext;
    /**
     * May stay null; each button checks it before calling, so a dialog without a listener simply
     * closes.
     */
    private DialogListener dialogListener = null;

    public void setContext(Context context) {
        mContext = context;
    }

    public void setDialogListener(DialogListener listener) {
        dialogListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so the button callback can read the field when OK is pressed.
        final EditText reason = new EditText(mContext);
        reason.setHint(R.string.cancel_order_reason);
        return new AlertDialog.Builder(mContext)
                .setTitle(R.string.cancel_order)
                .setView(reason)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The text is read at click time, so an untouched field gives an empty
                        // string.
                        if (dialogListener != null) dialogListener.onConfirm(reason.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialogListener != null) dialogListener.onCancel();
                    }
                })
                .create();
    }
}
