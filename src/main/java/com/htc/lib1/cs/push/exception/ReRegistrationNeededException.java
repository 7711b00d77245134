/*
 * Checked exception that carries a reason text and, optionally, the throwable that caused it, so
 * callers must declare or catch it.
 */
package com.htc.lib1.cs.push.exception;

public class ReRegistrationNeededException extends Exception {
    private static final long serialVersionUID = 1L;

    public ReRegistrationNeededException(final String reason) {
        super(reason);
    }

    public ReRegistrationNeededException(final String reason, final Throwable cause) {
        super(reason, cause);
    }
}
