/*
 * Turns account added, account removed and forced sign-out broadcasts into a scheduled
 * registration update through PnsScheduler, with the reason "account change". Nothing is scheduled
 * for a null intent, when RequirementsHelper.checkRequirements fails, or for any other action.
 */
package com.htc.lib1.cs.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.lib1.cs.push.core.PnsScheduler;
import com.htc.lib1.cs.push.core.RequirementsHelper;
import com.htc.lib1.cs.push.utils.HtcLogger;

public class HtcAccountChangedReceiver extends BroadcastReceiver {

    /**
     * Matched exactly against the intent action; a broadcast must carry one of these three strings
     * to trigger an update.
     */
    private static final String ACTION_ADD_ACCOUNT_COMPLETED = "com.htc.cs.identity.ADD_ACCOUNT_COMPLETED";
    private static final String ACTION_REMOVE_ACCOUNT_COMPLETED = "com.htc.cs.identity.REMOVE_ACCOUNT_COMPLETED";

    private static final String ACTION_ACCOUNT_FORCE_SIGNED_OUT = "com.htc.cs.identity.ACCOUNT_FORCE_SIGNED_OUT";

    private final HtcLogger mLogger = new HtcLogger( HtcAccountChangedReceiver.class.getSimpleName() );

    @Override
    public void onReceive( Context context, Intent intent ) {

        if ( intent == null )
            return;

        if ( !RequirementsHelper.checkRequirements( context ) ) {
            /* No user consent given. Abort operation. */
            mLogger.info( "No data usage agreement. Abort operation." );
            return;
        }

        final String action = intent.getAction();

        // All three actions share one path, so adding, removing and force sign-out are scheduled
        // the same way.
        if ( ACTION_ADD_ACCOUNT_COMPLETED.equals( action )
                || ACTION_REMOVE_ACCOUNT_COMPLETED.equals( action )
                || ACTION_ACCOUNT_FORCE_SIGNED_OUT.equals( action ) ) {
            mLogger.debug( "Received " + action );
            PnsScheduler.scheduleUpdateRegistration( context, "account change" );
        }

    }

}
