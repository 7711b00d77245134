package com.htc.lib1.cs.push.exception;

/**
 * Checked exception for a registration that could not be made; carries a reason message and,
 * optionally, the underlying cause.
 */
public class RegistrationFailedException extends Exception {
    private static final long serialVersionUID = 1L;

    public RegistrationFailedException(final String reason) {
        super(reason);
    }

    public RegistrationFailedException(final String reason, final Throwable cause) {
        super(reason, cause);
    }
}
