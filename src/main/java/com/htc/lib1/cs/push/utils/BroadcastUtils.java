package com.htc.lib1.cs.push.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Delivers pushed messages to the apps they are meant for, one explicit broadcast per package.
 */
public class BroadcastUtils {
    /** A Baidu message from BaiduMainReceiver; 2 is one handed on by BaiduMessageForwarder, 3 FCM. */
    public static final int SOURCE_BAIDU = 1;

    /**
     * Received by BaiduMessageForwarder in each listed app, which hands the message on to its
     * own package under {@link #ACTION_MESSAGE}.
     */
    public static final String ACTION_DELIVER_MESSAGE = "com.htc.cs.pushclient.DELIVER_MESSAGE";
    /** The action an app's own receiver listens for to get its pushed messages. */
    public static final String ACTION_MESSAGE = "com.htc.cs.pushclient.MESSAGE";

    private static final HtcLogger sLogger = new HtcLogger("BroadcastUtils");

    /**
     * Sends {@code bundle} to each package in the comma-separated list {@code apps}.
     */
    public static void deliverMessages(Context context, String apps, Bundle bundle, int source) {
        // A message delivered to the forwarder goes out under another action than the one it
        // hands on, so a forwarded message never comes back to the forwarder.
        String action = source == SOURCE_BAIDU ? ACTION_DELIVER_MESSAGE : ACTION_MESSAGE;
        for (String app : apps.split(",")) {
            app = app.trim();
            if (TextUtils.isEmpty(app)) continue;
            Intent intent = new Intent(action);
            intent.setPackage(app);
            // Push messages also reach apps that have not been started since install.
            intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            sLogger.debug("Deliver " + action + " to " + app + " (source " + source + ")");
            context.sendBroadcast(intent);
        }
    }
}
