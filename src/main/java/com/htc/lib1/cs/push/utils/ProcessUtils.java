package com.htc.lib1.cs.push.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

/**
 * Util to return process names and process status.
 */
public class ProcessUtils {

    private static final HtcLogger sLogger = new HtcLogger("ProcessUtils");

    // Use static to cache information
    private static String sProcessName = null;
    private static Boolean sBeHtcPnsClient = null;

    /**
     * Returns current process name, read from /proc/$PID/cmdline or, if that
     * fails, from ActivityManager. Notes that process names may be changed by programer.
     *
     * @param context The required Context to get package name in some failure cases
     * @return Process name read from file, or from ActivityManager if it cannot be read from file
     */
    public static synchronized String getProcessName(Context context) {
        // Only a name found by a lookup is cached. The null-context and empty fallbacks are not
        // stored, so later calls try again.
        if (sProcessName != null) {
            return sProcessName;
        }

        if (context == null) {
            sLogger.error("Context is null!");
            // This placeholder contains ':', so getSubProcessName returns ":pnsunknown" and
            // isMainProcess returns false.
            return "com.htc.unknownapp:pnsunknown";
        }

        String processName = null;

        processName = getProcessNameFromLinuxProcLocked();
        if (processName == null) {
            processName = getProcessNameFromAndroidLocked(context);
        }

        if (TextUtils.isEmpty(processName)) {
            return context.getPackageName() + ":pnsunknown";
        }

        sProcessName = processName;
        return sProcessName;
    }

    public static synchronized void updateProcessNameIfUnavailable(Context context, String processName) {
        if (sProcessName != null) {
            return;
        }

        // The lookups get the first chance. The given name is stored only if they fail or the
        // context is null, and a null argument leaves the cache unset.
        getProcessName(context);

        if (sProcessName != null) {
            return;
        }

        sProcessName = processName;
    }

    public static synchronized String getKnownProcessName() {
        return sProcessName;
    }

    // Reading process name from: /proc/$PID/cmdline
    private static String getProcessNameFromLinuxProcLocked() {
        // "Locked" means this is only called from the synchronized getProcessName.
        int pid = android.os.Process.myPid();
        File cmdline = new File("/proc/" + pid + "/cmdline");
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(cmdline));
            // trim removes trailing NUL padding, because it strips characters up to U+0020. An
            // empty file makes readLine return null, and the NPE is caught below and gives null.
            String processName = reader.readLine().trim();
            if (!TextUtils.isEmpty(processName)) {
                sLogger.debugS("Read process name '" + processName + "' from " + cmdline.getAbsolutePath());
                return processName;
            } else {
                sLogger.error("Process name in " + cmdline.getAbsolutePath() + " is empty");
                return null;
            }
        } catch (Exception e) {
            sLogger.error("Unable to read process name from " + cmdline.getAbsolutePath(), e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    // DO NOTHING
                }
            }
        }
    }

    // Reading process name from Android framework
    private static String getProcessNameFromAndroidLocked(Context context) {
        // Get process id
        int pid = android.os.Process.myPid();

        ActivityManager actMgr = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> applist = null;
        if (actMgr != null) {
            applist = actMgr.getRunningAppProcesses();
        }

        if (applist != null) {
            for (ActivityManager.RunningAppProcessInfo info : applist) {
                // A matching pid with an empty name is only logged, and the result then falls
                // through to null.
                if (info.pid == pid) {
                    if (!TextUtils.isEmpty(info.processName)) {
                        sLogger.debugS("Read process name '" + info.processName + "' from ActivityManager");
                        return info.processName;
                    } else {
                        sLogger.error("Process name of " + pid + " is empty");
                    }
                }
            }
        }

        sLogger.error("Unable to read process info of " + pid);
        return null;
    }

    /**
     * Splits current process name and returns only sub-process name.
     *
     * @param context
     * @return The string starts with ':'. If there is no ':' in the process name, returns null.
     * If context is null, throws IllegalArgumentException.
     */
    public static String getSubProcessName(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null.");
        }

        String processName;
        try {
            processName = getProcessName(context);
        } catch (IllegalStateException ex) {
            sLogger.warning("", ex);
            return null;
        }

        int index = processName.indexOf(':');
        // "com.example:push" gives ":push"; "com.example:" and "com.example" both give null.
        if (index < 0 || processName.length() <= (index + 1)) {
            return null;
        }

        return processName.substring(index);
    }

    /**
     * Returns true if current process is main-process.
     *
     * @param context The required Context to get the process name.
     */
    public static boolean isMainProcess(Context context) {
        // Also true when the name ends in a bare ':'.
        return TextUtils.isEmpty(getSubProcessName(context));
    }

    /**
     * Returns true if called on the main (UI) thread.
     */
    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Returns true if this package has a metadata stating it as a PNS client in AndroidManifest.xml
     * <p>
     * <meta-data android:name="BE_HTC_PNS_CLIENT" android:value="true"/>
     */
    public static synchronized boolean isHtcPnsClient(Context context) {
        // On NameNotFoundException the method returns false without caching, so the next call
        // queries again.
        if (sBeHtcPnsClient == null) {
            try {
                Bundle metaData = context.getPackageManager()
                        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData;
                // A missing key or missing metadata counts as false.
                sBeHtcPnsClient = metaData != null && metaData.getBoolean("BE_HTC_PNS_CLIENT");

                // Special check for sanity
                boolean amIPnsPackage = "com.htc.cs.pns".equals(context.getPackageName());
                // A mismatch is only logged; the value returned still comes from the metadata.
                if (amIPnsPackage && !sBeHtcPnsClient) {
                    sLogger.error("Invalid state: PNS package is not a PNS client");
                } else if (!amIPnsPackage && sBeHtcPnsClient) {
                    sLogger.error("Invalid state: package " + context.getPackageName()
                            + " is not expected to be a PNS client");
                }
            } catch (PackageManager.NameNotFoundException e) {
                sLogger.error("Unable to query info of " + context.getPackageName());
                return false;
            }
        }
        return sBeHtcPnsClient;
    }
}
