/*
 * End-to-end tests of push registration, run as PnsJobService jobs against a PnsStubServer. setUp
 * installs the GMS package, fixes ANDROID_ID, marks the device provisioned and setup complete,
 * clears NetworkService's cached connectivity manager and grants the data usage agreement. Tests
 * schedule work through PnsScheduler or broadcasts, then runJobs runs each pending JobScheduler
 * job on a fresh service until none is left. serverClient checks that the local records match the
 * server's entry for the client. The alarm path goes through PnsAlarmService and NetworkService
 * instead of jobs.
 */
package com.htc.lib1.cs.push.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.htc.lib1.cs.push.htcserver.RegisterResponse;
import com.htc.lib1.cs.push.htcserver.RegistrationCredentials;
import com.htc.lib1.cs.stubs.PnsStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PnsJobServiceTest {
    /**
     * While this package is installed, registration uses "fcm"; the last test removes it and gets
     * "baidu".
     */
    private static final String GMS = "com.google.android.gms";
    private Application mApp;
    private PnsStubServer mServer;
    private PnsRecords mRecords;
    private PackageInfo mPkgInfo;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        mServer = PnsStubServer.start(0);
        mPkgInfo = shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName());
        mPkgInfo.applicationInfo.metaData.putString("com.htc.lib1.cs.pns.ServerBaseUri", mServer.getBaseUri());
        PackageInfo gms = new PackageInfo();
        gms.packageName = GMS;
        shadowOf(mApp.getPackageManager()).installPackage(gms);
        ContentResolver cr = mApp.getContentResolver();
        Settings.Secure.putString(cr, Settings.Secure.ANDROID_ID, "0123456789abcdef");
        Settings.Global.putInt(cr, Settings.Global.DEVICE_PROVISIONED, 1);
        // Setup counts as complete, so app init does not wait; one test sets it to 0 to exercise
        // the setup wizard check.
        Settings.Secure.putInt(cr, "user_setup_complete", 1);
        // Cleared so the connectivity manager is fetched again from this test's application and
        // not reused from an earlier test.
        ReflectionHelpers.setStaticField(NetworkService.class, "sConnManager", null);
        mRecords = PnsRecords.get(mApp);
        PnsRecords.setDataUsageAgreement(mApp, true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Idles the main looper between checks so that work posted back to it can run; fails after 30
     * seconds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * onStartJob must return true, meaning the job keeps working after the call returns; the
     * helper then waits until the service reports the job finished.
     */
    private PnsJobService runJob(JobInfo job) throws Exception {
        PnsJobService service = Robolectric.setupService(PnsJobService.class);
        assertTrue(service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(),
                null, null, 0, false, false, false, null, null, null)));
        await(() -> shadowOf(service).getIsJobFinished());
        return service;
    }

    /** Takes a pending job off JobScheduler, as the system does when it runs it. */
    private JobInfo pending(int id) {
        JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(id);
        assertNotNull(job);
        scheduler.cancel(id);
        return job;
    }

    /** Runs the pending jobs as JobScheduler would; returns the last one run. */
    private JobInfo runJobs() throws Exception {
        JobScheduler scheduler = mApp.getSystemService(JobScheduler.class);
        JobInfo last = null;
        List<JobInfo> jobs;
        while (!(jobs = scheduler.getAllPendingJobs()).isEmpty()) {
            last = jobs.get(0);
            scheduler.cancel(last.getId());
            runJob(last);
        }
        return last;
    }

    private void broadcast(String action) {
        mApp.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JsonObject serverClient() {
        // Asserts that a registration exists, that the server knows its regId, and that the reg
        // key and provider agree on both sides.
        assertTrue(mRecords.isRegistered());
        JsonObject client = mServer.getClient(mRecords.getRegId());
        assertNotNull(client);
        assertEquals(mRecords.getRegKey(), client.get("reg_key").getAsString());
        assertEquals(mRecords.getPushProviderName(), client.get("provider").getAsString());
        return client;
    }

    @Test
    public void appInitRegistersWithServer() throws Exception {
        PnsScheduler.scheduleAppInit(mApp, "app start");
        runJobs();
        // The GMS package is installed in setUp, so the provider is "fcm".
        assertEquals("fcm", mRecords.getPushProviderName());
        assertEquals(mRecords.getUuid().toString(), serverClient().get("client_sn").getAsString());
        assertEquals(1, mServer.getClientCount());
    }

    @Test
    public void nothingIsSentWithoutConsent() throws Exception {
        // App init, boot and account broadcasts are all triggered with the agreement off, and none
        // of them may reach the server.
        PnsRecords.setDataUsageAgreement(mApp, false);
        PnsScheduler.scheduleAppInit(mApp, "app start");
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        broadcast("com.htc.cs.identity.ADD_ACCOUNT_COMPLETED");
        runJobs();
        assertFalse(mRecords.isRegistered());
        assertEquals(0, mServer.getClientCount());
    }

    @Test
    public void bootCompletedRegisters() throws Exception {
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        runJobs();
        serverClient();
    }

    @Test
    public void eachAccountChangeUpdatesRegistration() throws Exception {
        PnsScheduler.scheduleAppInit(mApp, "app start");
        runJobs();
        String regId = mRecords.getRegId();
        for (String action : new String[] {"com.htc.cs.identity.ADD_ACCOUNT_COMPLETED",
                "com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED", "com.htc.cs.identity.ACCOUNT_FORCE_SIGNED_OUT"}) {
            // Sets the version name to the action, so the server's app_version shows which update
            // reached it; an unchanged regId shows that each account change was an update, not a
            // new registration.
            mPkgInfo.versionName = action;
            broadcast(action);
            runJobs();
            assertEquals(action, serverClient().get("app_version").getAsString());
            assertEquals(regId, mRecords.getRegId());
        }
    }

    @Test
    public void appInitWaitsForSetupWizard() throws Exception {
        Settings.Secure.putInt(mApp.getContentResolver(), "user_setup_complete", 0);
        PnsScheduler.scheduleAppInit(mApp, "app start");
        // With setup incomplete, app init schedules a setup-wizard check with retry count 1 and a
        // positive delay instead of registering.
        runJob(pending(JobIdHelper.getAppInitJobId(mApp)));
        JobInfo check = pending(JobIdHelper.getCheckSetupWizardJobId(mApp));
        assertEquals(1, check.getExtras().getInt(PnsJobWorker.EXTRA_RETRY_COUNT));
        assertTrue(check.getMinLatencyMillis() > 0);
        assertFalse(mRecords.isRegistered());

        Settings.Secure.putInt(mApp.getContentResolver(), "user_setup_complete", 1);
        // Once setup is complete, running that same check job registers the client.
        runJob(check);
        serverClient();
    }

    @Test
    public void invalidateRegistersAfresh() throws Exception {
        PnsScheduler.scheduleAppInit(mApp, "app start");
        runJobs();
        String oldId = mRecords.getRegId();
        // Invalidation leads to a new regId, so the server ends up holding two clients.
        PnsScheduler.scheduleInvalidateRegistration(mApp, "test");
        runJobs();
        serverClient();
        assertNotEquals(oldId, mRecords.getRegId());
        assertEquals(2, mServer.getClientCount());
    }

    @Test
    public void forcedSyncAndAppForegroundRegister() throws Exception {
        // A forced sync with zero delay is expected to be scheduled with no network requirement.
        PnsScheduler.schedulePnsSyncJob(mApp, "test", 0, PnsScheduler.Type.FORCE_IMMEDIATELY);
        JobInfo sync = pending(JobIdHelper.getPnsSyncJobId(mApp));
        assertEquals(JobInfo.NETWORK_TYPE_NONE, sync.getNetworkType());
        runJob(sync);
        String token = serverClient().get("token").getAsString();
        // Clearing the local registration makes the app-foreground notice register again; the push
        // token stays the same, but the server now holds two clients.
        mRecords.clearRegistration();
        PnsScheduler.scheduleNotifyAppForeground(mApp);
        runJobs();
        assertEquals(token, serverClient().get("token").getAsString());
        assertEquals(2, mServer.getClientCount());
    }

    @Test
    public void updateOfDroppedOrRejectedRegistrationRegistersAfresh() throws Exception {
        PnsScheduler.scheduleAppInit(mApp, "app start");
        runJobs();
        // The server forgets the client, so the update has to register afresh with a new regId.
        mServer.drop(mRecords.getRegId());
        PnsScheduler.scheduleUpdateRegistration(mApp, "test");
        runJobs();
        String newId = mRecords.getRegId();
        serverClient();

        // The current regId paired with a wrong key is refused, so the next update registers
        // afresh again.
        RegisterResponse wrongKey = new RegisterResponse();
        wrongKey.regId = newId;
        wrongKey.regKey = "wrong";
        mRecords.setRegistration("fcm", new RegistrationCredentials(wrongKey));
        PnsScheduler.scheduleUpdateRegistration(mApp, "test");
        runJobs();
        serverClient();
        assertNotEquals(newId, mRecords.getRegId());
    }

    @Test
    public void unavailableServerLeavesRegistrationForLaterTry() throws Exception {
        mServer.setUnavailable(true);
        PnsScheduler.scheduleAppInit(mApp, "app start");
        // The same JobInfo is run twice: first it asks to be rescheduled while the server is down,
        // then it succeeds once the server is back.
        JobInfo job = pending(JobIdHelper.getAppInitJobId(mApp));
        assertTrue(shadowOf(runJob(job)).getIsRescheduleNeeded());
        assertFalse(mRecords.isRegistered());

        mServer.setUnavailable(false);
        assertFalse(shadowOf(runJob(job)).getIsRescheduleNeeded());
        serverClient();
    }

    @Test
    public void alarmPathRegistersOnceConnected() throws Exception {
        ConnectivityManager cm = mApp.getSystemService(ConnectivityManager.class);
        // With the network disconnected, the alarm path starts NetworkService instead of
        // registering.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        PnsAlarmService.scheduleAppInit(mApp, "app start");
        runAlarms();
        assertEquals(NetworkService.class.getName(),
                shadowOf(mApp).getNextStartedService().getComponent().getClassName());
        assertFalse(mRecords.isRegistered());

        // NetworkService is created, the network switched to connected and the connectivity
        // broadcast sent; the alarms scheduled after that complete registration.
        Robolectric.buildService(NetworkService.class).create();
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        runAlarms();
        serverClient();
    }

    /**
     * Fires each scheduled alarm's PendingIntent, starts PnsAlarmService with the intent it
     * produced and waits until the service stops itself; loops until no alarm is left.
     */
    private void runAlarms() throws Exception {
        ShadowAlarmManager alarms = shadowOf(mApp.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm;
        while ((alarm = alarms.getNextScheduledAlarm()) != null) {
            alarm.operation.send();
            Intent intent = shadowOf(mApp).getNextStartedService();
            PnsAlarmService service = Robolectric.buildService(PnsAlarmService.class, intent)
                    .create().startCommand(0, 1).get();
            await(() -> shadowOf(service).isStoppedBySelf());
        }
    }

    @Test
    public void baiduIsUsedWithoutGooglePlayServices() throws Exception {
        // Without the GMS package and with a Baidu API key in the metadata, the provider becomes
        // "baidu" and the server receives a Baidu channel id.
        shadowOf(mApp.getPackageManager()).removePackage(GMS);
        mPkgInfo.applicationInfo.metaData.putString("BAIDU_APIKEY", "0123456789abcdefghijklmn");
        PnsScheduler.scheduleAppInit(mApp, "app start");
        runJobs();
        assertEquals("baidu", mRecords.getPushProviderName());
        assertNotNull(serverClient().get("baidu_channel_id"));
    }
}
