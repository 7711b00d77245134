package com.htc.lib1.cs.account;

import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JSONObjectInputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The generic error reader of the account services. An error body is JSON with an int "code" and
 * a string "msg"; 401 with code {@link #ERROR_CODE_AUTH_KEY_REJECTED} is a rejected auth key.
 */
public class HtcAccountSGErrorStreamReader implements HttpConnection.HttpErrorStreamReader {
    public static final int ERROR_CODE_AUTH_KEY_REJECTED = 9987;

    @Override
    public HttpException readFrom(int statusCode, Map<String, List<String>> headers,
            BufferedInputStream estream) {
        String message = "HTTP " + statusCode;
        int code = 0;
        try {
            // A specific reader may have read the body before falling back to this one.
            estream.reset();
        } catch (IOException e) {
            // Not marked: read from where the stream is.
        }
        try {
            JSONObject obj = new JSONObjectInputStreamReader().readFrom(statusCode, headers, estream);
            code = obj.optInt("code");
            message = obj.optString("msg", message);
        } catch (IOException | JSONException e) {
            // No readable body: status only.
        }

        if (statusCode == 401 && code == ERROR_CODE_AUTH_KEY_REJECTED) {
            return new HtcAccountSGAuthKeyException(statusCode, message);
        }
        return new HttpException(statusCode, message);
    }
}
