/*
 * Shows a dialog with a title, a message and a single OK button that calls onOk when pressed. The
 * dialog is built and shown in one call, and nothing is returned to the caller.
 */
package com.miviria.ionsport.frgs.utils;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.miviria.ionsport.R;

/**
 * Plain alert dialogs.
 */
public class AlertCaller {
    public static void showOkDialog(Context context, String title, String message, DialogInterface.OnClickListener onOk) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onOk)
                .show();
    }
}
