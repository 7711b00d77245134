/*
 * Schedules push client jobs as one-shot wakeup alarms. Each alarm's PendingIntent starts this
 * service with the job as its action and the reason, retry count and type as extras.
 * onStartCommand runs the delivered job on PnsJobWorker's executor, and PnsJobWorker.prepare
 * decides the outcome. A SYNC result leads to syncPns or to a wait for the network. A RETRY or
 * CHECK_SETUP_LATER result schedules the matching job again with the retry count plus one. Each
 * start is stopped by its own startId once its job ends.
 */
package com.htc.lib1.cs.push.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.htc.lib1.cs.push.utils.HtcLogger;

/**
 * Runs the push client's jobs where JobScheduler is not used (API < 24): each is an alarm that
 * starts this service, the retry count giving its delay. A PNS sync without a network connection
 * waits through {@link NetworkService}, except one of type
 * {@link PnsScheduler.Type#FORCE_IMMEDIATELY}; a failed one is tried again with the next retry
 * count.
 */
public class PnsAlarmService extends Service {
    private static final HtcLogger sLogger = new HtcLogger("PnsAlarmService");

    /**
     * The boot, app-init, registration and foreground jobs all use retry count 0, no delay and
     * type NORMAL.
     */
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

    /**
     * The delay is PnsJobWorker.getRetryDelay(retryCount). onStartCommand calls this with 1, 2, 3
     * and so on along a retry chain.
     */
    static void schedulePnsSyncJob(Context ctx, String reason, int retryCount, PnsScheduler.Type type) {
        schedule(ctx, JobIdHelper.getPnsSyncJobId(ctx), PnsJobWorker.JOB_PNS_SYNC, reason, retryCount,
                PnsJobWorker.getRetryDelay(retryCount), type);
    }

    /**
     * Unlike the sync job, this job takes its delay from the caller. onStartCommand passes
     * getRetryDelay of the next count.
     */
    static void scheduleCheckSetupWizard(Context ctx, int retryCount, long delay) {
        schedule(ctx, JobIdHelper.getCheckSetupWizardJobId(ctx), PnsJobWorker.JOB_CHECK_SETUP_WIZARD,
                "check setup wizard", retryCount, delay, PnsScheduler.Type.NORMAL);
    }

    static void scheduleNotifyAppForeground(Context ctx) {
        schedule(ctx, JobIdHelper.getNotifyAppForegroundJobId(ctx), PnsJobWorker.JOB_NOTIFY_APP_FOREGROUND,
                "app foreground", 0, 0, PnsScheduler.Type.NORMAL);
    }

    /**
     * Called by {@link NetworkService} once a connection is there.
     */
    static void triggerPnsSyncJobForNetwork(Context ctx) {
        // Starts a new chain with retry count 0 and type NORMAL, whatever count the sync that was
        // waiting had reached.
        schedulePnsSyncJob(ctx, "network connected", 0, PnsScheduler.Type.NORMAL);
    }

    private static void schedule(Context ctx, int jobId, String job, String reason, int retryCount,
                                 long delay, PnsScheduler.Type type) {
        // The job name travels as the intent action. The extras are read back in onStartCommand,
        // with the type stored by its enum name.
        Intent intent = new Intent(ctx, PnsAlarmService.class)
                .setAction(job)
                .putExtra(PnsJobWorker.EXTRA_REASON, reason)
                .putExtra(PnsJobWorker.EXTRA_RETRY_COUNT, retryCount)
                .putExtra(PnsJobWorker.EXTRA_TYPE, type.name());
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The flag is added only on API 23 (M) and later.
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The request code is the job's id and FLAG_UPDATE_CURRENT is set, so scheduling the same
        // job id again reuses one PendingIntent with the new extras. AlarmManager.set with an
        // equal PendingIntent replaces the earlier alarm, so each job id has at most one pending
        // alarm.
        PendingIntent operation = PendingIntent.getService(ctx, jobId, intent, flags);
        AlarmManager alarmManager = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, sleep included, and wakes the device
        // when the alarm fires. A delay of 0 fires as soon as the alarm manager allows.
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, operation);
        sLogger.debug("Schedule " + job + " (" + reason + "), retry " + retryCount + ", delay " + delay + ", " + type);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A start with no intent or no action carries no job, so it is stopped at once.
        if (intent == null || intent.getAction() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        final Context ctx = getApplicationContext();
        final String job = intent.getAction();
        final String reason = intent.getStringExtra(PnsJobWorker.EXTRA_REASON);
        final int retryCount = intent.getIntExtra(PnsJobWorker.EXTRA_RETRY_COUNT, 0);
        // valueOf throws if the extra is missing or is not a type name. Every intent built by
        // schedule sets this extra.
        final PnsScheduler.Type type = PnsScheduler.Type.valueOf(intent.getStringExtra(PnsJobWorker.EXTRA_TYPE));
        sLogger.debug("Start " + job + " (" + reason + "), retry " + retryCount + ", " + type);

        // The job runs on the worker's executor, off the main thread, so onStartCommand returns at
        // once.
        PnsJobWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    PnsJobWorker.Result result = PnsJobWorker.prepare(ctx, job, reason);
                    if (result == PnsJobWorker.Result.SYNC) {
                        // FORCE_IMMEDIATELY skips the connectivity check and syncs even when
                        // offline; a failed sync then falls through to the retry below.
                        if (type != PnsScheduler.Type.FORCE_IMMEDIATELY && !NetworkService.isConnected(ctx)) {
                            sLogger.debug("No connection: wait for one");
                            // The result stays SYNC on this path, so nothing is rescheduled here.
                            // NetworkService later calls triggerPnsSyncJobForNetwork.
                            NetworkService.triggerPnsSyncWhenConnected(ctx);
                        } else {
                            result = PnsJobWorker.syncPns(ctx, reason);
                        }
                    }
                    if (result == PnsJobWorker.Result.RETRY) {
                        // The type is kept, so a forced sync's retries also skip the connectivity
                        // check. For example, a sync at retry 0 that returns RETRY is scheduled
                        // with retry 1 and getRetryDelay(1).
                        schedulePnsSyncJob(ctx, reason, retryCount + 1, type);
                    } else if (result == PnsJobWorker.Result.CHECK_SETUP_LATER) {
                        // The setup-wizard check uses the same counter to pick both its next retry
                        // count and its delay.
                        scheduleCheckSetupWizard(ctx, retryCount + 1, PnsJobWorker.getRetryDelay(retryCount + 1));
                    }
                } finally {
                    // stopSelf(startId) stops the service only if this was the latest start, so
                    // jobs delivered in the meantime keep it running.
                    stopSelf(startId);
                }
            }
        });
        // Not sticky: if the process is killed, the service is not restarted with a null intent,
        // and pending alarms still fire on their own.
        return START_NOT_STICKY;
    }
}
