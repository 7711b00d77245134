/*
 * Drives FCMMessagingService with a Firebase MESSAGING_EVENT intent and checks two outputs: the
 * record written to the pns_records preferences under msg.<message id>, and the
 * com.htc.cs.pushclient.MESSAGE broadcasts sent to apps. setUp grants data usage consent and
 * stores an fcm registration, which is the state in which delivery happens. The later tests remove
 * one of these conditions or send an empty app list.
 */
package com.htc.lib1.cs.push.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.htc.lib1.cs.push.core.PnsRecords;
import com.htc.lib1.cs.push.htcserver.RegisterResponse;
import com.htc.lib1.cs.push.htcserver.RegistrationCredentials;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FCMMessagingServiceTest {
    private Context mContext;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = mContext.getSharedPreferences("pns_records", Context.MODE_PRIVATE);
        PnsRecords.setDataUsageAgreement(mContext, true);
        RegisterResponse response = new RegisterResponse();
        response.regId = "id1";
        response.regKey = "key1";
        PnsRecords.get(mContext).setRegistration("fcm", new RegistrationCredentials(response));
    }

    private void receive(String apps) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("__msg_id", "m1").putExtra("__apps", apps).putExtra("title", "hi");
        // __msg_id names the record key. __apps is a comma-separated list of target packages.
        // title stands for the payload that should reach the apps.
        Robolectric.buildService(FCMMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Only broadcasts with the client message action are counted, so any other broadcast sent
     * during the test does not affect the assertions.
     */
    private List<Intent> delivered() {
        List<Intent> out = new ArrayList<>();
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.htc.cs.pushclient.MESSAGE".equals(i.getAction())) out.add(i);
        }
        return out;
    }

    @Test
    public void recordsAndDeliversToEachListedAppWithoutRoutingKeys() {
        receive("com.a,com.b");

        // For a delivered message, the record holds the raw app list unchanged.
        assertEquals("com.a,com.b", mPrefs.getString("msg.m1", null));
        List<Intent> sent = delivered();
        assertEquals(2, sent.size());
        assertEquals("com.a", sent.get(0).getPackage());
        assertEquals("com.b", sent.get(1).getPackage());
        for (Intent i : sent) {
            // The routing extras __msg_id and __apps are stripped, so each per-package broadcast
            // carries only the payload extras.
            assertEquals(Collections.singleton("title"), i.getExtras().keySet());
            assertEquals("hi", i.getStringExtra("title"));
        }
    }

    @Test
    public void recordsUndeliveredWhenNotRegisteredOrNoApps() {
        // An empty app list still leaves a record: the empty list followed by the undelivered
        // marker.
        receive("");
        assertEquals(" (undelivered)", mPrefs.getString("msg.m1", null));

        // Without a stored registration, the listed app is recorded as undelivered and no
        // broadcast goes out.
        PnsRecords.get(mContext).clearRegistration();
        receive("com.a");
        assertEquals("com.a (undelivered)", mPrefs.getString("msg.m1", null));
        assertTrue(delivered().isEmpty());
    }

    @Test
    public void dropsMessageWithoutConsent() {
        // Without consent, nothing is recorded, not even an undelivered entry.
        PnsRecords.setDataUsageAgreement(mContext, false);
        receive("com.a");

        assertFalse(mPrefs.contains("msg.m1"));
        assertTrue(delivered().isEmpty());
    }
}
