/*
 * Wraps Android's AccountManager for one account type that is fixed at construction. Account
 * lookup and token invalidation use that type, while getAuthToken passes its arguments through
 * unchanged. The constructor is package-private, so managers are made only inside this package: by
 * the creator with ACCOUNT_TYPE, or by AppSignInHelper with a module name.
 */
package com.htc.lib1.cs.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import java.util.concurrent.Callable;

/**
 * Android's AccountManager, limited to the accounts of one account type.
 */
public class HtcAccountManager {
    /**
     * The library's account type.
     */
    public static final String ACCOUNT_TYPE = "com.htc.cs";

    private AccountManager mAccountManager;
    private String mAccountType;

    /**
     * The type given here filters getAccounts and scopes invalidateAuthToken. It is not checked
     * against ACCOUNT_TYPE.
     */
    HtcAccountManager(Context context, String accountType) {
        mAccountManager = AccountManager.get(context);
        mAccountType = accountType;
    }

    public Account[] getAccounts() {
        // Returns an empty array, not null, when the type has no accounts; AppSignInHelper relies
        // on this when it checks the length.
        return mAccountManager.getAccountsByType(mAccountType);
    }

    public AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType,
            Bundle options, Activity activity, AccountManagerCallback<Bundle> callback,
            Handler handler) {
        return mAccountManager.getAuthToken(account, authTokenType, options, activity, callback,
                handler);
    }

    /**
     * Removes the auth token from the account manager's cache off the calling thread.
     */
    public DataServiceFuture<Void> asyncInvalidateAuthToken(final String authToken,
            DataServiceFuture.DataServiceCallback<Void> callback, Handler handler) {
        return DataServiceFuture.submit(new Callable<Void>() {
            @Override
            public Void call() {
                mAccountManager.invalidateAuthToken(mAccountType, authToken);
                // The null is there only to satisfy Callable<Void>, so the future's result is
                // always null.
                return null;
            }
        }, callback, handler);
    }
}
