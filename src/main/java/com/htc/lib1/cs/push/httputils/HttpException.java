package com.htc.lib1.cs.push.httputils;

/**
 * The server answered a request with an HTTP error status.
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int mStatusCode;

    public HttpException(int statusCode, String message) {
        super(message);
        mStatusCode = statusCode;
    }

    /**
     * @return The HTTP status code of the answer.
     */
    public int getStatusCode() {
        return mStatusCode;
    }
}
