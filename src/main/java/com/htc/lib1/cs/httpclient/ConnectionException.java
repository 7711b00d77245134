package com.htc.lib1.cs.httpclient;

/**
 * The server could not be reached, or gave no response in time.
 */
public class ConnectionException extends Exception {
    public ConnectionException(Throwable cause) {
        super(cause);
    }
}
