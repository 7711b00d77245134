package com.htc.lib1.cs.push.htcserver;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * What both the add and the update of a registration send: the versions of the device and the
 * app, and the push provider's token (sender id and token for FCM / GCM; API key, channel id and
 * user id for Baidu).
 */
@SuppressWarnings("WeakerAccess")
public class BaseRegistrationPayload implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("sense_version")
    public String senseVersion;

    @SerializedName("rom_version")
    public String romVersion;

    @SerializedName("app_version")
    public String appVersion;

    @SerializedName("sender_id")
    public String senderId;

    @SerializedName("token")
    public String token;

    @SerializedName("baidu_api_key")
    public String baiduApiKey;

    @SerializedName("baidu_channel_id")
    public String baiduChannelId;

    @SerializedName("baidu_user_id")
    public String baiduUserId;

    /**
     * Valid when it carries a provider token: a non-empty FCM / GCM token, or a Baidu channel id
     * and user id. The versions may be missing.
     */
    public boolean isValid() {
        if (!TextUtils.isEmpty(token)) {
            return true;
        }
        return !TextUtils.isEmpty(baiduChannelId) && !TextUtils.isEmpty(baiduUserId);
    }
}
