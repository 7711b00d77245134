/*
 * Moves handled broadcasts off the receiving thread onto one shared background HandlerThread.
 * onReceive asks PnsCommandReceiver and then BaiduMainReceiver for a WorkerRunnable, calls goAsync
 * to keep the broadcast pending, and posts the worker. The worker's run calls handleWork and then
 * finishes the pending result, even when handleWork throws. The thread and handler are static,
 * created lazily once per process and shared by every receiver instance.
 */
package com.htc.lib1.cs.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;

import com.htc.lib1.cs.push.baidu.BaiduMainReceiver;
import com.htc.lib1.cs.push.core.PnsCommandReceiver;
import com.htc.lib1.cs.push.utils.HtcLogger;

public class MainProcessReceiver extends BroadcastReceiver {

    private static final HtcLogger sLogger = new HtcLogger( BaiduMainReceiver.class.getSimpleName() );

    private static HandlerThread sWorkerThread = null;
    private static Handler sWorkerHandler = null;

    public abstract static class WorkerRunnable implements Runnable {

        protected abstract void handleWork();

        private Context               mAppContext    = null;
        private BroadcastReceiver.PendingResult mReceiverResult = null;

        protected WorkerRunnable( Context c ) {
            mAppContext = c.getApplicationContext();
        }

        public final Context getContext() {
            return mAppContext;
        }

        @Override
        public final void run() {
            try {
                handleWork();
            } finally {
                mReceiverResult.finish();
            }
        }

    }

    /**
     * Synchronized so that concurrent first calls create only one thread and handler.
     */
    private static synchronized void ensureWorkerThread() {
        if ( sWorkerThread == null ) {
            sWorkerThread = new HandlerThread( BaiduMainReceiver.class.getSimpleName() );
            sWorkerThread.start();
            sWorkerHandler = new Handler( sWorkerThread.getLooper() );
        }
    }

    @Override
    public void onReceive( Context context, Intent intent ) {

        if ( intent == null )
            return;

        ensureWorkerThread();

        WorkerRunnable worker = PnsCommandReceiver.getWorker( context, intent );

        if ( worker == null ) {
            // Baidu is asked only when PnsCommandReceiver returns no worker for this intent.
            worker = BaiduMainReceiver.getWorker( context, intent );
        }

        if ( worker != null ) {
            sLogger.debug( "Handle request " + intent.getAction() );
            // Must be set before posting, because run calls finish on it and would fail on null.
            worker.mReceiverResult = goAsync();
            sWorkerHandler.post( worker );
        } else {
            sLogger.warning( "No handler for request" + intent.getAction() );
        }

    }

}
