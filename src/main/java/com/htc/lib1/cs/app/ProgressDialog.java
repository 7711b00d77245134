package com.htc.lib1.cs.app;

import android.app.Dialog;
import android.content.Context;

/**
 * Factory of the indeterminate "please wait" dialog shown while a request runs.
 */
public class ProgressDialog {

    /**
     * @param context An activity context.
     * @param message The message to show.
     * @return A dialog that is not shown yet.
     */
    public static Dialog newInstance(Context context, String message) {
        android.app.ProgressDialog dialog = new android.app.ProgressDialog(context);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.setMessage(message);
        return dialog;
    }
}
