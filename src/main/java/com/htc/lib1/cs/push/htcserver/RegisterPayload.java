/*
 * Registration request payload serialized by Gson under the snake_case names in @SerializedName.
 * It adds device and client identity fields to the inherited update payload. isValid tightens the
 * parent's rule by also requiring a non-empty androidId and a non-null clientUuid; the other added
 * fields are not checked.
 */
package com.htc.lib1.cs.push.htcserver;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

@SuppressWarnings("WeakerAccess")
public class RegisterPayload extends UpdateRegisterPayload {

    private static final long serialVersionUID = 1L;

    @SerializedName("device_sn")
    public String deviceSerialNum;

    @SerializedName("manufacturer")
    public String manufacturer;

    @SerializedName("model_id")
    public String modelId;

    @SerializedName("cid")
    public String customerId;

    @SerializedName("client_sn")
    public UUID clientUuid;

    @SerializedName("android_id")
    public String androidId;

    @SuppressWarnings("RedundantIfStatement")
    @Override
    public boolean isValid() {
        // Parent checks run first, so a payload with an empty regKey fails before these fields are
        // examined.
        if (!super.isValid()) {
            return false;
        }

        if (TextUtils.isEmpty(androidId)) {
            return false;
        }

        if (clientUuid == null) {
            return false;
        }

        return true;
    }
}
