/*
 * Handles incoming FCM data messages. It records each message in PnsRecords under its "__msg_id"
 * value. It then forwards the remaining entries as a Bundle to the apps listed in "__apps" through
 * BroadcastUtils. Messages without data, or received when RequirementsHelper rejects the context,
 * are dropped before anything is recorded. When the device is not registered, or the apps list is
 * empty, the message is recorded with an undelivered marker and nothing is broadcast.
 */
package com.htc.lib1.cs.push.fcm;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.htc.lib1.cs.push.core.PnsRecords;
import com.htc.lib1.cs.push.core.RequirementsHelper;
import com.htc.lib1.cs.push.utils.BroadcastUtils;
import com.htc.lib1.cs.push.utils.HtcLogger;

import java.util.Iterator;

public class FCMMessagingService extends FirebaseMessagingService {

    private final HtcLogger mLogger = new HtcLogger("FCMMessagingService");

    private Context mContext;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        // The context is refreshed on every message because the service keeps no other setup
        // state.
        mContext = getApplicationContext();
        if (remoteMessage.getData().size() > 0) {
            // Returning here means the message is neither recorded nor delivered.
            if (!RequirementsHelper.checkRequirements(getApplicationContext())) {
                return;
            }
            PnsRecords records = PnsRecords.get(mContext);
            String msg_id = remoteMessage.getData().get("__msg_id");
            String apps = remoteMessage.getData().get("__apps");

            if (!records.isRegistered()) {
                mLogger.warning("Not registered yet");

                // If "__apps" is absent, String.format prints null as the text "null", so the
                // record becomes "null (undelivered)".
                records.addMessage(msg_id, String.format("%s%s", apps, " (undelivered)"));

            } else {
                if (TextUtils.isEmpty(apps)) {
                    mLogger.error("Insufficient message content: Receiver apps list was empty.");
                    // Only the marker is stored here, because there is no receiver list to keep.
                    records.addMessage(msg_id, " (undelivered)");
                } else {
                    records.addMessage(msg_id, apps);

                    Bundle msg = new Bundle();

                    for (Iterator<String> iter = remoteMessage.getData().keySet().iterator(); iter.hasNext(); ) {
                        final String key = iter.next();
                        // Keys with the "__" prefix, such as "__msg_id" and "__apps", are
                        // excluded, so receivers get only the payload entries.
                        if (key.startsWith("__") == false) {
                            msg.putString(key, remoteMessage.getData().get(key));
                        }
                    }

                    BroadcastUtils.deliverMessages(mContext, apps, msg, 3);
                }
            }
        }
    }
}
