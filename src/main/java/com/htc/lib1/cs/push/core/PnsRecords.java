package com.htc.lib1.cs.push.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.htc.lib1.cs.push.htcserver.RegistrationCredentials;
import com.htc.lib1.cs.push.utils.HtcLogger;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.UUID;

/**
 * Persistent records of the push client, kept in the SharedPreferences file "pns_records": the
 * user's data usage agreement, the install's UUID, the PNS registration (provider, id, key and
 * whether it needs an update), registration events and received messages.
 */
public class PnsRecords {
    private static final String PREFS_NAME = "pns_records";
    private static final String KEY_DATA_USAGE_AGREEMENT = "data_usage_agreement";
    private static final String KEY_UUID = "uuid";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_REG_KEY = "reg_key";
    private static final String KEY_PROVIDER = "push_provider";
    private static final String KEY_NEED_UPDATE = "need_update";
    private static final String KEY_EVENTS = "registration_events";
    private static final String KEY_MESSAGE_ORDER = "message_order";
    private static final String PREFIX_MESSAGE = "msg.";
    private static final int MAX_EVENTS = 50;
    private static final int MAX_MESSAGES = 100;

    private static HtcLogger sLogger = new HtcLogger("PnsRecords");

    private final SharedPreferences mPrefs;

    private PnsRecords(Context context) {
        mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static PnsRecords get(Context ctx) {
        return new PnsRecords(ctx);
    }

    /**
     * Whether the user has agreed to the data usage of the push client. Only the app records it,
     * through {@link #setDataUsageAgreement(Context, boolean)}.
     */
    public static boolean hasDataUsageAgreement(Context ctx) {
        return get(ctx).mPrefs.getBoolean(KEY_DATA_USAGE_AGREEMENT, false);
    }

    /**
     * Records the user's answer to the data usage agreement.
     */
    public static void setDataUsageAgreement(Context ctx, boolean agreed) {
        get(ctx).mPrefs.edit().putBoolean(KEY_DATA_USAGE_AGREEMENT, agreed).apply();
    }

    /**
     * Returns the UUID of this install, made on first use.
     */
    public UUID getUuid() {
        synchronized (PnsRecords.class) {
            String uuid = mPrefs.getString(KEY_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                mPrefs.edit().putString(KEY_UUID, uuid).commit();
            }
            return UUID.fromString(uuid);
        }
    }

    public String getRegId() {
        return mPrefs.getString(KEY_REG_ID, null);
    }

    public String getRegKey() {
        return mPrefs.getString(KEY_REG_KEY, null);
    }

    /**
     * Whether a registration id is kept; its key may be missing (then the registration is of no
     * use to decrypt messages, and is cleared by who finds that).
     */
    public boolean isRegistered() {
        return !TextUtils.isEmpty(getRegId());
    }

    /**
     * Returns "fcm", "gcm" or "baidu", or null when not registered.
     */
    public String getPushProviderName() {
        return mPrefs.getString(KEY_PROVIDER, null);
    }

    /**
     * Keeps the credentials the PNS server issued for the given provider; the registration no
     * longer needs an update.
     */
    public void setRegistration(String providerName, RegistrationCredentials credentials) {
        mPrefs.edit()
                .putString(KEY_PROVIDER, providerName)
                .putString(KEY_REG_ID, credentials.getId())
                .putString(KEY_REG_KEY, credentials.getKey())
                .putBoolean(KEY_NEED_UPDATE, false)
                .commit();
    }

    public void clearRegistration() {
        mPrefs.edit()
                .remove(KEY_PROVIDER)
                .remove(KEY_REG_ID)
                .remove(KEY_REG_KEY)
                .remove(KEY_NEED_UPDATE)
                .commit();
    }

    /**
     * Records a registration event with its time; the last {@value #MAX_EVENTS} are kept.
     */
    public void addRegistrationEvent(String event, String detail) {
        sLogger.debug(event + ": " + detail);
        synchronized (PnsRecords.class) {
            JSONArray events = readArray(KEY_EVENTS);
            events.put(System.currentTimeMillis() + " " + event + ": " + detail);
            mPrefs.edit().putString(KEY_EVENTS, last(events, MAX_EVENTS).toString()).commit();
        }
    }

    /**
     * Records a received message under "msg." + its id, with the apps it was (or was not)
     * delivered to; the last {@value #MAX_MESSAGES} are kept.
     */
    public void addMessage(String msgId, String apps) {
        synchronized (PnsRecords.class) {
            JSONArray order = readArray(KEY_MESSAGE_ORDER);
            order.put(msgId);
            SharedPreferences.Editor editor = mPrefs.edit().putString(PREFIX_MESSAGE + msgId, apps);
            for (int i = 0; i < order.length() - MAX_MESSAGES; ++i) {
                editor.remove(PREFIX_MESSAGE + order.optString(i));
            }
            editor.putString(KEY_MESSAGE_ORDER, last(order, MAX_MESSAGES).toString()).commit();
        }
    }

    private JSONArray readArray(String key) {
        try {
            return new JSONArray(mPrefs.getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static JSONArray last(JSONArray array, int max) {
        JSONArray ret = new JSONArray();
        for (int i = Math.max(0, array.length() - max); i < array.length(); ++i) {
            ret.put(array.opt(i));
        }
        return ret;
    }

    boolean isNeedUpdate() {
        return mPrefs.getBoolean(KEY_NEED_UPDATE, false);
    }

    void setNeedUpdate(boolean needUpdate) {
        mPrefs.edit().putBoolean(KEY_NEED_UPDATE, needUpdate).commit();
    }
}
