// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId. No token can come from
// Google here, so the token is made locally, once per install and sender, and kept in the app's
// SharedPreferences.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final String PREFS_NAME = "com.google.firebase.iid.stand-in";

    private final FirebaseApp mApp;

    private FirebaseInstanceId(FirebaseApp app) {
        mApp = app;
    }

    /**
     * @throws IllegalStateException if the default FirebaseApp is not initialized.
     */
    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseApp.getInstance());
    }

    public String getToken() {
        String senderId = mApp.getOptions().getGcmSenderId();
        String key = "token|" + senderId;
        synchronized (FirebaseInstanceId.class) {
            SharedPreferences prefs = mApp.getApplicationContext()
                    .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(key, null);
            if (token == null) {
                token = "local-" + senderId + ":" + UUID.randomUUID();
                prefs.edit().putString(key, token).commit();
            }
            return token;
        }
    }
}
