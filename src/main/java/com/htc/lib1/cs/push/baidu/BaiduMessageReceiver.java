package com.htc.lib1.cs.push.baidu;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.htc.lib1.cs.push.utils.HtcLogger;

import java.util.List;

/**
 * Entry point of the Baidu provider. Receives callbacks from the Baidu push
 * service and forwards them to the main process.
 */
public class BaiduMessageReceiver extends PushMessageReceiver {
    private HtcLogger mLogger = new HtcLogger(BaiduMessageReceiver.class.getSimpleName());

    @Override
    /*
       * 调用 PushManager 接口后的返回结果
       * 
       * 参数： 
       * errorCode 错误码。返回0时表示操作成功；
       * appid 应用id。errorCode非0时为null; 
       * userId 应用user id。errorCode非0时为null; 
       * channelId 应用channel id。errorCode非0时为null;
       * requestId 向服务端发起的请求id。在追查问题时有用；
       * 
       * 返回值: 
       * 无
       */
    public void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId) {
        // Non-zero error codes are still forwarded, so a failed bind reaches the main process.
        mLogger.debug("[PNSREG] BDPush errorCode = " + errorCode + ", appId = " + appid);
        // A success code with all four values null gives nothing to register, so no broadcast is
        // sent.
        if (errorCode == 0 && (null == appid && null == userId && null == channelId && null == requestId)) {
            mLogger.debug("Empty registration info. Abort operation." );
            return;
        }

        // The ids are logged only on success, since the documented behaviour leaves them null on
        // failure.
        if (errorCode == 0) {
            mLogger.debugS("[PNSREG] BDPush userId = " + userId + ", channelId = " + channelId
                    + ", requestId = " + requestId);
        }
        BaiduMainReceiver.sendOnBind(context, errorCode, appid, userId, channelId, requestId);        
    }

    @Override
    /*
       * delete tag在服务端成功或者失败的返回
       * 
       * 参数： 
       * context 上下文
       * errorCode 错误码。0表示某些tag删除成功；非0表示所有tag删除均失败。
       * successTags 删除成功的tag 
       * failTags 删除失败的tag 
       * requestId 分配给对云推送的请求的id
       * 
       * 返回值: 无
       */
    public void onDelTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags, String requestId) {
        // Tag results are only logged; this class acts on no tag operation.
        mLogger.debug("errorCode = " + errorCode + ", sucessTags = " + sucessTags
                + ", failTags = " + failTags + ", requestId = " + requestId);
    }

    @Override
    /*
       * listTags在服务端成功或者失败的返回
       * 
       * 参数： 
       * context 上下文
       * errorCode 错误码。0表示列举tag成功；非0表示失败；
       * tags 当前应用设置的所有tag。 
       * requestId 分配给对云推送的请求的id
       * 
       * 返回值: 无
       */
    public void onListTags(Context context, int errorCode, List<String> tags, String requestId) {
        mLogger.debug("errorCode = " + errorCode + ", tags = " + tags + ", requestId = "
                + requestId);
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        mLogger.debugS("message = " + message + ", customContentString = " + customContentString);
        BaiduMainReceiver.sendOnMessage(context, message, customContentString);
    }

    @Override
    public void onNotificationArrived(Context context, String title, String description,
            String customContentString) {
        // Notification callbacks are only logged and never forwarded.
        mLogger.debug("title = " + title + ", description = " + description + ", customContentString = "
                + customContentString);
    }

    @Override
    /*
     * 通知被打开之后的回调
     * 
     * 参数： 
     * context 上下文 
     * title 推送的通知的标题 
     * description 推送的通知的描述 
     * customContentString 自定义内容，为空或者json字符串
     * 
     * 返回值: 无
     */
    public void onNotificationClicked(Context context, String title, String description,
            String customContentString) {
        mLogger.debug("title = " + title + ", description = " + description + ", customContentString = "
                + customContentString);
    }

    @Override
    public void onSetTags(Context context, int errorCode, List<String> sucessTags, List<String> failTags,
            String requestId) {
        mLogger.debug("errorCode = " + errorCode + ", sucessTags = " + sucessTags + ", failTags = "
                + failTags + ", requestId = " + requestId);
    }

    @Override
    /*
       * unbind在服务端成功的返回
       * 
       * 参数： 
       * context 上下文
       * errorCode 错误码。
       * requestId 分配给对云推送的请求的id
       * 
       * 返回值: 无
       */
    public void onUnbind(Context context, int errorCode, String requestId) {
        // The unbind result is only logged, and registration records are left untouched here.
        mLogger.debug("errorCode = " + errorCode + ", requestId = " + requestId);
    }
}
