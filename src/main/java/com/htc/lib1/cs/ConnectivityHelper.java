package com.htc.lib1.cs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class ConnectivityHelper {
    private Context mContext;

    private ConnectivityHelper(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ConnectivityHelper get(Context context) {
        return new ConnectivityHelper(context);
    }

    /**
     * @return True if the active network is connected.
     */
    public boolean isConnected() {
        ConnectivityManager cm = (ConnectivityManager) mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
