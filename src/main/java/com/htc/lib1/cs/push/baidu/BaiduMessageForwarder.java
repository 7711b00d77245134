/*
 * Forwards broadcast push messages to this app's own package, but only when the app is not the PNS
 * client and its records show an active Baidu registration. Each guard logs a warning and returns,
 * so a message that fails any check is dropped.
 */
package com.htc.lib1.cs.push.baidu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.lib1.cs.push.core.PnsRecords;
import com.htc.lib1.cs.push.utils.BroadcastUtils;
import com.htc.lib1.cs.push.utils.HtcLogger;
import com.htc.lib1.cs.push.utils.ProcessUtils;

public class BaiduMessageForwarder extends BroadcastReceiver {
    private final HtcLogger mLogger = new HtcLogger(
            BaiduMessageForwarder.class.getSimpleName());

    @Override
    public void onReceive(Context context, Intent intent) {
        // This check runs before any records access, so intents with another action never touch
        // PnsRecords.
        if (intent == null || !"com.htc.cs.pushclient.DELIVER_MESSAGE".equals(intent.getAction())) {
            mLogger.warning("Received invalid intent!?");
            return;
        }

        if (ProcessUtils.isHtcPnsClient(context)) {
            mLogger.warning("BaiduMessageForwarder should not be enabled for PNSClient");
            return;
        }

        PnsRecords records = PnsRecords.get(context);
        if (!records.isRegistered()) {
            mLogger.warning("Drop message since PNS is not registered");
            return;
        }

        if (!records.getPushProviderName().equals("baidu")) {
            mLogger.warning("BaiduMessageForwarder should not received message from provider "
                    + records.getPushProviderName());
            return;
        }

        // The intent's whole extras bundle is passed through unchanged and addressed only to this
        // app's package name.
        BroadcastUtils.deliverMessages(context, context.getPackageName(), intent.getExtras(), 2);
    }
}
