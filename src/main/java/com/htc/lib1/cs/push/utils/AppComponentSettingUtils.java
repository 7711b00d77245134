/*
 * Switches components of the calling app on or off through the package manager. The four public
 * overloads differ only in how they name the component (class name or Class) and in the target
 * state. All of them go through setEnabledSetting, which logs the change and applies it with
 * DONT_KILL_APP so the running process is not stopped.
 */
package com.htc.lib1.cs.push.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Turns components of this package on and off, without killing the app.
 */
public class AppComponentSettingUtils {
    private static final HtcLogger sLogger = new HtcLogger("AppComponentSettingUtils");

    public static void enable(Context context, String className) {
        setEnabledSetting(context, new ComponentName(context, className),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void enable(Context context, Class<?> cls) {
        setEnabledSetting(context, new ComponentName(context, cls),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    public static void disable(Context context, String className) {
        setEnabledSetting(context, new ComponentName(context, className),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public static void disable(Context context, Class<?> cls) {
        setEnabledSetting(context, new ComponentName(context, cls),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    /**
     * The state is logged as its platform number: 1 for enabled, 2 for disabled.
     */
    private static void setEnabledSetting(Context context, ComponentName component, int state) {
        sLogger.debug(component.getClassName() + " -> " + state);
        context.getPackageManager().setComponentEnabledSetting(component, state,
                PackageManager.DONT_KILL_APP);
    }
}
