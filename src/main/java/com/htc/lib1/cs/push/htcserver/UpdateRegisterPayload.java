/*
 * Gson-serialized payload that adds a registration key and an encryption flag to the base payload.
 * It is valid only when the base payload is valid and regKey is non-empty.
 */
package com.htc.lib1.cs.push.htcserver;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("WeakerAccess")
public class UpdateRegisterPayload extends BaseRegistrationPayload {

    private static final long serialVersionUID = 1L;

    @SerializedName("reg_key")
    public String regKey;

    @SerializedName("need_encryption")
    public boolean need_encryption;

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isValid() {
        if (!super.isValid()) {
            return false;
        }

        // TextUtils.isEmpty treats both null and "" as invalid.
        if (TextUtils.isEmpty(regKey)) {
            return false;
        }

        return true;
    }
}
