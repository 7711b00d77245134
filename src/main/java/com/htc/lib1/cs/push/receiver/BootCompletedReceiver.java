/*
 * Reacts to the device boot broadcast by asking PnsScheduler to schedule its boot-completed work,
 * but only once RequirementsHelper confirms the data usage agreement; a null intent or any other
 * action is ignored.
 */
package com.htc.lib1.cs.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.htc.lib1.cs.push.core.PnsScheduler;
import com.htc.lib1.cs.push.core.RequirementsHelper;
import com.htc.lib1.cs.push.utils.HtcLogger;

public class BootCompletedReceiver extends BroadcastReceiver {

    private final HtcLogger mLogger = new HtcLogger( BootCompletedReceiver.class.getSimpleName() );

    @Override
    public void onReceive( Context context, Intent intent ) {

        if ( intent == null )
            return;

        // The agreement check runs before the action is read, so when it fails every broadcast,
        // boot or not, just logs and returns.
        if ( !RequirementsHelper.checkRequirements( context ) ) {
            /* No user consent given. Abort operation. */
            mLogger.info( "No data usage agreement. Abort operation." );
            return;
        }

        final String action = intent.getAction();

        if ( Intent.ACTION_BOOT_COMPLETED.equals( action ) ) {
            mLogger.debug( "Received " + action );
            PnsScheduler.scheduleBootCompleted( context );
        }

    }

}
