/*
 * Checks that PnsScheduler.scheduleAppInit only schedules a job when ProcessUtils sees the main
 * process. runIn makes the shadowed ActivityManager report a single process with the given name
 * for the current pid. It also clears ProcessUtils' cached sProcessName so the name is looked up
 * again. tearDown clears the cache too, so no later test inherits a name.
 */
package com.htc.lib1.cs.push.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.job.JobScheduler;
import android.content.Context;

import com.htc.lib1.cs.push.baidu.BaiduPushHelper;
import com.htc.lib1.cs.push.core.PnsRecords;
import com.htc.lib1.cs.push.core.PnsScheduler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ProcessUtilsTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(ProcessUtils.class, "sProcessName", null);
    }

    private void runIn(String processName) {
        ReflectionHelpers.setStaticField(ProcessUtils.class, "sProcessName", null);
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(
                processName, android.os.Process.myPid(), null);
        shadowOf((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(info));
    }

    @Test
    public void schedulingRunsOnlyInTheMainProcess() {
        PnsRecords.setDataUsageAgreement(mContext, true);
        JobScheduler scheduler = (JobScheduler) mContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        // A name with the :bdservice_v1 suffix counts as the Baidu push process and not the main
        // one, so the scheduling call leaves no pending job.
        runIn(mContext.getPackageName() + ":bdservice_v1");
        assertTrue(BaiduPushHelper.isBaiduProcess(mContext));
        assertFalse(ProcessUtils.isMainProcess(mContext));
        PnsScheduler.scheduleAppInit(mContext, "test");
        assertEquals(0, scheduler.getAllPendingJobs().size());

        // The bare package name is the main process, and the same call now leaves exactly one
        // pending job.
        runIn(mContext.getPackageName());
        assertTrue(ProcessUtils.isMainProcess(mContext));
        PnsScheduler.scheduleAppInit(mContext, "test");
        assertEquals(1, scheduler.getAllPendingJobs().size());
    }
}
