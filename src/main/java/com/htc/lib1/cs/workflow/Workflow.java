package com.htc.lib1.cs.workflow;

import android.app.Activity;

/**
 * A unit of work that runs off the main thread and gives a result, or throws a model or an
 * unexpected exception. The handlers receive the outcome on the main thread.
 *
 * @param <T> Type of the result.
 */
public interface Workflow<T> {

    /**
     * Run the work. Called on a background thread.
     *
     * @return The result handed to the result handlers.
     * @throws ModelException An expected error of the work.
     * @throws UnexpectedException Any other error.
     */
    T execute() throws ModelException, UnexpectedException;

    /**
     * Receives the result on the main thread.
     */
    interface ResultHandler<T> {
        /**
         * @return True if the result was handled.
         */
        boolean onResult(Activity activity, T result);
    }

    /**
     * Receives a {@link ModelException} on the main thread.
     */
    interface ModelExceptionHandler {
        /**
         * @return True if handled; later handlers are then skipped.
         */
        boolean onException(Activity activity, ModelException e);
    }

    /**
     * Receives an {@link UnexpectedException} on the main thread.
     */
    interface UnexpectedExceptionHandler {
        /**
         * @return True if handled; later handlers are then skipped.
         */
        boolean onException(Activity activity, UnexpectedException e);
    }
}
