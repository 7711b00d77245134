package com.htc.lib1.cs.push.htcserver;

import com.google.gson.annotations.SerializedName;

/**
 * The PNS server's answer to an added client: the registration id and its key.
 */
@SuppressWarnings("WeakerAccess")
public class RegisterResponse {

    @SerializedName("reg_id")
    public String regId;

    @SerializedName("reg_key")
    public String regKey;
}
