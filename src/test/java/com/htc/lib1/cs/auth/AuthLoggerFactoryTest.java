/*
 * Checks that a logger from AuthLoggerFactory writes one warning under the "libauth" tag, prefixes
 * the message with the source's simple class name, joins the arguments, and attaches the
 * throwable.
 */
package com.htc.lib1.cs.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AuthLoggerFactoryTest {

    @Test
    public void writesUnderLibauthWithTheSourcePrefixAndThrowable() {
        // "code = " and 42 are joined into "code = 42"; startsWith leaves room for any text the
        // logger appends.
        new AuthLoggerFactory(this).create().warning("code = ", 42, new IllegalStateException("boom"));

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("libauth");
        assertEquals(1, logs.size());
        assertEquals(Log.WARN, logs.get(0).type);
        assertTrue(logs.get(0).msg.startsWith("AuthLoggerFactoryTest: code = 42"));
        assertEquals("boom", logs.get(0).throwable.getMessage());
    }
}
