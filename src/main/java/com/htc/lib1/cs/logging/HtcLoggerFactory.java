package com.htc.lib1.cs.logging;

/**
 * Builds {@link HtcLogger} instances writing under a tag; the secure tag is for the secure (*S)
 * calls, which write nothing. An optional object or class
 * names the source: its simple class name prefixes each message.
 */
public class HtcLoggerFactory {
    private final String mTag;
    private final String mPrefix;

    public HtcLoggerFactory(String tag, String secureTag) {
        this(tag, secureTag, (Class<?>) null);
    }

    public HtcLoggerFactory(String tag, String secureTag, Object source) {
        this(tag, secureTag, source == null ? null : source.getClass());
    }

    public HtcLoggerFactory(String tag, String secureTag, Class<?> clazz) {
        mTag = tag;
        mPrefix = clazz == null ? null : clazz.getSimpleName();
    }

    public HtcLogger create() {
        return new HtcLogger(mTag, mPrefix);
    }
}
