/*
 * Robolectric tests for BaiduPushHelper and the Baidu receivers. register blocks its caller until
 * a bind broadcast arrives, so the tests call it on a separate thread while the test thread pumps
 * the loopers. The tests share an API key in the metadata, the data usage agreement in PnsRecords
 * and the static sBeHtcPnsClient cache, which tearDown resets. Message tests send an
 * ACTION_MESSAGE broadcast and then check the pns_records preferences, the broadcasts sent and
 * JobScheduler.
 */
package com.htc.lib1.cs.push.baidu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.htc.lib1.cs.push.core.PnsRecords;
import com.htc.lib1.cs.push.htcserver.RegisterResponse;
import com.htc.lib1.cs.push.htcserver.RegistrationCredentials;
import com.htc.lib1.cs.push.utils.ProcessUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class BaiduPushHelperTest {
    private Context mContext;
    private String mPkg;
    private Bundle mMetaData;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mPkg = mContext.getPackageName();
        mMetaData = shadowOf(mContext.getPackageManager())
                .getInternalMutablePackageInfo(mPkg).applicationInfo.metaData;
        // The helper reads its API key from this metadata entry.
        mMetaData.putString("BAIDU_APIKEY", "abcdefghijklmnopqrstuvwx");
        // Agreement is on by default; one test turns it off to check that register then never
        // completes.
        PnsRecords.setDataUsageAgreement(mContext, true);
    }

    @After
    public void tearDown() {
        // Clears the cached flag so that a metadata change made by one test does not carry over to
        // the next.
        ReflectionHelpers.setStaticField(ProcessUtils.class, "sBeHtcPnsClient", null);
    }

    /**
     * Three passes over the main looper and every other looper, because work run on one looper may
     * post more work to another.
     */
    static void drain() {
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }
    }

    /**
     * register blocks until a bind arrives, so it runs off the test thread and leaves its result
     * in the reference.
     */
    private Thread startRegister(final AtomicReference<BaiduPushHelper.Response> result) {
        Thread thread = new Thread(() -> result.set(BaiduPushHelper.register(mContext)));
        thread.start();
        return thread;
    }

    /**
     * Keeps pumping loopers until the thread ends or the deadline passes; joining for 20 ms
     * between rounds lets the thread proceed.
     */
    private static void drainWhileAlive(Thread thread, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (thread.isAlive() && System.currentTimeMillis() < deadline) {
            drain();
            thread.join(20);
        }
    }

    /**
     * Collects the broadcasts the application recorded, in order, keeping those with the given
     * action.
     */
    private List<Intent> sent(String action) {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(i.getAction())) out.add(i);
        }
        return out;
    }

    /**
     * Stores credentials whose regKey is the input from which the message key is derived in the
     * encryption test.
     */
    private void register(String regKey) {
        RegisterResponse response = new RegisterResponse();
        response.regId = "id1";
        response.regKey = regKey;
        PnsRecords.get(mContext).setRegistration("baidu", new RegistrationCredentials(response));
    }

    private void receiveMessage(String message) {
        mContext.sendBroadcast(new Intent(PushMessageReceiver.ACTION_MESSAGE).setPackage(mPkg)
                .putExtra(PushMessageReceiver.EXTRA_MESSAGE, message));
        drain();
    }

    @Test
    public void registerReturnsTheIdsOfTheBind() throws Exception {
        AtomicReference<BaiduPushHelper.Response> result = new AtomicReference<>();
        Thread thread = startRegister(result);
        drainWhileAlive(thread, 10000);

        // The first recorded bind; the result must carry the channel and user ids from its extras.
        Intent bind = sent(PushMessageReceiver.ACTION_BIND).get(0);
        assertEquals(0, result.get().mmErrorCode);
        assertNotNull(result.get().mmChannelId);
        assertEquals(bind.getStringExtra(PushMessageReceiver.EXTRA_CHANNEL_ID), result.get().mmChannelId);
        assertEquals(bind.getStringExtra(PushMessageReceiver.EXTRA_USER_ID), result.get().mmUserId);
    }

    @Test
    public void registerGivesUpWithAnErrorWhenNoBindComes() throws Exception {
        AtomicReference<BaiduPushHelper.Response> result = new AtomicReference<>();
        Thread thread = startRegister(result);
        while (thread.isAlive() && thread.getState() != Thread.State.TIMED_WAITING) Thread.sleep(5);
        thread.interrupt();
        thread.join(5000);

        // An interrupted register is expected to return error code -2 and no channel id.
        assertEquals(-2, result.get().mmErrorCode);
        assertNull(result.get().mmChannelId);
    }

    @Test
    public void bindWithoutDataUsageAgreementDoesNotCompleteRegister() throws Exception {
        PnsRecords.setDataUsageAgreement(mContext, false);
        AtomicReference<BaiduPushHelper.Response> result = new AtomicReference<>();
        Thread thread = startRegister(result);
        drainWhileAlive(thread, 2000);
        thread.interrupt();
        thread.join(5000);

        // Exactly one bind is still sent; only the completion of register is withheld.
        assertEquals(1, sent(PushMessageReceiver.ACTION_BIND).size());
        assertEquals(-2, result.get().mmErrorCode);
    }

    @Test
    public void setEnabledTurnsComponentsOnAndOffButNotTheForwarderOfThePnsClient() {
        PackageManager pm = mContext.getPackageManager();
        ComponentName receiver = new ComponentName(mContext, BaiduMessageReceiver.class);
        ComponentName forwarder = new ComponentName(mContext, BaiduMessageForwarder.class);
        ComponentName service = new ComponentName(mContext, "com.baidu.android.pushservice.PushService");
        int on = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        int off = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;

        BaiduPushHelper.setEnabled(mContext, true);
        assertEquals(Arrays.asList(on, on, on), Arrays.asList(pm.getComponentEnabledSetting(receiver),
                pm.getComponentEnabledSetting(forwarder), pm.getComponentEnabledSetting(service)));
        BaiduPushHelper.setEnabled(mContext, false);
        assertEquals(Arrays.asList(off, off, off), Arrays.asList(pm.getComponentEnabledSetting(receiver),
                pm.getComponentEnabledSetting(forwarder), pm.getComponentEnabledSetting(service)));

        // Makes the app a PNS client and clears the cached flag so it is read again; after this,
        // enabling turns the receiver on but leaves the forwarder off.
        mMetaData.putBoolean("BE_HTC_PNS_CLIENT", true);
        ReflectionHelpers.setStaticField(ProcessUtils.class, "sBeHtcPnsClient", null);
        BaiduPushHelper.setEnabled(mContext, true);
        assertEquals(on, pm.getComponentEnabledSetting(receiver));
        assertEquals(off, pm.getComponentEnabledSetting(forwarder));
    }

    @Test
    public void encryptedMessageIsRecordedAndReachesTheAppThroughTheForwarder() throws Exception {
        register("regkey-123");
        // The AES key is the SHA-256 digest of the regKey, 32 bytes, and the IV is its first 16
        // bytes; the receiver has to decrypt messages encrypted this way for the assertions below
        // to pass.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("regkey-123".getBytes());
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new IvParameterSpec(Arrays.copyOf(key, 16)));
        // The body names message id "b1" and lists this package under "__apps" as its target.
        String body = new JSONObject().put("__msg_id", "b1").put("__apps", mPkg).put("title", "hi").toString();
        String encrypted = Base64.encodeToString(cipher.doFinal(body.getBytes()), Base64.DEFAULT);
        receiveMessage(new JSONObject().put("__cipher", encrypted).toString());

        SharedPreferences prefs = mContext.getSharedPreferences("pns_records", Context.MODE_PRIVATE);
        // The message id is recorded under "msg.b1" with the target package as its value.
        assertEquals(mPkg, prefs.getString("msg.b1", null));
        List<Intent> delivered = sent("com.htc.cs.pushclient.DELIVER_MESSAGE");
        List<Intent> forwarded = sent("com.htc.cs.pushclient.MESSAGE");
        // Exactly one DELIVER_MESSAGE broadcast, and one MESSAGE broadcast addressed to this
        // package that carries the "title" field as an extra.
        assertEquals(1, delivered.size());
        assertEquals(1, forwarded.size());
        assertEquals(mPkg, forwarded.get(0).getPackage());
        assertEquals("hi", forwarded.get(0).getStringExtra("title"));
    }

    @Test
    public void messageWithoutRegKeyClearsRegistrationAndSchedulesImmediateSync() {
        // A registration is written straight into the preferences without any reg key, so the
        // message cannot be decrypted.
        mContext.getSharedPreferences("pns_records", Context.MODE_PRIVATE).edit()
                .putString("reg_id", "id1").putString("push_provider", "baidu").commit();
        receiveMessage("{\"__cipher\":\"x\"}");

        assertNull(PnsRecords.get(mContext).getPushProviderName());
        JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Besides clearing the provider, handling the message leaves exactly one job pending.
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }
}
