// Stand-in for Firebase's com.google.firebase.FirebaseApp: the default app of this process,
// initialized once with its FirebaseOptions.
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private static final Object sLock = new Object();
    private static FirebaseApp sDefaultApp = null;

    private final Context mApplicationContext;
    private final FirebaseOptions mOptions;

    private FirebaseApp(Context applicationContext, FirebaseOptions options) {
        mApplicationContext = applicationContext;
        mOptions = options;
    }

    /**
     * Returns the apps initialized in the process (application) that the context belongs to.
     */
    public static List<FirebaseApp> getApps(Context context) {
        synchronized (sLock) {
            if (sDefaultApp != null && sDefaultApp.mApplicationContext == context.getApplicationContext()) {
                return new ArrayList<>(Collections.singletonList(sDefaultApp));
            }
            return new ArrayList<>();
        }
    }

    /**
     * Initializes the default app of the process.
     *
     * @throws IllegalStateException if it is already initialized.
     */
    public static FirebaseApp initializeApp(Context context, FirebaseOptions options) {
        synchronized (sLock) {
            Context appContext = context.getApplicationContext();
            if (sDefaultApp != null && sDefaultApp.mApplicationContext == appContext) {
                throw new IllegalStateException("FirebaseApp name [DEFAULT] already exists!");
            }
            sDefaultApp = new FirebaseApp(appContext, options);
            return sDefaultApp;
        }
    }

    /**
     * @throws IllegalStateException if the default app is not initialized.
     */
    public static FirebaseApp getInstance() {
        synchronized (sLock) {
            if (sDefaultApp == null) {
                throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
            }
            return sDefaultApp;
        }
    }

    public Context getApplicationContext() {
        return mApplicationContext;
    }

    public FirebaseOptions getOptions() {
        return mOptions;
    }
}
