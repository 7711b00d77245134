/*
 * Writes prefixed Android log messages under a shared tag, gated by level and by a debug flag.
 * Every public log method asks checkLoggable first and, if allowed, builds the text with
 * buildMsgString. That text is the instance prefix, then the name of the method that called the
 * logger, then the message. The stack depth where the caller's frame sits is found once, on the
 * first built message, and kept in a static shared by all instances. Tags are static too, so
 * setTags affects every logger.
 */
package com.htc.lib1.cs.push.utils;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

import java.lang.reflect.Method;

public class HtcLogger {

    private final String mPrefix;

    private static String TAG = "libpush";
    private static String STAG = "libpush";

    /**
     * Use this function to initialize the two log tags.
     */
    public static void setTags(String tag, String stag) {
        TAG = tag;
        STAG = stag;
    }

    /**
     * The prefix is put in front of every message.
     */
    public HtcLogger(String prefix) {
        // For example, a prefix of "ProcessUtils" becomes "ProcessUtils: ".
        mPrefix = prefix + ": ";
    }

    // Verbose logs. Non-securable.
    public void verbose() {
        if (checkLoggable(Log.VERBOSE, false)) {
            Log.v(TAG, buildMsgString(""));
        }
    }

    // Verbose logs. Non-securable.
    public void verbose(String msg) {
        if (checkLoggable(Log.VERBOSE, false)) {
            Log.v(TAG, buildMsgString(msg));
        }
    }

    // Verbose logs. Securable.
    public void verboseS(String msg) {
        // Securable calls pass true, which checkLoggable always rejects, so this never writes.
        if (checkLoggable(Log.VERBOSE, true)) {
            Log.v(STAG, buildMsgString(msg));
        }
    }

    // Debug logs. Non-securable.
    public void debug(String msg) {
        if (checkLoggable(Log.DEBUG, false)) {
            Log.d(TAG, buildMsgString(msg));
        }
    }

    public void debugS(String msg) {
        if (checkLoggable(Log.DEBUG, true)) {
            Log.d(STAG, buildMsgString(msg));
        }
    }

    // Debug logs. Non-securable.
    public void debug(String msg, Throwable t) {
        if (checkLoggable(Log.DEBUG, false)) {
            Log.d(TAG, buildMsgString(msg), t);
        }
    }

    public void info(String msg) {
        if (checkLoggable(Log.INFO, false)) {
            Log.i(TAG, buildMsgString(msg));
        }
    }

    // Warning logs. Non-securable.
    public void warning(String msg) {
        if (checkLoggable(Log.WARN, false)) {
            Log.w(TAG, buildMsgString(msg));
        }
    }

    // Warning logs. Non-securable.
    public void warning(String msg, Throwable t) {
        if (checkLoggable(Log.WARN, false)) {
            Log.w(TAG, buildMsgString(msg), t);
        }
    }

    // Warning logs. Securable.
    public void warningS(String msg, Throwable t) {
        if (checkLoggable(Log.WARN, true)) {
            Log.w(TAG, buildMsgString(msg), t);
        }
    }

    // Error logs. Non-securable.
    public void error(String msg) {
        if (checkLoggable(Log.ERROR, false)) {
            Log.e(TAG, buildMsgString(msg));
        }
    }

    // Error logs. Non-securable.
    public void error(String msg, Throwable t) {
        if (checkLoggable(Log.ERROR, false)) {
            Log.e(TAG, buildMsgString(msg), t);
        }
    }

    // Fatal logs. Non-securable.
    public void fatal(String msg, Throwable t) {
        // ASSERT is above DEBUG, so fatal logs are written regardless of the debug flag.
        if (checkLoggable(Log.ASSERT, false)) {
            Log.wtf(TAG, buildMsgString(msg), t);
        }
    }

    /**
     * MAX_VALUE means the depth is not yet computed, and 0 means the caller's frame could not be
     * located, which turns the caller name off.
     */
    private static int sCallerMethodStackDepth = Integer.MAX_VALUE;

    private String buildMsgString(String msg) {
        String caller = "";
        try {
            // This cheap unsynchronized check skips the lock after the first call;
            // ensureCallerMethodStackDepth checks again under its lock.
            if (sCallerMethodStackDepth == Integer.MAX_VALUE) {
                ensureCallerMethodStackDepth();
            }
            StackTraceElement[] stes = Thread.currentThread().getStackTrace();
            // The bounds check keeps an out-of-range depth from throwing, and a failed lookup just
            // omits the caller name.
            if (stes != null && sCallerMethodStackDepth != 0 && sCallerMethodStackDepth < stes.length) {
                caller = stes[sCallerMethodStackDepth].getMethodName() + "(): ";
            }
        } catch (Exception e) {
            // If any exception occurs, leave 'caller' as empty.
        }
        // For example, "ProcessUtils: getProcessName(): Context is null!".
        return mPrefix + caller + msg;
    }

    private synchronized void ensureCallerMethodStackDepth() {
        if (sCallerMethodStackDepth == Integer.MAX_VALUE) {
            try {
                StackTraceElement[] stes = Thread.currentThread().getStackTrace();
                // The anonymous class's enclosing method is this method, which yields its own name
                // and class without hard-coding them.
                Method current = new Object(){}.getClass().getEnclosingMethod();
                String currentMethodName = current.getName();
                String currentClassName = current.getDeclaringClass().getName();
                if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                    Log.v(TAG, "Current method = " + currentMethodName + "/" + currentClassName);
                }
                for (int i = 0; i < stes.length; ++i) {
                    if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                        Log.v(TAG, "STE " + i + " = " + stes[i].getMethodName() + "/" + stes[i].getClassName());
                    }
                    if (currentMethodName.equals(stes[i].getMethodName())
                            && currentClassName.equals(stes[i].getClassName())) {
                        // buildMsgString calls getStackTrace directly, so its frame sits at this
                        // same index i. Then i+1 is the public log method and i+2 is its caller.
                        // If this frame is at index 2, the depth is 4. This holds only because
                        // every public log method calls buildMsgString directly.
                        sCallerMethodStackDepth = i + 2; // +2 for current method and outer method
                        break;
                    }
                }
                // If no frame matched, the depth becomes 0, so later calls skip the caller name
                // instead of searching again.
                if (sCallerMethodStackDepth == Integer.MAX_VALUE) {
                    sCallerMethodStackDepth = 0;
                }
            } catch (Exception e) {
                // Any reflection failure falls back to a fixed depth of 4.
                sCallerMethodStackDepth = 4;
            }
            if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
                Log.v(TAG, "sCallerMethodStackDepth = " + sCallerMethodStackDepth);
            }
        }
    }

    /**
     * The securable flag is checked first, so it overrides the level.
     */
    private boolean checkLoggable(int level, boolean securable) {
        if (securable) return false;    // Securable logs are never written

        if (level <= Log.DEBUG) {
            return HtcWrapHtcDebugFlag.Htc_DEBUG_flag;   // Debug and verbose logs only with the debug flag
        } else {
            return true;
        }
    }
}
