package com.htc.lib1.cs;

/**
 * String helpers.
 */
public class StringUtils {

    /**
     * Returns the string with a "/" appended unless it already ends with one.
     */
    public static String ensureTrailingSlash(String str) {
        return str.endsWith("/") ? str : str + "/";
    }
}
