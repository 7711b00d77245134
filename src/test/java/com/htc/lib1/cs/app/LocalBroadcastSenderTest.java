/*
 * LocalBroadcastSender is a broadcast receiver that takes the Intent carried under
 * KEY_BROADCAST_INTENT and hands it to LocalBroadcastManager. The test registers a local receiver,
 * sends the wrapper broadcast to the sender class explicitly, and expects exactly one local
 * delivery carrying the payload.
 */
package com.htc.lib1.cs.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalBroadcastSenderTest {

    @Test
    public void relaysTheCarriedIntentToLocalReceivers() {
        Context context = RuntimeEnvironment.getApplication();
        final List<String> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent.getStringExtra("payload"));
            }
        }, new IntentFilter("test.LOCAL_EVENT"));

        Intent local = new Intent("test.LOCAL_EVENT").putExtra("payload", "hello");
        // The explicit component sends the wrapper only to LocalBroadcastSender, and the local
        // event travels inside it as an extra.
        context.sendBroadcast(new Intent(context, LocalBroadcastSender.class)
                .putExtra(LocalBroadcastSender.KEY_BROADCAST_INTENT, local));
        // Both the global and the local broadcast are delivered through the main looper, so it is
        // idled before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals("hello", received.get(0));
    }
}
