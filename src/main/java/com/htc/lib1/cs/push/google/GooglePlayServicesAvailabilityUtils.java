package com.htc.lib1.cs.push.google;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Tells whether Google Play services can be used on this device, through GoogleApiAvailability.
 */
public class GooglePlayServicesAvailabilityUtils {

    public enum Availability {
        /** Google Play services can be used. */
        AVAILABLE,
        /** Not usable now, but the user can resolve it (install, update or enable it). */
        RECOVERABLE,
        /** Not usable, and the user cannot resolve it. */
        UNRECOVERABLE
    }

    /**
     * Returns the status code of Google Play services on this device, a ConnectionResult code.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
    }

    /**
     * Maps a status code from {@link #isGooglePlayServicesAvailable(Context)} to its availability.
     */
    public static Availability isAvaiable(int statusCode) {
        if (statusCode == ConnectionResult.SUCCESS) {
            return Availability.AVAILABLE;
        }
        if (GoogleApiAvailability.getInstance().isUserResolvableError(statusCode)) {
            return Availability.RECOVERABLE;
        }
        return Availability.UNRECOVERABLE;
    }
}
