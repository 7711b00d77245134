/*
 * Carries one request run by HttpClient. FutureTask calls done however the call ends, and done
 * posts the callback to a handler. getResult waits for a bounded time and unwraps the
 * ExecutionException, so callers catch the request's own checked exceptions. Inside the callback
 * the task has already finished, so getResult there returns without waiting.
 */
package com.htc.lib1.cs.httpclient;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * The pending result of a request from {@link HttpClient}. The callback, if any, runs on the
 * given handler, or on the main thread when the handler is null.
 */
public class HttpFuture<T> extends FutureTask<T> {

    public interface HttpCallback<T> {
        void run(HttpFuture<T> future);
    }

    private HttpCallback<T> mCallback;
    private Handler mHandler;

    HttpFuture(Callable<T> callable, HttpCallback<T> callback, Handler handler) {
        super(callable);
        mCallback = callback;
        mHandler = handler;
    }

    @Override
    protected void done() {
        if (mCallback == null) {
            return;
        }
        // A new main-looper handler is made for each completion when no handler was given.
        Handler handler = mHandler != null ? mHandler : new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.run(HttpFuture.this);
            }
        });
    }

    /**
     * Waits for the read result; an exception of the request is thrown as it is.
     */
    public T getResult(long timeout, TimeUnit unit) throws HttpException, IOException,
            ConnectionException, ConnectivityException, InterruptedException {
        try {
            // For example, with a timeout of 30 and SECONDS, a request still running after 30
            // seconds ends here with ConnectionException.
            return get(timeout, unit);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the running thread and marks the future cancelled.
            // FutureTask then calls done, so the callback still runs and sees a cancelled future.
            cancel(true);
            throw new ConnectionException(e);
        } catch (CancellationException e) {
            // A cancel from elsewhere is reported to the caller as an interruption.
            throw new InterruptedException("Request cancelled.");
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof HttpException) {
                throw (HttpException) cause;
            } else if (cause instanceof IOException) {
                throw (IOException) cause;
            } else if (cause instanceof ConnectionException) {
                throw (ConnectionException) cause;
            } else if (cause instanceof ConnectivityException) {
                throw (ConnectivityException) cause;
            } else if (cause instanceof RuntimeException) {
                // Unchecked exceptions keep their type. Only Errors and other checked Throwables
                // reach the IOException wrapper below.
                throw (RuntimeException) cause;
            }
            throw new IOException(cause);
        }
    }
}
