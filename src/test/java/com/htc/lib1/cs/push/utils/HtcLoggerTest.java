/*
 * Checks that HtcLogger writes a warning under the libpush tag as "prefix: calling method():
 * message", and that debugS and debug add no entry under that tag.
 */
package com.htc.lib1.cs.push.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HtcLoggerTest {

    @Test
    public void writesUnderLibpushWithPrefixAndCallerButNoSecureOrDebugLogs() {
        HtcLogger logger = new HtcLogger("Test");
        logger.warning("shown");
        logger.debugS("secret");
        logger.debug("debug");

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("libpush");
        assertEquals(1, logs.size());
        assertEquals("Test: writesUnderLibpushWithPrefixAndCallerButNoSecureOrDebugLogs(): shown", logs.get(0).msg);
    }
}
