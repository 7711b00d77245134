/*
 * Hands out one shared creator instance. Each call to create builds a new HtcAccountManager bound
 * to the library's account type; nothing is cached between calls.
 */
package com.htc.lib1.cs.account;

import android.content.Context;

/**
 * Creates the {@link HtcAccountManager} of the library's account type.
 */
public class HtcAccountManagerCreator {
    private static final HtcAccountManagerCreator sInstance = new HtcAccountManagerCreator();

    public static HtcAccountManagerCreator get() {
        return sInstance;
    }

    public HtcAccountManager create(Context context) {
        return new HtcAccountManager(context, HtcAccountManager.ACCOUNT_TYPE);
    }
}
