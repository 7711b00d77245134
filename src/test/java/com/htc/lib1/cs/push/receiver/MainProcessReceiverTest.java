/*
 * Sends a schedule-PNS-sync command broadcast directly to MainProcessReceiver and checks that it
 * results in exactly one pending JobScheduler job with id 7110.
 */
package com.htc.lib1.cs.push.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.htc.lib1.cs.push.core.PnsCommandReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainProcessReceiverTest {

    @Test
    public void commandBroadcastSchedulesItsWorkInTheMainProcess() {
        Context context = RuntimeEnvironment.getApplication();
        // setClass makes the broadcast explicit, so it reaches MainProcessReceiver without
        // depending on any intent filter.
        context.sendBroadcast(new Intent(PnsCommandReceiver.ACTION_SCHEDULE_PNS_SYNC)
                .setClass(context, MainProcessReceiver.class)
                .putExtra(PnsCommandReceiver.EXTRA_REASON, "test")
                .putExtra(PnsCommandReceiver.EXTRA_TYPE, "FORCE_IMMEDIATELY"));
        // The main looper and then every other looper are idled in two rounds, so work posted from
        // one looper to another finishes before the pending jobs are read.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper()) shadowOf(looper).idle();
            }
        }

        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(7110, jobs.get(0).getId());
    }
}
