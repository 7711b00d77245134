/*
 * Wraps the Baidu push SDK. It switches the SDK's manifest components on or off, reads and checks
 * the API key from meta-data, and turns the SDK's asynchronous registration callback into a
 * blocking call. register calls PushManager.startWork and then waits on sRegistrationLock for up
 * to 45 seconds; putRegistrationResponse, called from elsewhere in the package, stores the result
 * and wakes the waiter. decryptMessage replaces the "__cipher" field of a push message with the
 * fields of its decrypted JSON. initBaiduProcess is meant for the ":bdservice_v1" subprocess that
 * isBaiduProcess detects, and installs a handler that kills the process on any uncaught exception.
 */
package com.htc.lib1.cs.push.baidu;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import com.baidu.android.pushservice.PushManager;
import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;
import com.htc.lib1.cs.push.utils.AppComponentSettingUtils;
import com.htc.lib1.cs.push.utils.HtcLogger;
import com.htc.lib1.cs.push.utils.ProcessUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduPushHelper {
    /**
     * Compared with the name returned by ProcessUtils.getSubProcessName.
     */
    private static final String BAIDU_PROCESS_NAME = ":bdservice_v1";
    private static final String BAIDU_RECEIVER = "com.baidu.android.pushservice.PushServiceReceiver";
    private static final String BAIDU_REGISTRATION = "com.baidu.android.pushservice.RegistrationReceiver";
    private static final String BAIDU_SERVICE = "com.baidu.android.pushservice.PushService";
    private static final String BAIDU_COMMAND_SERVICE = "com.baidu.android.pushservice.CommandService";
    private static final String BAIDU_PUSH_INFO = "com.baidu.android.pushservice.PushInfoProvider";
    private static final String KEY_BAIDU_PUSH_APIKEY = "BAIDU_APIKEY";
    /**
     * getApiKey rejects any key whose length is not exactly this value; a 23-character key, for
     * example, throws.
     */
    private static final int BAIDU_PUSH_APIKEY_LENGTH = 24;
    private static final String BAIDU_PUSH_CIPHER = "__cipher";
    /**
     * Milliseconds that register waits for a callback before it reports a timeout.
     */
    private static final long REGISTRATION_TIMEOUT = 45000L;
    /**
     * Negative codes created locally, not by the SDK; Response maps these two to fixed messages,
     * and any other code becomes "Baidu error <code>".
     */
    private static final int REQUEST_ERROR_CODE_TIMEOUT_INTERNAL = -1;
    private static final int REQUEST_ERROR_CODE_INTERRUPTED_INTERNAL = -2;

    private static HtcLogger sLogger = new HtcLogger("BaiduPushHelper");

    public static boolean isBaiduProcess(Context context){
        return BAIDU_PROCESS_NAME.equals(ProcessUtils.getSubProcessName(context));
    }

    public static void initBaiduProcess(Context context) {
        sLogger.debug("Initializing Baidu subprocess.");
        // Replaces the default handler for every thread in the process and does not chain to the
        // previous one, so any uncaught exception ends in BaiduUncaughtExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler(new BaiduUncaughtExceptionHandler());
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            sLogger.debug("Enable baidu push's debugger info.");
            setDebugMode(context, true);
        }
    }

    public static void setDebugMode(Context context, boolean enabled) {
        // Currently a no-op.
    }

    /**
     * Class-level synchronization keeps concurrent enable and disable calls from interleaving
     * their component toggles; getApiKey shares the same monitor.
     */
    public static synchronized void setEnabled(Context context, boolean enabled) {
        if (enabled) {
            AppComponentSettingUtils.enable(context, BAIDU_RECEIVER);
            AppComponentSettingUtils.enable(context, BAIDU_REGISTRATION);
            AppComponentSettingUtils.enable(context, BAIDU_SERVICE);
            AppComponentSettingUtils.enable(context, BAIDU_COMMAND_SERVICE);
            AppComponentSettingUtils.enable(context, BAIDU_PUSH_INFO);
            AppComponentSettingUtils.enable(context, BaiduMessageReceiver.class);
            // The forwarder is only enabled outside the HTC PNS client
            if (!ProcessUtils.isHtcPnsClient(context)) {
                AppComponentSettingUtils.enable(context, BaiduMessageForwarder.class);
            }
        } else {
            AppComponentSettingUtils.disable(context, BAIDU_RECEIVER);
            AppComponentSettingUtils.disable(context, BAIDU_REGISTRATION);
            AppComponentSettingUtils.disable(context, BAIDU_SERVICE);
            AppComponentSettingUtils.disable(context, BAIDU_COMMAND_SERVICE);
            AppComponentSettingUtils.disable(context, BAIDU_PUSH_INFO);
            AppComponentSettingUtils.disable(context, BaiduMessageReceiver.class);
            // Disabling always turns the forwarder off, even in the PNS client where enabling
            // skipped it.
            AppComponentSettingUtils.disable(context, BaiduMessageForwarder.class);
        }
    }

    /**
     * Guards sRegistrationResponse, which register and putRegistrationResponse share; it is also
     * the object register waits on.
     */
    private static final Object sRegistrationLock = new Object();
    private static Response sRegistrationResponse = null;
    public static class Response {
        public int mmErrorCode;
        public String mmErrorMsg;
        public String mmAppId = null;
        public String mmUserId = null;
        public String mmChannelId = null;
        public String mmRequestId = null;

        /**
         * Fills in mmErrorCode and mmErrorMsg based on error code.
         */
        /*package*/ Response(int errorCode) {
            mmErrorCode = errorCode;
            switch (mmErrorCode) {
                case REQUEST_ERROR_CODE_TIMEOUT_INTERNAL:
                    mmErrorMsg = "Timeout on Baidu";
                    break;
                case REQUEST_ERROR_CODE_INTERRUPTED_INTERNAL:
                    mmErrorMsg = "Interrupted on Baidu";
                    break;
                default:
                    mmErrorMsg = "Baidu error " + mmErrorCode;
            }
        }
        public String toString() {
            return getClass().getSimpleName() + " {appid=\"" + mmAppId + "\", channel_id=\"" + mmChannelId + "\", user_id=\"" + mmUserId + "\"}";
        }
    }

    /**
     * Calls are serialized by the lock, and startWork runs while the lock is held, so a callback
     * cannot store its result until wait releases the lock and cannot be lost. The result is the
     * stored response, code -2 if the thread is interrupted, or code -1 if wait returns with
     * nothing stored. For example, if no callback comes within 45000 ms, the result is code -1
     * with "Timeout on Baidu".
     */
    public static Response register(Context context) {
        synchronized (sRegistrationLock) {
            sLogger.verbose("Start BaiduPush registration");
            // Clears any earlier or late-arriving response, so an old result is never returned for
            // this call.
            sRegistrationResponse = null;
            PushManager.startWork(context, 0, getApiKey(context));
            try {
                sRegistrationLock.wait(REGISTRATION_TIMEOUT);
            } catch (InterruptedException e) {
                sRegistrationResponse = new Response(REQUEST_ERROR_CODE_INTERRUPTED_INTERNAL);
            }
            if (sRegistrationResponse == null) {
                sRegistrationResponse = new Response(REQUEST_ERROR_CODE_TIMEOUT_INTERNAL);
            }
            return sRegistrationResponse;
        }
    }

    private static String sApiKey = null;
    /**
     * The key is cached after the first successful read. A failed read throws
     * IllegalStateException and leaves the cache null, so the next call tries again.
     */
    public static synchronized String getApiKey(Context context) {
        if (sApiKey == null) {
            String apiKey = null;
            Bundle metaData;
            try {
                metaData = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Unable to load meta data from " + context.getPackageName(), e);
            }
            if (metaData != null) {
                apiKey = metaData.getString(KEY_BAIDU_PUSH_APIKEY);
            }
            if (apiKey == null || apiKey.length() != BAIDU_PUSH_APIKEY_LENGTH)
                throw new IllegalStateException("Invalid Baidu API key. Have you declared meta-data '" + KEY_BAIDU_PUSH_APIKEY + "' in AndroidManifest.xml?");
            sApiKey = apiKey;
        }
        return sApiKey;
    }

    /**
     * Stores the registration result into {@link #sRegistrationResponse} and wakes up the waiting registration.
     */
    /*package*/ static void putRegistrationResponse(int errorCode, String appId, String userId, String channelId, String requestId) {
        // If no register call is waiting, the stored response stays until the next register call
        // clears it.
        synchronized (sRegistrationLock) {
            sRegistrationResponse = new Response(errorCode);
            sRegistrationResponse.mmAppId = appId;
            sRegistrationResponse.mmUserId = userId;
            sRegistrationResponse.mmChannelId = channelId;
            sRegistrationResponse.mmRequestId = requestId;
            sRegistrationLock.notifyAll();
        }
    }

    /**
     * 用户接口 解密消息，返回实际的messagecontentJSON
     */
    /*package*/ static JSONObject decryptMessage(JSONObject jsonObj, String decryptKey) {
        // Precondition: the message must carry the cipher field; otherwise this throws instead of
        // returning null.
        if (!jsonObj.has(BAIDU_PUSH_CIPHER))
            throw new IllegalStateException("No cipher field!");
        try {
            // The SHA-256 digest of decryptKey, taken in the platform default charset, gives a
            // 32-byte AES key; the IV is the first 16 bytes of the same digest.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(decryptKey.getBytes());
            byte[] sha_reg_key = digest.digest();
            SecretKeySpec sKeySpec = new SecretKeySpec(sha_reg_key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec( Arrays.copyOf(sha_reg_key, 16));

            String cipher = jsonObj.getString(BAIDU_PUSH_CIPHER);
            sLogger.debugS("cipher = " + cipher);
            final Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, sKeySpec, ivSpec);
            final byte[] encryptedByteArray = Base64.decode(cipher != null ? cipher.getBytes() : new byte[] {}, Base64.DEFAULT);
            final String decryptedMessage = new String(c.doFinal(encryptedByteArray));
            sLogger.debugS("decrypted message = " + decryptedMessage);
            // jsonObj is changed in place, and the cipher field is removed before the decrypted
            // text is parsed. If that text is not valid JSON, the method returns null and the
            // caller's object has already lost its cipher field.
            jsonObj.remove(BAIDU_PUSH_CIPHER);
            JSONObject obj = new JSONObject(decryptedMessage);
            final Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Decrypted keys overwrite any outer keys with the same name.
                jsonObj.put(key, obj.get(key));
            }
        } catch (final NoSuchAlgorithmException | JSONException |
                NoSuchPaddingException | InvalidKeyException
                | IllegalBlockSizeException | BadPaddingException
                | InvalidAlgorithmParameterException e) {
            sLogger.error("Failed to decrypt message", e);
            // Null is returned only for the exceptions listed; others, such as
            // IllegalArgumentException from Base64.decode on malformed input, still propagate.
            return null;
        }
        sLogger.debugS("Decrypted JSON =" + jsonObj.toString());
        return jsonObj;
    }

    private static class BaiduUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
        private HtcLogger mmLogger = new HtcLogger("BaiduUncaughtExceptionHandler");
        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            Throwable rootCause = ex;
            // Walks the cause chain to its deepest non-null cause. The identity check stops the
            // loop when a throwable reports itself as its own cause.
            while (rootCause.getCause() != null && rootCause != rootCause.getCause()) {
                rootCause = rootCause.getCause();
            }

            mmLogger.fatal("Uncaught exception: ", ex);
            if (rootCause != ex)
                mmLogger.fatal("Root cause: ", rootCause);

            // Ends the process after logging; System.exit runs only if killProcess returns.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        }
    }
}
