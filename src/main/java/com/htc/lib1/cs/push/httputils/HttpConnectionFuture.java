package com.htc.lib1.cs.push.httputils;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

/**
 * Carries the result of one connection, or the exception that ended it. {@link #run} hands the
 * future to a callback on a worker thread; {@link #get()} waits for what the callback set.
 *
 * @param <T> Type of the result.
 */
public class HttpConnectionFuture<T> {
    private final CountDownLatch mDone = new CountDownLatch(1);
    private T mResult;
    private Exception mException;

    /**
     * Runs the callback on a new thread with a new future; the future is done when the callback
     * sets a result or an exception, or returns.
     */
    public static <T> HttpConnectionFuture<T> run(final HttpConnectionCallback<T> callback) {
        final HttpConnectionFuture<T> future = new HttpConnectionFuture<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.run(future);
                } catch (RuntimeException e) {
                    future.setException(e);
                } finally {
                    future.mDone.countDown();
                }
            }
        }, "HttpConnection").start();
        return future;
    }

    public void setResult(T result) {
        if (mDone.getCount() > 0) {
            mResult = result;
            mDone.countDown();
        }
    }

    public void setException(Exception exception) {
        if (mDone.getCount() > 0) {
            mException = exception;
            mDone.countDown();
        }
    }

    /**
     * Waits for the connection to end.
     *
     * @return The result the callback set.
     * @throws InterruptedException If the waiting thread is interrupted.
     */
    public T get() throws InterruptedException, IOException, HttpException, ConnectionException {
        mDone.await();
        if (mException == null) {
            return mResult;
        }
        if (mException instanceof IOException) {
            throw (IOException) mException;
        } else if (mException instanceof HttpException) {
            throw (HttpException) mException;
        } else if (mException instanceof ConnectionException) {
            throw (ConnectionException) mException;
        } else if (mException instanceof RuntimeException) {
            throw (RuntimeException) mException;
        }
        throw new IllegalStateException(mException);
    }
}
