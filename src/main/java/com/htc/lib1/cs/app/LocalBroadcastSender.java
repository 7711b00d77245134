/*
 * Relays an Intent received as a broadcast onto the app's local broadcast bus: the Intent to
 * deliver travels as a parcelable extra and is re-sent through LocalBroadcastManager.
 */
package com.htc.lib1.cs.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

public class LocalBroadcastSender extends BroadcastReceiver {

    /**
     * Extra key, prefixed with this class's name, under which senders nest the Intent to relay.
     */
    public static final String KEY_BROADCAST_INTENT = LocalBroadcastSender.class.getName() + ".BroadcastIntent";
    private HtcLogger mLogger = new CommLoggerFactory(this).create();
    
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent broadcast = intent.getParcelableExtra(KEY_BROADCAST_INTENT);
        mLogger.verboseS(broadcast);
        // sendBroadcast returns true when at least one local receiver matched, so the log shows
        // whether delivery reached anyone.
        mLogger.verbose("broadcast delivered: ",
                LocalBroadcastManager.getInstance(context).sendBroadcast(
                        broadcast));
    }

}
