package com.htc.lib1.cs.account;

import android.accounts.Account;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

/**
 * The sign-in of one app module: its account type is the module name, and its auth tokens are of
 * the "default" type.
 */
public class AppSignInHelper {
    private static final String AUTH_TOKEN_TYPE = "default";

    private HtcAccountManager mAccountManager;

    public AppSignInHelper(Context context, String moduleName) {
        mAccountManager = new HtcAccountManager(context, moduleName);
    }

    /**
     * @return The module's first account, or null if there is none.
     */
    public Account getAccount() {
        Account[] accounts = mAccountManager.getAccounts();
        return accounts.length > 0 ? accounts[0] : null;
    }

    public AccountManagerFuture<Bundle> getAuthToken(Bundle options, Activity activity,
            AccountManagerCallback<Bundle> callback, Handler handler) {
        return mAccountManager.getAuthToken(getAccount(), AUTH_TOKEN_TYPE, options, activity,
                callback, handler);
    }

    public DataServiceFuture<Void> asyncInvalidateAuthToken(String authToken,
            DataServiceFuture.DataServiceCallback<Void> callback, Handler handler) {
        return mAccountManager.asyncInvalidateAuthToken(authToken, callback, handler);
    }
}
