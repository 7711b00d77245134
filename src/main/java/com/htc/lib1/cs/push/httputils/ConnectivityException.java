package com.htc.lib1.cs.push.httputils;

/**
 * The device has no network connection, so no request was made.
 */
public class ConnectivityException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectivityException(String message) {
        super(message);
    }
}
