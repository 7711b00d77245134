/*
 * Runs an account operation on a shared thread pool and hands the finished future to a callback on
 * a handler thread. submit builds the future and starts it at once, so the caller always gets a
 * future that is already running. When the task ends, whether normally, by exception or by cancel,
 * FutureTask calls done, which posts the callback. getResult then maps the outcome onto the two
 * checked exceptions that account callers handle.
 */
package com.htc.lib1.cs.account;

import android.accounts.OperationCanceledException;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * The pending result of an account operation run on a thread pool. The callback runs on the
 * given handler, or on the main thread when the handler is null.
 */
public class DataServiceFuture<T> extends FutureTask<T> {
    /**
     * Shared by every future. A cached pool starts a new thread whenever none is idle, so
     * submitted operations do not queue behind each other.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    public interface DataServiceCallback<T> {
        void run(DataServiceFuture<T> future);
    }

    private DataServiceCallback<T> mCallback;
    private Handler mHandler;

    private DataServiceFuture(Callable<T> callable, DataServiceCallback<T> callback,
            Handler handler) {
        super(callable);
        mCallback = callback;
        mHandler = handler;
    }

    static <T> DataServiceFuture<T> submit(Callable<T> callable, DataServiceCallback<T> callback,
            Handler handler) {
        DataServiceFuture<T> future = new DataServiceFuture<>(callable, callback, handler);
        sExecutor.execute(future);
        return future;
    }

    @Override
    protected void done() {
        if (mCallback == null) {
            return;
        }
        // With no handler, the callback goes to the main looper, so it may touch the UI. A new
        // Handler is made for each completion.
        Handler handler = mHandler != null ? mHandler : new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mCallback.run(DataServiceFuture.this);
            }
        });
    }

    /**
     * Waits for the result. A cancelled or interrupted operation throws
     * OperationCanceledException; any other failure an IOException.
     */
    public T getResult() throws OperationCanceledException, IOException {
        try {
            return get();
        } catch (CancellationException | InterruptedException e) {
            throw new OperationCanceledException(e);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            // A cancellation thrown by the callable keeps its own type rather than being reported
            // as an IOException.
            if (cause instanceof OperationCanceledException) {
                throw (OperationCanceledException) cause;
            }
            // Any other cause, including a RuntimeException or an Error, is wrapped in an
            // IOException unless it already is one.
            throw cause instanceof IOException ? (IOException) cause : new IOException(cause);
        }
    }
}
