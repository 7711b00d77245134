/*
 * Runs one Workflow on a background thread and hands its outcome to handlers on the main thread.
 * The Builder collects the activity, the workflow, an optional progress dialog and three ordered
 * handler lists. onPreExecute shows the dialog, and doInBackground stores either the result or the
 * caught exception in fields. onPostExecute then dismisses the dialog and picks a handler list by
 * which field is set.
 */
package com.htc.lib1.cs.workflow;

import android.app.Activity;
import android.app.Dialog;
import android.os.AsyncTask;

import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a {@link Workflow} off the main thread. The progress dialog shows while it runs; then, on
 * the main thread, the dialog is dismissed and the result, or the exception, goes to its handlers
 * in the order they were added until one returns true.
 *
 * @param <T> Type of the result.
 */
public class AsyncWorkflowTask<T> extends AsyncTask<Void, Void, Void> {
    private HtcLogger mLogger = new CommLoggerFactory(this).create();
    private Activity mActivity;
    private Workflow<T> mWorkflow;
    private Dialog mProgressDialog;
    private List<Workflow.ResultHandler<T>> mResultHandlers;
    private List<Workflow.ModelExceptionHandler> mModelExpHandlers;
    private List<Workflow.UnexpectedExceptionHandler> mUnexpectedExpHandlers;
    /**
     * After a run at most one of these is meaningful, since execute either returns a result or
     * throws one of the two caught exceptions.
     */
    private T mResult;
    private ModelException mModelException;
    private UnexpectedException mUnexpectedException;

    /**
     * The task takes the builder's own lists rather than copies, so a handler added to the builder
     * before the outcome is posted is still called.
     */
    private AsyncWorkflowTask(Builder<T> builder) {
        mActivity = builder.mActivity;
        mWorkflow = builder.mWorkflow;
        mProgressDialog = builder.mProgressDialog;
        mResultHandlers = builder.mResultHandlers;
        mModelExpHandlers = builder.mModelExpHandlers;
        mUnexpectedExpHandlers = builder.mUnexpectedExpHandlers;
    }

    /**
     * Start the workflow on {@link AsyncTask#THREAD_POOL_EXECUTOR}.
     */
    public void executeOnThreadPool() {
        // The task runs in parallel with other tasks; as with any AsyncTask, executing the same
        // task a second time throws IllegalStateException.
        executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onPreExecute() {
        if (mProgressDialog != null) {
            mProgressDialog.show();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Only the two workflow exceptions are caught here; a runtime exception from execute
        // leaves doInBackground.
        try {
            mResult = mWorkflow.execute();
        } catch (ModelException e) {
            mModelException = e;
        } catch (UnexpectedException e) {
            mUnexpectedException = e;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // The dialog is dismissed only while it is still showing, e.g. not after it was cancelled
        // or dismissed elsewhere.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }

        // A model exception is checked first, then an unexpected one. Only when neither was thrown
        // does the result, which may be null, go to the result handlers.
        if (mModelException != null) {
            // Handlers run in the order they were added, and the first that returns true ends the
            // dispatch. If none does, or the list is empty, the outcome is only logged as a
            // warning.
            for (Workflow.ModelExceptionHandler handler : mModelExpHandlers) {
                if (handler.onException(mActivity, mModelException)) {
                    return;
                }
            }
            mLogger.warning("Unhandled ", mModelException);
        } else if (mUnexpectedException != null) {
            for (Workflow.UnexpectedExceptionHandler handler : mUnexpectedExpHandlers) {
                if (handler.onException(mActivity, mUnexpectedException)) {
                    return;
                }
            }
            mLogger.warning("Unhandled ", mUnexpectedException);
        } else {
            for (Workflow.ResultHandler<T> handler : mResultHandlers) {
                if (handler.onResult(mActivity, mResult)) {
                    return;
                }
            }
            mLogger.warning("Unhandled result ", mResult);
        }
    }

    /**
     * Builds an {@link AsyncWorkflowTask}.
     */
    public static class Builder<T> {
        private Activity mActivity;
        private Workflow<T> mWorkflow;
        private Dialog mProgressDialog;
        /**
         * The lists start empty so onPostExecute can loop over them when no handler of a kind was
         * added.
         */
        private List<Workflow.ResultHandler<T>> mResultHandlers = new ArrayList<>();
        private List<Workflow.ModelExceptionHandler> mModelExpHandlers = new ArrayList<>();
        private List<Workflow.UnexpectedExceptionHandler> mUnexpectedExpHandlers = new ArrayList<>();

        /**
         * @param activity The activity handed to the handlers.
         * @param workflow The work to run.
         */
        public Builder(Activity activity, Workflow<T> workflow) {
            mActivity = activity;
            mWorkflow = workflow;
        }

        public Builder<T> setProgressDialog(Dialog dialog) {
            mProgressDialog = dialog;
            return this;
        }

        public Builder<T> addResultHandler(Workflow.ResultHandler<T> handler) {
            mResultHandlers.add(handler);
            return this;
        }

        public Builder<T> addModelExpHandler(Workflow.ModelExceptionHandler handler) {
            mModelExpHandlers.add(handler);
            return this;
        }

        public Builder<T> addUnexpectedExpHandler(Workflow.UnexpectedExceptionHandler handler) {
            mUnexpectedExpHandlers.add(handler);
            return this;
        }

        public AsyncWorkflowTask<T> build() {
            return new AsyncWorkflowTask<>(this);
        }
    }
}
