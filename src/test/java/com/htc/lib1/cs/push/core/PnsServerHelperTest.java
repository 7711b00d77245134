/*
 * Tests registration and update with the PNS server through PnsServerHelper against an in-process
 * PnsStubServer, checking both what the server stores and which exceptions reach the caller. setUp
 * starts the server, writes its base URI into the app's ServerBaseUri metadata, fixes ANDROID_ID,
 * installs a package named for Google Play services, and then registers with FCM once to get the
 * provider info. The register helper saves the returned credentials in PnsRecords, and update
 * works from that saved copy, so a test must register before it updates. tearDown stops the server
 * after every test.
 */
package com.htc.lib1.cs.push.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.htc.lib1.cs.push.dm2.PnsConfig;
import com.htc.lib1.cs.push.exception.ReRegistrationNeededException;
import com.htc.lib1.cs.push.exception.RegistrationFailedException;
import com.htc.lib1.cs.push.fcm.FcmHelper;
import com.htc.lib1.cs.push.htcserver.PnsRestServiceException;
import com.htc.lib1.cs.push.htcserver.PnsServiceUnavailableException;
import com.htc.lib1.cs.push.htcserver.RegisterResponse;
import com.htc.lib1.cs.push.htcserver.RegistrationCredentials;
import com.htc.lib1.cs.push.httputils.ConnectionException;
import com.htc.lib1.cs.push.httputils.ConnectivityException;
import com.htc.lib1.cs.stubs.PnsStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PnsServerHelperTest {
    private Context mCtx;
    private PnsStubServer mServer;
    private PnsServerHelper.PushProviderInfo mFcm;

    @Before
    public void setUp() throws Exception {
        mCtx = RuntimeEnvironment.getApplication();
        mServer = PnsStubServer.start(0);
        // The helper finds the server through this manifest metadata key, so writing the stub's
        // base URI into the installed package info sends the test's requests to the stub.
        shadowOf(mCtx.getPackageManager()).getInternalMutablePackageInfo(mCtx.getPackageName())
                .applicationInfo.metaData.putString("com.htc.lib1.cs.pns.ServerBaseUri", mServer.getBaseUri());
        // A fixed ANDROID_ID lets the first test compare the android_id value the server received.
        Settings.Secure.putString(mCtx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(mCtx.getPackageManager()).installPackage(gms);
        // This runs after the Play services package is installed; its registration id is the token
        // the server is expected to store.
        mFcm = new PnsServerHelper.PushProviderInfo(FcmHelper.register(mCtx));
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The saved copy under the fcm provider, not the returned object, is what update and the
     * wrong-key test rely on.
     */
    private RegistrationCredentials register() throws Exception {
        RegistrationCredentials creds = PnsServerHelper.tryRegisterPns(mCtx, "SN1", PnsConfig.get(mCtx), mFcm, "test");
        PnsRecords.get(mCtx).setRegistration("fcm", creds);
        return creds;
    }

    private void update() throws Exception {
        PnsServerHelper.tryUpdatePns(mCtx, "SN1", PnsConfig.get(mCtx), mFcm, "test");
    }

    @Test
    public void registerGivesCredentialsTheServerHolds() throws Exception {
        RegistrationCredentials creds = register();
        JsonObject client = mServer.getClient(creds.getId());
        assertEquals(creds.getKey(), client.get("reg_key").getAsString());
        assertEquals("fcm", client.get("provider").getAsString());
        assertEquals(mFcm.mFcmResponse.mRegId, client.get("token").getAsString());
        assertEquals(PnsRecords.get(mCtx).getUuid().toString(), client.get("client_sn").getAsString());
        assertEquals("a1b2c3d4", client.get("android_id").getAsString());
        // The update must reuse the stored registration and not create a second client, so the
        // server still holds exactly one.
        update();
        assertEquals(1, mServer.getClientCount());
    }

    @Test(expected = ReRegistrationNeededException.class)
    public void updateOfDroppedRegistrationNeedsReRegistration() throws Exception {
        // The server forgets the id while PnsRecords still holds it, so the next update ends in
        // ReRegistrationNeededException.
        mServer.drop(register().getId());
        update();
    }

    @Test(expected = PnsRestServiceException.InvalidAuthKeyException.class)
    public void updateWithWrongKeyIsRejected() throws Exception {
        // This keeps a real registration id but pairs it with a key the server never issued, so
        // the server finds the client and rejects the key.
        RegisterResponse wrong = new RegisterResponse();
        wrong.regId = register().getId();
        wrong.regKey = "wrong";
        PnsRecords.get(mCtx).setRegistration("fcm", new RegistrationCredentials(wrong));
        update();
    }

    @Test(expected = PnsServiceUnavailableException.class)
    public void unavailableServerIsReported() throws Exception {
        // Registration itself, not only update, must report the unavailable server as
        // PnsServiceUnavailableException.
        mServer.setUnavailable(true);
        register();
    }

    @Test
    public void transportFailuresFailTheRegistration() throws Exception {
        // With the server stopped but the network still active, the cause is ConnectionException.
        // Clearing the active network afterwards makes the cause ConnectivityException instead.
        mServer.stop();
        try {
            register();
            fail();
        } catch (RegistrationFailedException e) {
            assertTrue(e.getCause() instanceof ConnectionException);
        }
        shadowOf((ConnectivityManager) mCtx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            register();
            fail();
        } catch (RegistrationFailedException e) {
            assertTrue(e.getCause() instanceof ConnectivityException);
        }
        // Neither failed attempt may leave a registration id in PnsRecords. The helper only saves
        // after a successful call, so any id found here would have been written by
        // PnsServerHelper.
        assertNull(PnsRecords.get(mCtx).getRegId());
    }
}
