package com.brivinex.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

/**
 * Error dialogs shown by the activities.
 */
public class DialogUtils {

    public static void showErrorDialog(Context context, String message) {
        showErrorDialog(context, message, null);
    }

    /**
     * The OK button calls listener, when one is given, after closing the dialog.
     */
    public static void showErrorDialog(Context context, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle("Error")
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton("OK", listener)
                .show();
    }
}
