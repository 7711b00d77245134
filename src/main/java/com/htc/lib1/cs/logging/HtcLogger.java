package com.htc.lib1.cs.logging;

import android.util.Log;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

/**
 * Logger writing to android.util.Log under its factory's tags. Each call joins its objects into
 * one message; a Throwable among them is logged as such. Verbose logs are written only with the
 * debug flag, and the secure (*S) calls write nothing.
 */
public class HtcLogger {
    private final String mTag;
    private final String mPrefix;

    HtcLogger(String tag, String prefix) {
        mTag = tag;
        mPrefix = prefix == null ? "" : prefix + ": ";
    }

    public void verbose(Object... msgs) {
        if (HtcWrapHtcDebugFlag.Htc_DEBUG_flag) {
            log(Log.VERBOSE, msgs);
        }
    }

    public void verboseS(Object... msgs) {
        // Securable logs are never written.
    }

    public void info(Object... msgs) {
        log(Log.INFO, msgs);
    }

    public void warning(Object... msgs) {
        log(Log.WARN, msgs);
    }

    public void error(Object... msgs) {
        log(Log.ERROR, msgs);
    }

    private void log(int priority, Object[] msgs) {
        StringBuilder builder = new StringBuilder(mPrefix);
        Throwable throwable = null;
        for (Object msg : msgs) {
            if (msg instanceof Throwable && throwable == null) {
                throwable = (Throwable) msg;
            } else {
                builder.append(msg);
            }
        }
        String message = builder.toString();
        switch (priority) {
            case Log.VERBOSE:
                Log.v(mTag, message, throwable);
                break;
            case Log.INFO:
                Log.i(mTag, message, throwable);
                break;
            case Log.WARN:
                Log.w(mTag, message, throwable);
                break;
            default:
                Log.e(mTag, message, throwable);
                break;
        }
    }
}
