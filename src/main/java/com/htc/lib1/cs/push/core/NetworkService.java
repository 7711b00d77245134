/*
 * On devices below API 24, waits for a non-roaming network connection and then schedules a PnsSync
 * job. triggerPnsSyncWhenConnected starts the service, and onCreate registers a receiver for
 * connectivity broadcasts. When a broadcast arrives while isConnected is true, the receiver calls
 * PnsAlarmService.triggerPnsSyncJobForNetwork and stops the service; onDestroy then unregisters
 * the receiver. The static and instance code share sConnManager, a ConnectivityManager fetched
 * lazily from the first context that asks.
 */
package com.htc.lib1.cs.push.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.IBinder;

import com.htc.lib1.cs.push.utils.HtcLogger;

/**
 * This service is used only when JobService is not available (API < 24).
 */
public class NetworkService extends Service {
    private final HtcLogger mLogger = new HtcLogger("NetworkService");
    NetworkReceiver mReceiver = null;

    public static boolean isConnected(Context context) {
        ensureConnectivityManager(context);
        NetworkInfo info = sConnManager.getActiveNetworkInfo();
        // A roaming connection counts as not connected, so the service keeps waiting while
        // roaming.
        return (info != null) && info.isConnected() && !info.isRoaming();
    }

    /**
     * When network connects, it will trigger a PnsSync job.
     */
    static void triggerPnsSyncWhenConnected(Context context) {
        ensureConnectivityManager(context);
        Intent intent = new Intent(context, NetworkService.class);
        // Starting an already running instance does not call onCreate again, so only one receiver
        // is registered per instance.
        context.startService(intent);
    }

    private static ConnectivityManager sConnManager = null;
    static synchronized void ensureConnectivityManager(Context context) {
        if (sConnManager == null) {
            // Cached for the life of the process after the first lookup.
            sConnManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
    }

    @Override
    public void onCreate() {
        mLogger.debug("Start waiting network");
        ensureConnectivityManager(this);
        mReceiver = new NetworkReceiver();
        mReceiver.register();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On API 24 and later the service stops at once. Below that, START_STICKY lets the system
        // recreate the service after a kill, so the wait resumes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mLogger.error("Should not be triggered when using job service!");
            stopSelf();
            return Service.START_NOT_STICKY;
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        mReceiver.unregister();
        mReceiver = null;
    }

    private class NetworkReceiver extends BroadcastReceiver {
        void register() {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            registerReceiver(this, filter);
        }

        void unregister() {
            unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                if (isConnected(context)) {
                    mLogger.debug("Network connected");
                    PnsAlarmService.triggerPnsSyncJobForNetwork(context);
                    // Stopping leads to onDestroy, which unregisters this receiver, so at most one
                    // sync is triggered per start.
                    stopSelf();
                } else {
                    mLogger.debug("Network changed");
                }
            }
        }
    }
}
