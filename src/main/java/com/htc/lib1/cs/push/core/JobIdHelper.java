package com.htc.lib1.cs.push.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Provides job ids as offsets from a common base.
 * <p>
 * Metadata <code>com.htc.lib1.cs.pns.JobIdBase</code> must be specified inside AndroidManifest.xml,
 * giving a base for job ids. A base of 0 is treated as 1.
 * This value should be unique in the application to avoid collision with other services.
 */
class JobIdHelper {
    private static final String JOB_ID_BASE = "com.htc.lib1.cs.pns.JobIdBase";

    static int getBootJobId(Context context) {
        return getJobIdBase(context) + 0;
    }

    static int getAppInitJobId(Context context) {
        return getJobIdBase(context) + 1;
    }

    static int getInvalidateRegistrationJobId(Context context) {
        return getJobIdBase(context) + 2;
    }

    static int getSetNeedUpdateRegistrationJobId(Context context) {
        return getJobIdBase(context) + 3;
    }

    static int getCheckSetupWizardJobId(Context context) {
        return getJobIdBase(context) + 4;
    }

    static int getNotifyAppForegroundJobId(Context context) {
        return getJobIdBase(context) + 5;
    }

    static int getPnsSyncJobId(Context context) {
        return getJobIdBase(context) + 10;
    }

    private static int sJobIdBase = 0;
    private static int getJobIdBase(Context context) {
        if (sJobIdBase == 0) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                if (!ai.metaData.containsKey(JOB_ID_BASE)) {
                    throw new IllegalStateException("Unable to read meta-data " + JOB_ID_BASE + " in " + context.getPackageName());
                }
                sJobIdBase = ai.metaData.getInt(JOB_ID_BASE);
                if (sJobIdBase == 0) {
                    sJobIdBase = 1;
                }
            } catch (PackageManager.NameNotFoundException e) {
                throw new IllegalStateException("Unable to load metadata from package " + context.getPackageName(), e);
            }
        }

        return sJobIdBase;
    }
}
