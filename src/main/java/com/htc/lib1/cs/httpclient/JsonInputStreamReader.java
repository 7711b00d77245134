package com.htc.lib1.cs.httpclient;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

/**
 * Reads a UTF-8 JSON body into T through gson. Create it as an anonymous subclass
 * ({@code new JsonInputStreamReader<Foo>() {}}) so T is known at run time.
 */
public abstract class JsonInputStreamReader<T> implements HttpConnection.HttpInputStreamReader<T> {
    private Type mType = ((ParameterizedType) getClass().getGenericSuperclass())
            .getActualTypeArguments()[0];

    @Override
    public T readFrom(int statusCode, Map<String, List<String>> headers,
            BufferedInputStream istream) throws IOException {
        try {
            return new Gson().fromJson(new InputStreamReader(istream, "UTF-8"), mType);
        } catch (JsonParseException e) {
            throw new IOException(e);
        }
    }
}
