package com.htc.lib1.cs.push.dm2;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.htc.lib1.cs.StringUtils;

/**
 * Where the PNS server is: the base URI that the app declares in its manifest meta-data
 * {@value #SERVER_BASE_URI}, read each time {@link #get(Context)} is called.
 */
public class PnsConfig {
    private static final String SERVER_BASE_URI = "com.htc.lib1.cs.pns.ServerBaseUri";

    private final String mBaseUri;

    private PnsConfig(String baseUri) {
        mBaseUri = StringUtils.ensureTrailingSlash(baseUri);
    }

    /**
     * @throws IllegalStateException If the app declares no base URI.
     */
    public static PnsConfig get(Context ctx) {
        Bundle metaData;
        try {
            metaData = ctx.getPackageManager().getApplicationInfo(
                    ctx.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Unable to load meta-data from " + ctx.getPackageName(), e);
        }
        String baseUri = metaData == null ? null : metaData.getString(SERVER_BASE_URI);
        if (baseUri == null || baseUri.isEmpty()) {
            throw new IllegalStateException("Unable to read meta-data " + SERVER_BASE_URI + " in " + ctx.getPackageName());
        }
        return new PnsConfig(baseUri);
    }

    public String getBaseUriForFCM() {
        return mBaseUri;
    }

    public String getBaseUriForGCM() {
        return mBaseUri;
    }

    public String getBaseUriForBaidu() {
        return mBaseUri;
    }
}
