package com.htc.lib1.cs.push.htcserver;

import com.htc.lib1.cs.push.httputils.HttpException;

/**
 * The PNS server refused a request about a registration.
 */
public class PnsRestServiceException extends HttpException {
    private static final long serialVersionUID = 1L;

    public PnsRestServiceException(int statusCode, String message) {
        super(statusCode, message);
    }

    /**
     * The server rejected the registration key (401 / 403).
     */
    public static class InvalidAuthKeyException extends PnsRestServiceException {
        private static final long serialVersionUID = 1L;

        public InvalidAuthKeyException(int statusCode, String message) {
            super(statusCode, message);
        }
    }

    /**
     * The server does not know the registration (404).
     */
    public static class TargetNotFoundException extends PnsRestServiceException {
        private static final long serialVersionUID = 1L;

        public TargetNotFoundException(int statusCode, String message) {
            super(statusCode, message);
        }
    }
}
