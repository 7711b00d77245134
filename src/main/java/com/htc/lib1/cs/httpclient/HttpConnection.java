/*
 * Performs one blocking HTTP exchange. connect checks the network first, then opens the connection
 * with fixed timeouts and the shared properties, writes the body if a writer is set, and then
 * branches on the status code. On a 2xx status the body goes to the input reader, and its value is
 * returned. On any other status the error body is read into an HttpException, which is thrown.
 * Failures while sending or while waiting for the status become ConnectionException, and JSON
 * faults on the success path become IOException. The connection is disconnected on every exit.
 */
package com.htc.lib1.cs.httpclient;

import android.content.Context;

import com.htc.lib1.cs.ConnectivityHelper;

import org.json.JSONException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request, built by {@link HttpClient.RequestBuilder}: the response body is read by the
 * input reader on a 2xx status, otherwise the error reader turns it into an {@link HttpException}.
 */
public class HttpConnection<T> {
    /**
     * The error stream is marked at its start, so a reader may reset it to read the body again.
     */
    private static final int ERROR_BODY_MARK_LIMIT = 64 * 1024;
    /**
     * Used for both the connect timeout and the read timeout, so a stalled server fails each phase
     * after 30 seconds.
     */
    private static final int TIMEOUT_MILLIS = 30 * 1000;

    /**
     * Turns an error response into an exception.
     */
    public interface HttpErrorStreamReader {
        HttpException readFrom(int statusCode, Map<String, List<String>> headers,
                BufferedInputStream estream);
    }

    /**
     * Reads the body of a successful response.
     */
    public interface HttpInputStreamReader<T> {
        T readFrom(int statusCode, Map<String, List<String>> headers, BufferedInputStream istream)
                throws IOException, JSONException;
    }

    /**
     * Writes the request body.
     */
    public interface HttpOutputStreamWriter {
        String getContentType();

        void writeTo(OutputStream ostream) throws IOException;
    }

    private Context mContext;
    private URL mUrl;
    private Map<String, String> mRequestProperties;
    private HttpInputStreamReader<T> mReader;
    private HttpErrorStreamReader mErrorReader;
    private HttpOutputStreamWriter mWriter;

    HttpConnection(Context context, URL url, Map<String, String> requestProperties,
            HttpInputStreamReader<T> reader, HttpErrorStreamReader errorReader,
            HttpOutputStreamWriter writer) {
        mContext = context;
        mUrl = url;
        mRequestProperties = requestProperties;
        mReader = reader;
        mErrorReader = errorReader;
        mWriter = writer;
    }

    /**
     * The method name comes from the caller; HttpClient.post passes POST. The call blocks, and
     * HttpClient runs it on its pool.
     */
    T connect(String method) throws HttpException, IOException, ConnectionException,
            ConnectivityException {
        // Fails before any socket is opened when no network is connected.
        if (!ConnectivityHelper.get(mContext).isConnected()) {
            throw new ConnectivityException("Network not connected.");
        }

        HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            // A null map means the request carries no shared headers.
            if (mRequestProperties != null) {
                for (Map.Entry<String, String> property : mRequestProperties.entrySet()) {
                    conn.setRequestProperty(property.getKey(), property.getValue());
                }
            }

            int statusCode;
            try {
                if (mWriter != null) {
                    conn.setDoOutput(true);
                    // Set after the shared properties, so the writer's content type replaces any
                    // Content-Type among them.
                    conn.setRequestProperty("Content-Type", mWriter.getContentType());
                    OutputStream out = conn.getOutputStream();
                    try {
                        mWriter.writeTo(out);
                    } finally {
                        out.close();
                    }
                }
                // An IOException up to this point, from writing the body or waiting for the status
                // (timeouts included), means the exchange itself failed, so it is wrapped as
                // ConnectionException. IOExceptions thrown later pass out unchanged.
                statusCode = conn.getResponseCode();
            } catch (IOException e) {
                throw new ConnectionException(e);
            }

            Map<String, List<String>> headers = conn.getHeaderFields();
            // For example, 200 or 204 go to the input reader, while 304, 401 or 500 go to the
            // error reader.
            if (statusCode >= 200 && statusCode < 300) {
                BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                try {
                    return mReader.readFrom(statusCode, headers, in);
                } catch (JSONException e) {
                    throw new IOException(e);
                } finally {
                    in.close();
                }
            }

            InputStream es = conn.getErrorStream();
            BufferedInputStream ein = new BufferedInputStream(
                    es != null ? es : new ByteArrayInputStream(new byte[0]));
            // Marked before any byte is read, so a reader that calls reset, such as
            // HtcAccountSGErrorStreamReader, returns to the start as long as at most 64 KiB were
            // read since the mark.
            ein.mark(ERROR_BODY_MARK_LIMIT);
            try {
                // The error reader returns the exception instead of throwing it, so it is thrown
                // here. The finally block still closes the stream.
                throw mErrorReader.readFrom(statusCode, headers, ein);
            } finally {
                ein.close();
            }
        } finally {
            // Runs on every path, whether connect returns or throws.
            conn.disconnect();
        }
    }
}
