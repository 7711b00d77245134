package com.htc.lib1.cs.workflow;

/**
 * An expected error of a {@link Workflow}, usually carrying the error of the model as its cause.
 */
public class ModelException extends Exception {
    private static final long serialVersionUID = 1L;

    public ModelException(String message, Throwable cause) {
        super(message, cause);
    }
}
