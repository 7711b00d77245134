package com.htc.lib1.cs.push.httputils;

/**
 * No connection could be made to the server, though the device has a network.
 */
public class ConnectionException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
