package com.htc.lib1.cs.push.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The version of the app this library runs in.
 */
public class VersionHelper {
    private static HtcLogger sLogger = new HtcLogger("VersionHelper");

    private final Context mContext;

    public static VersionHelper get(Context ctx) {
        return new VersionHelper(ctx);
    }

    private VersionHelper(Context ctx) {
        mContext = ctx;
    }

    /**
     * @return The app's version name, or null if it declares none.
     */
    public String getVersionName() {
        try {
            return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            sLogger.warning("Unable to read the version of " + mContext.getPackageName(), e);
            return null;
        }
    }
}
