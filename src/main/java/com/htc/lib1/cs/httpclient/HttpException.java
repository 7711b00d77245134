package com.htc.lib1.cs.httpclient;

/**
 * An HTTP response with an error status.
 */
public class HttpException extends Exception {
    private int mStatusCode;

    public HttpException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
