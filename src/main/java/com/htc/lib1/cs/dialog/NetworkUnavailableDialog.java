package com.htc.lib1.cs.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import com.htc.lib1.cs.auth.R;

/**
 * Tells the user the network is unavailable. The negative button is the one a caller uses to
 * give up; the positive one only closes the dialog.
 */
public class NetworkUnavailableDialog extends DialogFragment {

    /**
     * Receives the button the user pressed.
     */
    public interface OnClickListener {
        /**
         * @param dialog The dialog.
         * @param which {@link DialogInterface#BUTTON_POSITIVE} or
         *            {@link DialogInterface#BUTTON_NEGATIVE}.
         */
        void onClick(NetworkUnavailableDialog dialog, int which);
    }

    private OnClickListener mListener;

    public static NetworkUnavailableDialog newInstance() {
        return new NetworkUnavailableDialog();
    }

    public void setOnClickListener(OnClickListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mListener != null) {
                    mListener.onClick(NetworkUnavailableDialog.this, which);
                }
            }
        };

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_network_unavailable)
                .setMessage(R.string.dialog_msg_network_unavailable)
                .setPositiveButton(R.string.btn_retry, listener)
                .setNegativeButton(R.string.btn_cancel, listener)
                .create();
    }
}
