/*
 * Serialises the object with gson when the body is written, not at construction, so changes made
 * to the object before sending are included. The content type names UTF-8, the same charset
 * writeTo uses for the bytes.
 */
package com.htc.lib1.cs.httpclient;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes an object as a UTF-8 JSON body through gson.
 */
public class JsonOutputStreamWriter implements HttpConnection.HttpOutputStreamWriter {
    private Object mData;

    public JsonOutputStreamWriter(Object data) {
        mData = data;
    }

    @Override
    public String getContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public void writeTo(OutputStream ostream) throws IOException {
        ostream.write(new Gson().toJson(mData).getBytes("UTF-8"));
    }
}
