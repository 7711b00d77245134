// Stand-in for the Baidu push SDK's PushMessageReceiver: the app's receiver of the push service's
// results. Here the push service is the stand-in PushManager (or a test playing the service), which
// sends the broadcasts named below to the app's package; this class turns them into the callbacks.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public abstract class PushMessageReceiver extends BroadcastReceiver {
    /**
     * These action names exist only in this stub: broadcasts from the real Baidu push service use
     * other actions, which this receiver ignores, so the callbacks run only for broadcasts from
     * the stub PushManager or from a caller sending these actions.
     */
    public static final String ACTION_BIND = "com.baidu.android.pushservice.stub.BIND";
    public static final String ACTION_UNBIND = "com.baidu.android.pushservice.stub.UNBIND";
    public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.stub.MESSAGE";
    public static final String ACTION_SET_TAGS = "com.baidu.android.pushservice.stub.SET_TAGS";
    public static final String ACTION_DEL_TAGS = "com.baidu.android.pushservice.stub.DEL_TAGS";
    public static final String ACTION_LIST_TAGS = "com.baidu.android.pushservice.stub.LIST_TAGS";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.baidu.android.pushservice.stub.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.baidu.android.pushservice.stub.NOTIFICATION_CLICKED";

    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_APP_ID = "app_id";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_REQUEST_ID = "request_id";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_CUSTOM_CONTENT = "custom_content";
    public static final String EXTRA_SUCCESS_TAGS = "success_tags";
    public static final String EXTRA_FAIL_TAGS = "fail_tags";
    public static final String EXTRA_TAGS = "tags";
    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_DESCRIPTION = "description";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        // A broadcast without an error code counts as 0, so it reaches the callbacks as a success.
        int errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
        String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
        String custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
        String title = intent.getStringExtra(EXTRA_TITLE);
        String description = intent.getStringExtra(EXTRA_DESCRIPTION);
        List<String> success = intent.getStringArrayListExtra(EXTRA_SUCCESS_TAGS);
        List<String> fail = intent.getStringArrayListExtra(EXTRA_FAIL_TAGS);
        switch (action) {
            case ACTION_BIND:
                onBind(context, errorCode, intent.getStringExtra(EXTRA_APP_ID),
                        intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
                break;
            case ACTION_UNBIND:
                onUnbind(context, errorCode, requestId);
                break;
            case ACTION_MESSAGE:
                onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), custom);
                break;
            case ACTION_SET_TAGS:
                onSetTags(context, errorCode, success, fail, requestId);
                break;
            case ACTION_DEL_TAGS:
                onDelTags(context, errorCode, success, fail, requestId);
                break;
            case ACTION_LIST_TAGS:
                onListTags(context, errorCode, intent.getStringArrayListExtra(EXTRA_TAGS), requestId);
                break;
            case ACTION_NOTIFICATION_ARRIVED:
                onNotificationArrived(context, title, description, custom);
                break;
            case ACTION_NOTIFICATION_CLICKED:
                onNotificationClicked(context, title, description, custom);
                break;
        }
    }

    public abstract void onBind(Context context, int errorCode, String appid, String userId,
            String channelId, String requestId);

    public abstract void onUnbind(Context context, int errorCode, String requestId);

    public abstract void onMessage(Context context, String message, String customContentString);

    public abstract void onSetTags(Context context, int errorCode, List<String> successTags,
            List<String> failTags, String requestId);

    public abstract void onDelTags(Context context, int errorCode, List<String> successTags,
            List<String> failTags, String requestId);

    public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

    public abstract void onNotificationArrived(Context context, String title, String description,
            String customContentString);

    public abstract void onNotificationClicked(Context context, String title, String description,
            String customContentString);
}
