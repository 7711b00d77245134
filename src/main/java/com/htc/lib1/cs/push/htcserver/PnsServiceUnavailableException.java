package com.htc.lib1.cs.push.htcserver;

import com.htc.lib1.cs.push.httputils.HttpException;

/**
 * The PNS server answered 503: it cannot serve now, the request may be tried again later.
 */
public class PnsServiceUnavailableException extends HttpException {
    private static final long serialVersionUID = 1L;

    public PnsServiceUnavailableException(int statusCode, String message) {
        super(statusCode, message);
    }
}
