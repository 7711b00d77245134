/*
 * Relays Baidu push callbacks to the main process and processes them there. sendOnBind and
 * sendOnMessage pack callback data into explicit broadcasts addressed to MainProcessReceiver.
 * getWorker maps those same two actions back to worker runnables that read the extras under
 * matching keys, so a key renamed on one side must be renamed on the other. The bind worker hands
 * the registration result to BaiduPushHelper. The message worker decrypts the payload with the
 * stored registration key, records it in PnsRecords and delivers it to the listed apps. Both
 * workers return without doing anything unless a data usage agreement exists.
 */
package com.htc.lib1.cs.push.baidu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.cs.push.core.PnsRecords;
import com.htc.lib1.cs.push.core.PnsScheduler;
import com.htc.lib1.cs.push.receiver.MainProcessReceiver;
import com.htc.lib1.cs.push.receiver.MainProcessReceiver.WorkerRunnable;
import com.htc.lib1.cs.push.utils.BroadcastUtils;
import com.htc.lib1.cs.push.utils.HtcLogger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduMainReceiver {
    private static final HtcLogger sLogger = new HtcLogger(BaiduMainReceiver.class.getSimpleName());

    /**
     * Returns null for any action other than the two Baidu actions, so callers must handle a
     * missing worker.
     */
    public static WorkerRunnable getWorker(Context context, Intent intent) {
        WorkerRunnable worker = null;
        switch (intent.getAction()) {
            case "push.baidu.ACTION_ON_BIND":
                worker = new OnBindRunnable(context, intent);
                break;

            case "push.baidu.ACTION_ON_MESSAGE":
                worker = new OnMessageRunnable(context, intent);
                break;
        }
        return worker;
    }

    /**
     * OnBindRunnable's constructor reads these extras back under the same keys. setClass makes the
     * broadcast explicit, so only MainProcessReceiver gets it.
     */
    static void sendOnBind(Context context, int error_code, String appid, String userId, String channelId, String requestId) {
        Intent intent = new Intent("push.baidu.ACTION_ON_BIND");
        intent.setClass(context, MainProcessReceiver.class);
        intent.putExtra("pns.baidu.error_code", error_code);
        intent.putExtra("pns.baidu.app_id", appid);
        intent.putExtra("pns.baidu.user_id", userId);
        intent.putExtra("pns.baidu.channel_id", channelId);
        intent.putExtra("pns.baidu.request_id", requestId);
        context.sendBroadcast(intent);       
    }

    static void sendOnMessage(Context context, String message, String customMessage) {
        Intent intent = new Intent("push.baidu.ACTION_ON_MESSAGE");
        intent.setClass(context, MainProcessReceiver.class);
        intent.putExtra("pns.baidu.message", message);
        intent.putExtra("pns.baidu.customize_message", customMessage);
        context.sendBroadcast(intent);        
    }

    
    private static class OnBindRunnable extends WorkerRunnable {
        final int mErrorCode;
        final String mAppId;
        final String mUserId;
        final String mChannelId;
        final String mRequestId;

        OnBindRunnable(Context context, Intent intent) {
            super(context);
            // A missing error code reads as -1 rather than 0, which the Baidu callback uses for
            // success.
            mErrorCode = intent.getIntExtra("pns.baidu.error_code", -1);
            mAppId = intent.getStringExtra("pns.baidu.app_id");
            mUserId = intent.getStringExtra("pns.baidu.user_id");
            mChannelId = intent.getStringExtra("pns.baidu.channel_id");
            mRequestId = intent.getStringExtra("pns.baidu.request_id");            
        }

        @Override
        protected void handleWork() {
            sLogger.verbose();
            if (!PnsRecords.hasDataUsageAgreement(getContext())) {
                sLogger.info("No data usage agreement. Abort operation.");
                return;
            }
            // Runs only after the agreement check, and passes the raw callback values on
            // unchanged, including failure codes.
            BaiduPushHelper.putRegistrationResponse(mErrorCode, mAppId, mUserId, mChannelId, mRequestId);
        }
        
    }
    
    private static class OnMessageRunnable extends WorkerRunnable {
        final String mRawMessage;
        final String mCustomMessage;

        OnMessageRunnable(Context context, Intent intent) {
            super(context);
            mRawMessage = intent.getStringExtra("pns.baidu.message");
            mCustomMessage = intent.getStringExtra("pns.baidu.customize_message");
        }

        @Override
        protected void handleWork() {
            sLogger.verbose();            
            if (!PnsRecords.hasDataUsageAgreement(getContext())) {
                sLogger.info("No data usage agreement. Abort operation.");
                return;
            }
            
            // An empty or null message is dropped before any records lookup.
            if (TextUtils.isEmpty(mRawMessage)) {
                sLogger.verbose("Received empty message");
                return;
            }

            sLogger.debugS("Message: " + mRawMessage);
            sLogger.debugS("customizedString = " + mCustomMessage);
            PnsRecords records = PnsRecords.get(getContext());
            String reg_key = records.getRegKey();
            // Without a registration key the message cannot be decrypted. If the records still
            // show a registration, that state is cleared, the event is logged and a forced
            // immediate sync job is scheduled. Otherwise the message is simply dropped.
            if (TextUtils.isEmpty(reg_key)) {
                sLogger.error("regKey is null, schedule to re-register!");
                if (records.isRegistered()) {
                    records.addRegistrationEvent("descryptMessage", "regKey is null");
                    records.clearRegistration();
                    PnsScheduler.schedulePnsSyncJob(getContext(), "missing credentials", 0, PnsScheduler.Type.FORCE_IMMEDIATELY);
                }
                return;
            }

            try {
                JSONObject jMsg = new JSONObject(mRawMessage);
                jMsg = BaiduPushHelper.decryptMessage(jMsg, reg_key);
                // A null result from decryption drops the message silently. A missing "__msg_id"
                // or "__apps" field makes getString throw JSONException, which is caught below.
                if (jMsg != null) {
                    String msgId = jMsg.getString("__msg_id");
                    String applist = jMsg.getString("__apps");
                    // check if we are in unregister status
                    if (!records.isRegistered()) {
                        sLogger.error("Unregistered status: Undelivered.");
                        records.addMessage(msgId, String.format("%s%s", applist, " (undelivered)"));
                    } else if (TextUtils.isEmpty(applist)) {
                        sLogger.error("Insufficient message content: Receiver apps list was empty.");
                        records.addMessage(msgId, " (undelivered)");
                    } else {
                        records.addMessage(msgId, applist);                        
                        Bundle msg = new Bundle();
                        Iterator<String> keys = jMsg.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            // Keys starting with "__" are the control fields read above, not
                            // payload. For {"__msg_id":"m1","__apps":"com.a","title":"hi"} the
                            // bundle holds only title=hi.
                            if (key.startsWith("__")) continue;
                            msg.putString(key, jMsg.getString(key));
                        }
                        BroadcastUtils.deliverMessages(getContext(), applist, msg, BroadcastUtils.SOURCE_BAIDU);                        
                    }
                }
            } catch (JSONException | IllegalStateException ex) {
                sLogger.error("", ex);
            }
        }
    }
}
