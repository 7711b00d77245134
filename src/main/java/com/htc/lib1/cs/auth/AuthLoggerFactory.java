/*
 * Sets up a logger factory whose two name arguments are both fixed to "libauth", optionally bound
 * to a tag object or class.
 */
package com.htc.lib1.cs.auth;

import com.htc.lib1.cs.logging.HtcLoggerFactory;

public class AuthLoggerFactory extends HtcLoggerFactory {
    public AuthLoggerFactory() {
        super("libauth", "libauth");
    }
    
    public AuthLoggerFactory(Object tag) {
        super("libauth","libauth",tag);
    }
    
    public AuthLoggerFactory(Class<?> clazz){
        super("libauth","libauth",clazz);
    }
}
