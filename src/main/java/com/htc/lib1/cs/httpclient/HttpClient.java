/*
 * Ties requests to one application context, one shared property map and a default error reader.
 * getRequestBuilder returns an inner builder that reads these fields from the client when it
 * builds a connection. post wraps that connection's connect call, with method POST, in an
 * HttpFuture and runs it on a shared cached pool. The future is returned already running, and the
 * result or the error comes back through it.
 */
package com.htc.lib1.cs.httpclient;

import android.content.Context;
import android.os.Handler;

import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests on a thread pool, each with the client's request properties and, unless the
 * request sets its own, the client's default error reader.
 */
public class HttpClient {
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private Context mContext;
    private HttpConnection.HttpErrorStreamReader mDefaultErrorReader;
    private Map<String, String> mRequestProperties;

    public HttpClient(Context context, HttpConnection.HttpErrorStreamReader defaultErrorReader,
            Map<String, String> requestProperties) {
        // The application context outlives any activity, so a long-held client does not keep an
        // activity alive.
        mContext = context.getApplicationContext();
        mDefaultErrorReader = defaultErrorReader;
        // The map is kept by reference and handed to every connection, so changes made to it after
        // construction reach later requests.
        mRequestProperties = requestProperties;
    }

    public <T> RequestBuilder<T> getRequestBuilder(URL url,
            HttpConnection.HttpInputStreamReader<T> reader) {
        return new RequestBuilder<>(url, reader);
    }

    public <T> HttpFuture<T> post(final HttpConnection<T> request,
            HttpFuture.HttpCallback<T> callback, Handler handler) {
        HttpFuture<T> future = new HttpFuture<>(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // The call runs on a pool thread, so connect's network check and its blocking I/O
                // stay off the caller's thread.
                return request.connect("POST");
            }
        }, callback, handler);
        sExecutor.execute(future);
        return future;
    }

    public class RequestBuilder<T> {
        private URL mUrl;
        private HttpConnection.HttpInputStreamReader<T> mReader;
        /**
         * Taken from the enclosing client when the builder is created. setErrorReader replaces it
         * for this request only.
         */
        private HttpConnection.HttpErrorStreamReader mErrorReader = mDefaultErrorReader;
        private HttpConnection.HttpOutputStreamWriter mWriter;

        RequestBuilder(URL url, HttpConnection.HttpInputStreamReader<T> reader) {
            mUrl = url;
            mReader = reader;
        }

        public RequestBuilder<T> setErrorReader(HttpConnection.HttpErrorStreamReader errorReader) {
            mErrorReader = errorReader;
            return this;
        }

        /**
         * Without a writer, connect sends no request body.
         */
        public RequestBuilder<T> setDataWriter(HttpConnection.HttpOutputStreamWriter writer) {
            mWriter = writer;
            return this;
        }

        public HttpConnection<T> build() {
            return new HttpConnection<>(mContext, mUrl, mRequestProperties, mReader, mErrorReader,
                    mWriter);
        }
    }
}
