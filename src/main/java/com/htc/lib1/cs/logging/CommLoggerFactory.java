package com.htc.lib1.cs.logging;

/**
 * Logger factory with the fixed tags of this common library.
 */
public class CommLoggerFactory extends HtcLoggerFactory {
    private static final String TAG = "libcomm";

    public CommLoggerFactory() {
        super(TAG, TAG);
    }

    public CommLoggerFactory(Object tag) {
        super(TAG, TAG, tag);
    }

    public CommLoggerFactory(Class<?> clazz) {
        super(TAG, TAG, clazz);
    }
}
