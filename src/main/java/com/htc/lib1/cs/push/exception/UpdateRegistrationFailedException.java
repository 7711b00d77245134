package com.htc.lib1.cs.push.exception;

/**
 * Checked exception for a registration update that could not be made; carries a reason message
 * and, optionally, the underlying cause.
 */
public class UpdateRegistrationFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public UpdateRegistrationFailedException(final String reason) {
        super(reason);
    }

    public UpdateRegistrationFailedException(final String reason, final Throwable cause) {
        super(reason, cause);
    }
}
