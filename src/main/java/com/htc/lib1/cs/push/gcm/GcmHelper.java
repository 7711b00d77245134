package com.htc.lib1.cs.push.gcm;

import android.content.Context;

import com.htc.lib1.cs.push.exception.RegistrationFailedException;
import com.htc.lib1.cs.push.google.GooglePlayServicesAvailabilityUtils;
import com.htc.lib1.cs.push.utils.HtcLogger;

public class GcmHelper {
    private static HtcLogger sLogger = new HtcLogger("GcmHelper");

    /**
     * mRegId is always the empty string when built by register.
     */
    public static class Response {
        public String mRegId;

        Response(String regId) {
            this.mRegId = regId;
        }
    }

    /**
     * Checks Google Play services availability and returns an empty registration ID.
     *
     * @param context Caller's context
     * @return A response holding an empty registration ID.
     * @throws RegistrationFailedException Declared for callers; not thrown here.
     */
    public static Response register(Context context) throws RegistrationFailedException {

        /* No GCM registration is performed; the registration ID is always empty. */
        String regId = "";

        // The availability result does not change the outcome: an empty ID is always returned and
        // nothing is thrown here.
        int gps_ret = GooglePlayServicesAvailabilityUtils.isGooglePlayServicesAvailable(context);
        GooglePlayServicesAvailabilityUtils.isAvaiable(gps_ret);
        return new Response(regId);
    }

}
