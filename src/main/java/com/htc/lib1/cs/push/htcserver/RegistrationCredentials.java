package com.htc.lib1.cs.push.htcserver;

import android.text.TextUtils;

public class RegistrationCredentials {
    private String mId;
    private String mKey;

    /**
     * Rejects a null response or an empty regId or regKey, so both getters always return non-empty
     * strings for any constructed instance.
     */
    public RegistrationCredentials(RegisterResponse response) {
        if (response == null || TextUtils.isEmpty(response.regId) || TextUtils.isEmpty(response.regKey)) {
            throw new IllegalArgumentException("'response' is null or the content is invalid.");
        }

        this.mId = response.regId;
        this.mKey = response.regKey;
    }

    /**
     * Get a registration ID.
     *
     * @return A registration ID.
     */
    public String getId() {
        return mId;
    }

    /**
     * Get a registration key which associated with {@link #mId}.
     *
     * @return A registration key.
     */
    public String getKey() {
        return mKey;
    }
}
