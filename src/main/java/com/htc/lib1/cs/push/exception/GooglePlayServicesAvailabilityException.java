package com.htc.lib1.cs.push.exception;

/**
 * Google Play services is not available on this device; carries the status code that
 * GoogleApiAvailability gave and whether the user can resolve it.
 */
public class GooglePlayServicesAvailabilityException extends RegistrationFailedException {
    private static final long serialVersionUID = 1L;

    public GooglePlayServicesAvailabilityException(int statusCode) {
        this(statusCode, false);
    }

    public GooglePlayServicesAvailabilityException(int statusCode, boolean recoverable) {
        super("Google Play services not available: status " + statusCode
                + (recoverable ? " (recoverable)" : " (unrecoverable)"));
    }
}
