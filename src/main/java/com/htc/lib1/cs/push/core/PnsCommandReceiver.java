package com.htc.lib1.cs.push.core;

import android.content.Context;
import android.content.Intent;

import com.htc.lib1.cs.push.receiver.MainProcessReceiver.WorkerRunnable;
import com.htc.lib1.cs.push.utils.HtcLogger;

/**
 * Maps commands that another process of the app sends to MainProcessReceiver (explicit
 * broadcasts) to workers, so the scheduling they ask for runs in the main process, where
 * PnsScheduler accepts it.
 */
public class PnsCommandReceiver {
    /** Schedules a PNS sync; extras {@link #EXTRA_REASON} and {@link #EXTRA_TYPE}. */
    public static final String ACTION_SCHEDULE_PNS_SYNC = "com.htc.lib1.cs.push.ACTION_SCHEDULE_PNS_SYNC";
    /** Tells that the app came to the foreground, which PnsScheduler takes only from this package. */
    public static final String ACTION_NOTIFY_APP_FOREGROUND = "com.htc.lib1.cs.push.ACTION_NOTIFY_APP_FOREGROUND";
    /** The reason of the request, for the logs. */
    public static final String EXTRA_REASON = "pns.command.reason";
    /** The name of a {@link PnsScheduler.Type}; NORMAL when missing. */
    public static final String EXTRA_TYPE = "pns.command.type";

    private static final HtcLogger sLogger = new HtcLogger("PnsCommandReceiver");

    /**
     * Returns the worker of a command, or null for any other action (a null action included).
     */
    public static WorkerRunnable getWorker(Context context, Intent intent) {
        if (ACTION_SCHEDULE_PNS_SYNC.equals(intent.getAction())) {
            return new PnsSyncRunnable(context, intent);
        }
        if (ACTION_NOTIFY_APP_FOREGROUND.equals(intent.getAction())) {
            return new WorkerRunnable(context) {
                @Override
                protected void handleWork() {
                    PnsScheduler.scheduleNotifyAppForeground(getContext());
                }
            };
        }
        return null;
    }

    private static class PnsSyncRunnable extends WorkerRunnable {
        final String mReason;
        final PnsScheduler.Type mType;

        PnsSyncRunnable(Context context, Intent intent) {
            super(context);
            mReason = intent.getStringExtra(EXTRA_REASON);
            String type = intent.getStringExtra(EXTRA_TYPE);
            mType = type == null ? PnsScheduler.Type.NORMAL : PnsScheduler.Type.valueOf(type);
        }

        @Override
        protected void handleWork() {
            sLogger.debug("Schedule PNS sync: " + mReason + ", " + mType);
            PnsScheduler.schedulePnsSyncJob(getContext(), mReason, 0, mType);
        }
    }
}
