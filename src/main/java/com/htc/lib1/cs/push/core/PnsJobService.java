/*
 * Schedules the push client's jobs with JobScheduler and runs them. Each schedule method stores
 * the job name, reason and retry count as extras under that job kind's JobIdHelper id, so
 * scheduling a kind again replaces its pending job. onStartJob reads the extras back and runs the
 * work on PnsJobWorker's single worker thread: prepare, then syncPns when prepare asks for it, or
 * another setup wizard check with a longer delay. A RETRY result makes JobScheduler run the job
 * again with back-off.
 */
package com.htc.lib1.cs.push.core;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;

import com.htc.lib1.cs.push.utils.HtcLogger;

/**
 * Runs the push client's jobs through JobScheduler (API 24 and up), each under its
 * {@link JobIdHelper} id. A job needs a network connection, except a PNS sync of type
 * {@link PnsScheduler.Type#FORCE_IMMEDIATELY}; a failed PNS sync is retried with the back-off of
 * JobScheduler.
 */
@TargetApi(Build.VERSION_CODES.N)
public class PnsJobService extends JobService {
    private static final HtcLogger sLogger = new HtcLogger("PnsJobService");
    /**
     * Initial back-off for a RETRY result; because it is exponential, later runs wait about 30 s,
     * 60 s, 120 s and so on.
     */
    private static final long BACKOFF_MILLIS = 30 * 1000L;

    static void scheduleBootCompleted(Context ctx) {
        schedule(ctx, JobIdHelper.getBootJobId(ctx), PnsJobWorker.JOB_BOOT, "boot completed", 0, 0,
                PnsScheduler.Type.NORMAL);
    }

    static void scheduleAppInit(Context ctx, String reason) {
        schedule(ctx, JobIdHelper.getAppInitJobId(ctx), PnsJobWorker.JOB_APP_INIT, reason, 0, 0,
                PnsScheduler.Type.NORMAL);
    }

    static void scheduleInvalidateRegistration(Context ctx, String reason) {
        schedule(ctx, JobIdHelper.getInvalidateRegistrationJobId(ctx), PnsJobWorker.JOB_INVALIDATE_REGISTRATION,
                reason, 0, 0, PnsScheduler.Type.NORMAL);
    }

    static void scheduleUpdateRegistration(Context ctx, String reason) {
        schedule(ctx, JobIdHelper.getSetNeedUpdateRegistrationJobId(ctx), PnsJobWorker.JOB_UPDATE_REGISTRATION,
                reason, 0, 0, PnsScheduler.Type.NORMAL);
    }

    static void schedulePnsSyncJob(Context ctx, String reason, PnsScheduler.Type type) {
        schedule(ctx, JobIdHelper.getPnsSyncJobId(ctx), PnsJobWorker.JOB_PNS_SYNC, reason, 0, 0, type);
    }

    static void scheduleCheckSetupWizard(Context ctx, int retryCount, long delay) {
        schedule(ctx, JobIdHelper.getCheckSetupWizardJobId(ctx), PnsJobWorker.JOB_CHECK_SETUP_WIZARD,
                "check setup wizard", retryCount, delay, PnsScheduler.Type.NORMAL);
    }

    static void scheduleNotifyAppForeground(Context ctx) {
        schedule(ctx, JobIdHelper.getNotifyAppForegroundJobId(ctx), PnsJobWorker.JOB_NOTIFY_APP_FOREGROUND,
                "app foreground", 0, 0, PnsScheduler.Type.NORMAL);
    }

    private static void schedule(Context ctx, int jobId, String job, String reason, int retryCount,
                                 long delay, PnsScheduler.Type type) {
        PersistableBundle extras = new PersistableBundle();
        extras.putString(PnsJobWorker.EXTRA_JOB, job);
        extras.putString(PnsJobWorker.EXTRA_REASON, reason);
        extras.putInt(PnsJobWorker.EXTRA_RETRY_COUNT, retryCount);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(ctx, PnsJobService.class))
                .setExtras(extras)
                .setBackoffCriteria(BACKOFF_MILLIS, JobInfo.BACKOFF_POLICY_EXPONENTIAL);
        // A forced sync gets a zero deadline so it runs at once without waiting for a network;
        // this branch also ignores delay.
        if (type == PnsScheduler.Type.FORCE_IMMEDIATELY) {
            builder.setOverrideDeadline(0);
        } else {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            // Only scheduleCheckSetupWizard passes a non-zero delay, so only setup wizard checks
            // get a minimum latency.
            if (delay > 0) {
                builder.setMinimumLatency(delay);
            }
        }

        JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // A failed schedule is only logged; nothing tries to schedule the job again.
        int result = scheduler.schedule(builder.build());
        sLogger.debug("Schedule " + job + " (" + reason + "), retry " + retryCount + ", delay " + delay
                + ", " + type + ": " + (result == JobScheduler.RESULT_SUCCESS ? "ok" : "failed"));
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        final Context ctx = getApplicationContext();
        final PersistableBundle extras = params.getExtras();
        final String job = extras.getString(PnsJobWorker.EXTRA_JOB);
        final String reason = extras.getString(PnsJobWorker.EXTRA_REASON);
        final int retryCount = extras.getInt(PnsJobWorker.EXTRA_RETRY_COUNT);
        sLogger.debug("Start " + job + " (" + reason + ")");

        // Jobs run one at a time on the worker thread, and the job stays active until jobFinished
        // is called.
        PnsJobWorker.execute(new Runnable() {
            @Override
            public void run() {
                PnsJobWorker.Result result = PnsJobWorker.prepare(ctx, job, reason);
                if (result == PnsJobWorker.Result.SYNC) {
                    result = PnsJobWorker.syncPns(ctx, reason);
                } else if (result == PnsJobWorker.Result.CHECK_SETUP_LATER) {
                    // The delay grows with each check. From retryCount 0, the next check is retry
                    // 1 after getRetryDelay(1) = 30 s, then retry 2 after 60 s, up to one hour;
                    // this job itself finishes without a reschedule.
                    scheduleCheckSetupWizard(ctx, retryCount + 1, PnsJobWorker.getRetryDelay(retryCount + 1));
                }
                // Only RETRY asks JobScheduler for another run; at this point a SYNC result has
                // already been replaced by the result of syncPns.
                jobFinished(params, result == PnsJobWorker.Result.RETRY);
            }
        });
        // True keeps the job active while the worker thread runs it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // The work goes on to its end on the worker thread; ask for another run in case it is cut off.
        sLogger.debug("Stop job " + params.getJobId());
        // Returning true asks JobScheduler to run the job again under the back-off criteria.
        return true;
    }
}
