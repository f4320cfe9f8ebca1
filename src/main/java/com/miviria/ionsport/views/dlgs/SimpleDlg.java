/*
 * A DialogFragment that wraps a view set by the caller in an AlertDialog with a title, OK and
 * Cancel. Callers set the title, view, callbacks and size flag before showing it, because
 * onCreateDialog and onStart read these fields then. OK runs the optional okClick callback and
 * then dismisses. Cancel only closes the dialog. The dismiss callback runs after every dismissal.
 */
package com.miviria.ionsport.views.dlgs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.miviria.ionsport.R;

/**
 * A titled dialog around a given view, with OK and Cancel; it spans the screen's width unless told
 * not to change its size.
 */
public class SimpleDlg extends DialogFragment {
    private static final String TAG = "SimpleDlg";

    public interface onOKClick {
        void okClick(View ok);
    }

    public interface onDismiss {
        void onDismiss();
    }

    private int mTitle;
    private View mView;
    /**
     * Defaults to true, so the dialog is stretched to the screen width unless setChangeSize(false)
     * is called.
     */
    private boolean changeSize = true;
    private onOKClick mOkClick = null;
    private onDismiss mDismiss = null;

    public SimpleDlg() {
    }

    public SimpleDlg(FragmentActivity activity) {
    }

    public void setChangeSize(boolean changeSize) {
        this.changeSize = changeSize;
    }

    public void setTitle(int title) {
        mTitle = title;
    }

    public void setView(View view) {
        mView = view;
    }

    public void setOnOkClick(onOKClick okClick) {
        mOkClick = okClick;
    }

    public void setOnDismiss(onDismiss dismiss) {
        mDismiss = dismiss;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The positive button gets a null listener here and its real one in onShow, because
        // getButton returns the button only once the dialog is shown.
        final AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle(mTitle)
                .setView(mView)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                // The OK button view itself is what okClick receives.
                final View ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mOkClick != null) mOkClick.okClick(ok);
                        // dismiss follows the callback unconditionally, so okClick cannot keep the
                        // dialog open.
                        dismiss();
                    }
                });
            }
        });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The layout is set after super.onStart has shown the window. With changeSize false, the
        // window keeps the AlertDialog's own size.
        if (changeSize && getDialog() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs for OK, Cancel, back and outside taps alike, after the fragment's own dismiss
        // handling.
        if (mDismiss != null) mDismiss.onDismiss();
    }
}
