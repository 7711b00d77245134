/*
 * Collects header name/value pairs in a map. The source service is set at construction and the
 * auth key optionally afterwards; a second setAuthKey call replaces the first. build returns a
 * copy, so later changes to the builder leave maps that were already built untouched.
 */
package com.htc.lib1.cs.account.restservice;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the request properties (headers) that identify a caller to the account services.
 */
public class IdentityRequestPropertiesBuilder {
    private static final String KEY_AUTH_KEY = "AuthKey";
    private static final String KEY_SOURCE_SERVICE = "SourceService";

    private Map<String, String> mProperties = new HashMap<>();

    public IdentityRequestPropertiesBuilder(Context context, String sourceService) {
        mProperties.put(KEY_SOURCE_SERVICE, sourceService);
    }

    public IdentityRequestPropertiesBuilder setAuthKey(String authKey) {
        mProperties.put(KEY_AUTH_KEY, authKey);
        return this;
    }

    public Map<String, String> build() {
        return new HashMap<>(mProperties);
    }
}
