/*
 * Routes each push-service background request to one of two schedulers, chosen by platform level.
 * Devices on Android N (API 24) or later use PnsJobService, and older ones use PnsAlarmService.
 * Every entry point first checks that it runs in the app's main process; if not, it logs the
 * current process name and returns without scheduling anything. The four registration-related
 * entry points are synchronized on the class, so their check and dispatch never interleave with
 * each other. The sync-job, setup-wizard and foreground entry points are not synchronized.
 */
package com.htc.lib1.cs.push.core;

import android.content.Context;
import android.os.Build;

import com.htc.lib1.cs.push.utils.HtcLogger;
import com.htc.lib1.cs.push.utils.ProcessUtils;

public class PnsScheduler {
    /**
     * Passed through to the chosen scheduler to say how urgently a sync job should run;
     * PnsScheduler itself never branches on it.
     */
    public enum Type { NORMAL, FORCE_IMMEDIATELY }
    private static HtcLogger sLogger = new HtcLogger("PnsScheduler");

    public static synchronized void scheduleBootCompleted(Context ctx) {
        // A call from any other process is logged as an error and ignored rather than thrown, so
        // callers get no signal that nothing was scheduled.
        if (!ProcessUtils.isMainProcess(ctx)) {
            sLogger.error("No running in main process! Current process = " + ProcessUtils.getProcessName(ctx));
            return;
        }
        // Build.VERSION_CODES.N is API 24, so an API 23 device takes the alarm branch and an API
        // 24 device takes the job branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PnsJobService.scheduleBootCompleted(ctx);
        } else {
            PnsAlarmService.scheduleBootCompleted(ctx);
        }
    }

    public static synchronized void scheduleAppInit(Context ctx, String reason) {
        if (!ProcessUtils.isMainProcess(ctx)) {
            sLogger.error("No running in main process! Current process = " + ProcessUtils.getProcessName(ctx));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PnsJobService.scheduleAppInit(ctx, reason);
        } else {
            PnsAlarmService.scheduleAppInit(ctx, reason);
        }
    }

    public static synchronized void scheduleInvalidateRegistration(Context ctx, String reason) {
        if (!ProcessUtils.isMainProcess(ctx)) {
            sLogger.error("No running in main process! Current process = " + ProcessUtils.getProcessName(ctx));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PnsJobService.scheduleInvalidateRegistration(ctx, reason);
        } else {
            PnsAlarmService.scheduleInvalidateRegistration(ctx, reason);
        }
    }

    public static synchronized void scheduleUpdateRegistration(Context ctx, String reason) {
        if (!ProcessUtils.isMainProcess(ctx)) {
            sLogger.error("No running in main process! Current process = " + ProcessUtils.getProcessName(ctx));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PnsJobService.scheduleUpdateRegistration(ctx, reason);
        } else {
            PnsAlarmService.scheduleUpdateRegistration(ctx, reason);
        }
    }

    /**
     * retryCount reaches only the alarm scheduler; on N and later, PnsJobService receives just the
     * reason and type.
     */
    public static void schedulePnsSyncJob(Context ctx, String reason, int retryCount, Type type) {
        if (!ProcessUtils.isMainProcess(ctx)) {
            sLogger.error("No running in main process! Current process = " + ProcessUtils.getProcessName(ctx));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PnsJobService.schedulePnsSyncJob(ctx, reason, type);
        } else {
            PnsAlarmService.schedulePnsSyncJob(ctx, reason, retryCount, type);
        }
    }

    /**
     * Package-private, so only code in this package can schedule the setup-wizard check;
     * retryCount and delay go unchanged to either scheduler.
     */
    static void scheduleCheckSetupWizard(Context ctx, int retryCount, long delay) {
        if (!ProcessUtils.isMainProcess(ctx)) {
            sLogger.error("No running in main process! Current process = " + ProcessUtils.getProcessName(ctx));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PnsJobService.scheduleCheckSetupWizard(ctx, retryCount, delay);
        } else {
            PnsAlarmService.scheduleCheckSetupWizard(ctx, retryCount, delay);
        }
    }

    static void scheduleNotifyAppForeground(Context ctx) {
        if (!ProcessUtils.isMainProcess(ctx)) {
            sLogger.error("No running in main process! Current process = " + ProcessUtils.getProcessName(ctx));
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            PnsJobService.scheduleNotifyAppForeground(ctx);
        } else {
            PnsAlarmService.scheduleNotifyAppForeground(ctx);
        }
    }
}
