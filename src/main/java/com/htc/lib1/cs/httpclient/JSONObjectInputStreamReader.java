/*
 * Buffers the whole stream in memory, decodes it as UTF-8 and parses it with org.json; the status
 * code and headers are ignored. An empty body or one that is not a JSON object throws
 * JSONException. HttpConnection turns that into an IOException on the success path, and the
 * account error reader catches it.
 */
package com.htc.lib1.cs.httpclient;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Reads the whole stream as one UTF-8 JSON object.
 */
public class JSONObjectInputStreamReader implements HttpConnection.HttpInputStreamReader<JSONObject> {

    @Override
    public JSONObject readFrom(int statusCode, Map<String, List<String>> headers,
            BufferedInputStream istream) throws IOException, JSONException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = istream.read(buffer)) != -1) {
            body.write(buffer, 0, count);
        }
        return new JSONObject(body.toString("UTF-8"));
    }
}
