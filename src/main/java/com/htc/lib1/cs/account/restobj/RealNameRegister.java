package com.htc.lib1.cs.account.restobj;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

/**
 * Request and response bodies of the real-name phone number service.
 */
public class RealNameRegister {

    public static class RegisterData {
        @SerializedName("country_dial_in_code")
        public String countryDialInCode;
        @SerializedName("phone_number")
        public String phoneNumber;
        @SerializedName("locale")
        public String locale;
    }

    /**
     * A number that is already verified gets no token.
     */
    public static class RegisterResponse {
        @SerializedName("token")
        public String token;
        /** Seconds until the sent code expires. */
        @SerializedName("expires_in")
        public String expiresIn;

        public boolean isValid() {
            return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(expiresIn);
        }
    }

    public static class VerifyData {
        @SerializedName("token")
        public String token;
        @SerializedName("code")
        public String code;
    }

    /**
     * accountId on success; otherwise code and msg (4005: already registered).
     */
    public static class VerifyResponse {
        @SerializedName("account_id")
        public String accountId;
        @SerializedName("code")
        public int code;
        @SerializedName("msg")
        public String msg;
    }
}
