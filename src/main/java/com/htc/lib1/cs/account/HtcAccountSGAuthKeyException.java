package com.htc.lib1.cs.account;

import com.htc.lib1.cs.httpclient.HttpException;

/**
 * The service rejected the auth key of the request.
 */
public class HtcAccountSGAuthKeyException extends HttpException {
    public HtcAccountSGAuthKeyException(int statusCode, String message) {
        super(statusCode, message);
    }
}
