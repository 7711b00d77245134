package com.htc.lib1.cs.httpclient;

/**
 * The device has no connected network, so no request was made.
 */
public class ConnectivityException extends Exception {
    public ConnectivityException(String message) {
        super(message);
    }
}
