// Stand-in for the Baidu push SDK's PushManager. startWork binds this install to the push service:
// the ids are made here (a channel id kept per install, an app id and a user id derived from the API
// key and that channel), and the result reaches the app's PushMessageReceiver as a broadcast, like
// the answer of the real service would.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

public class PushManager {
    private static final String PREFS_NAME = "baidu_push_stub";
    private static final String KEY_CHANNEL_ID = "channel_id";

    public static void startWork(Context context, int loginType, String apiKey) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String channelId;
        synchronized (PushManager.class) {
            channelId = prefs.getString(KEY_CHANNEL_ID, null);
            if (channelId == null) {
                // 19 decimal digits, like a channel id of the service.
                channelId = new BigInteger(62, new SecureRandom()).add(BigInteger.TEN.pow(18)).toString();
                prefs.edit().putString(KEY_CHANNEL_ID, channelId).commit();
            }
        }

        Intent intent = new Intent(PushMessageReceiver.ACTION_BIND);
        intent.setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_ERROR_CODE, 0);
        intent.putExtra(PushMessageReceiver.EXTRA_APP_ID, digits(apiKey, 7));
        intent.putExtra(PushMessageReceiver.EXTRA_USER_ID, digits(apiKey + "/" + channelId, 18));
        intent.putExtra(PushMessageReceiver.EXTRA_CHANNEL_ID, channelId);
        intent.putExtra(PushMessageReceiver.EXTRA_REQUEST_ID, UUID.randomUUID().toString());
        context.sendBroadcast(intent);
    }

    private static String digits(String source, int count) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            String number = new BigInteger(1, hash).toString();
            return number.substring(0, count);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
