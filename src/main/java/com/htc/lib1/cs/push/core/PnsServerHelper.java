/*
 * Registers this device with the push notification server, or updates an existing registration,
 * for whichever push provider gave the device a token: GCM, FCM or Baidu. A PushProviderInfo
 * carries one provider's response, and the public tryRegisterPns and tryUpdatePns dispatch it to a
 * provider-specific overload. Each overload builds a ClientResource from the device serial number,
 * the provider's base URI from PnsConfig and the service name. It then gathers device and app
 * details from DeviceProfileHelper, PnsRecords and VersionHelper and makes one REST call.
 * Transport and interruption failures are wrapped in RegistrationFailedException or
 * UpdateRegistrationFailedException, while auth-key and service-unavailable errors pass up
 * unchanged.
 */
package com.htc.lib1.cs.push.core;

import android.content.Context;

import com.htc.lib1.cs.push.baidu.BaiduPushHelper;
import com.htc.lib1.cs.push.dm2.PnsConfig;
import com.htc.lib1.cs.push.exception.ReRegistrationNeededException;
import com.htc.lib1.cs.push.exception.RegistrationFailedException;
import com.htc.lib1.cs.push.exception.UpdateRegistrationFailedException;
import com.htc.lib1.cs.push.fcm.FcmHelper;
import com.htc.lib1.cs.push.gcm.GcmHelper;
import com.htc.lib1.cs.push.htcserver.ClientResource;
import com.htc.lib1.cs.push.htcserver.PnsRestServiceException;
import com.htc.lib1.cs.push.htcserver.PnsServiceUnavailableException;
import com.htc.lib1.cs.push.htcserver.RegistrationCredentials;
import com.htc.lib1.cs.push.httputils.ConnectionException;
import com.htc.lib1.cs.push.httputils.ConnectivityException;
import com.htc.lib1.cs.push.httputils.HttpException;
import com.htc.lib1.cs.push.utils.DeviceProfileHelper;
import com.htc.lib1.cs.push.utils.HtcLogger;
import com.htc.lib1.cs.push.utils.VersionHelper;

import java.io.IOException;
import java.security.InvalidParameterException;

public class PnsServerHelper {
    private static HtcLogger sLogger = new HtcLogger("PnsServerHelper");

    /**
     * Wraps one provider's response tagged with a provider name; each constructor fills one
     * response field and leaves the other two null, which is what the dispatchers below test.
     */
    public static class PushProviderInfo {
        /**
         * Set to "baidu", "gcm" or "fcm" by whichever constructor was used, and fixed after that
         * because it is final.
         */
        final String mProviderName;
        BaiduPushHelper.Response mBdResponse = null;
        GcmHelper.Response mGcmResponse = null;
        FcmHelper.Response mFcmResponse = null;

        public PushProviderInfo(BaiduPushHelper.Response bdResponse) {
            mProviderName = "baidu";
            mBdResponse = bdResponse;
        }

        public PushProviderInfo(GcmHelper.Response gcmResponse) {
            mProviderName = "gcm";
            mGcmResponse = gcmResponse;
        }

        public PushProviderInfo(FcmHelper.Response fcmResponse) {
            mProviderName = "fcm";
            mFcmResponse = fcmResponse;
        }
    }

    /**
     * Checks which response field is non-null in the order GCM, then Baidu, then FCM, so a
     * PushProviderInfo built by any single constructor reaches exactly one overload. Returns the
     * credentials the server issued for the new registration.
     */
    public static RegistrationCredentials tryRegisterPns(Context ctx,
                                                         String deviceSN,
                                                         PnsConfig pnsConfig,
                                                         PushProviderInfo pushProviderAndResponse,
                                                         String serviceName)
            throws RegistrationFailedException, PnsRestServiceException.InvalidAuthKeyException, PnsServiceUnavailableException {
        RegistrationCredentials ret = null;
        if (null != pushProviderAndResponse.mGcmResponse) {
            ret = tryRegisterPns(ctx, deviceSN, pnsConfig, pushProviderAndResponse.mGcmResponse, serviceName);
        } else if (null != pushProviderAndResponse.mBdResponse) {
            ret = tryRegisterPns(ctx, deviceSN, pnsConfig, pushProviderAndResponse.mBdResponse, serviceName);
        } else if (null != pushProviderAndResponse.mFcmResponse) {
            ret = tryRegisterPns(ctx, deviceSN, pnsConfig, pushProviderAndResponse.mFcmResponse, serviceName);
        } else {
            // InvalidParameterException is unchecked, so it is absent from the throws clause; it
            // is reached only when all three response fields are null.
            throw new InvalidParameterException("No push provider response for PNS");
        }
        return ret;
    }

    /**
     * Registers an FCM token as a new client. It sends the uuid from PnsRecords, the model and
     * customer ids, the Sense and ROM versions, the app's version name, a sender id and the FCM
     * registration id, then wraps the server's reply in RegistrationCredentials.
     */
    private static RegistrationCredentials tryRegisterPns(Context ctx,
                                                          String deviceSN,
                                                          PnsConfig pnsConfig,
                                                          FcmHelper.Response fcmResponse,
                                                          String serviceName)
            throws RegistrationFailedException, PnsRestServiceException.InvalidAuthKeyException, PnsServiceUnavailableException {
        sLogger.verbose("Register FCM to PNS");
        RegistrationCredentials ret = null;
        try {
            // Uses the FCM base URI; the GCM and Baidu overloads differ only in the URI, the
            // ClientResource method and the provider fields they send.
            ClientResource rs = new ClientResource(ctx, deviceSN, pnsConfig.getBaseUriForFCM(), serviceName);
            DeviceProfileHelper profile = DeviceProfileHelper.get(ctx);
            PnsRecords pnsRecords = PnsRecords.get(ctx);
            ret = new RegistrationCredentials(rs.addFCMClient(
                    pnsRecords.getUuid(),
                    profile.getModelId(),
                    profile.getCustomerId(),
                    profile.getSenseVersion(),
                    profile.getRomVersion(),
                    VersionHelper.get(ctx).getVersionName(),
                    "YOUR_FCM_SENDER_ID",
                    fcmResponse.mRegId));
        } catch (PnsRestServiceException.InvalidAuthKeyException e) {
            // Auth-key and service-unavailable errors are rethrown as their own types, so the
            // caller can tell them apart from the generic RegistrationFailedException below.
            throw e;
        } catch (PnsServiceUnavailableException e) {
            throw e;
        } catch (IOException | HttpException | ConnectionException | ConnectivityException ce) {
            // Network, HTTP and I/O failures all become RegistrationFailedException with the
            // original as cause, which keeps the declared throws list to three types.
            throw new RegistrationFailedException(ce.getMessage(), ce);
        } catch (InterruptedException ie) {
            // An interrupted call is reported the same way as a network failure.
            throw new RegistrationFailedException(ie.getMessage(), ie);
        }
        return ret;
    }

    /**
     * Same flow as the FCM overload, but against the GCM base URI and with the GCM registration id
     * as the token.
     */
    private static RegistrationCredentials tryRegisterPns(Context ctx,
                                                          String deviceSN,
                                                          PnsConfig pnsConfig,
                                                          GcmHelper.Response gcmResponse,
                                                          String serviceName)
            throws RegistrationFailedException, PnsRestServiceException.InvalidAuthKeyException, PnsServiceUnavailableException {
        sLogger.verbose("Register GCM to PNS");
        RegistrationCredentials ret = null;
        try {
            ClientResource rs = new ClientResource(ctx, deviceSN, pnsConfig.getBaseUriForGCM(), serviceName);
            DeviceProfileHelper profile = DeviceProfileHelper.get(ctx);
            PnsRecords pnsRecords = PnsRecords.get(ctx);
            ret = new RegistrationCredentials(rs.addGCMClient(
                    pnsRecords.getUuid(),
                    profile.getModelId(),
                    profile.getCustomerId(),
                    profile.getSenseVersion(),
                    profile.getRomVersion(),
                    VersionHelper.get(ctx).getVersionName(),
                    "YOUR_GCM_SENDER_ID",
                    gcmResponse.mRegId));
        } catch (PnsRestServiceException.InvalidAuthKeyException e) {
            throw e;
        } catch (PnsServiceUnavailableException e) {
            throw e;
        } catch (IOException | HttpException | ConnectionException | ConnectivityException ce) {
            throw new RegistrationFailedException(ce.getMessage(), ce);
        } catch (InterruptedException ie) {
            throw new RegistrationFailedException(ie.getMessage(), ie);
        }
        return ret;
    }

    /**
     * Baidu registration sends two token parts instead of one, the channel id and the user id from
     * the Baidu response. It uses the API key from BaiduPushHelper in place of a fixed sender id.
     */
    private static RegistrationCredentials tryRegisterPns(Context ctx,
                                                          String deviceSN,
                                                          PnsConfig pnsConfig,
                                                          BaiduPushHelper.Response bdResponse,
                                                          String serviceName)
            throws RegistrationFailedException, PnsRestServiceException.InvalidAuthKeyException, PnsServiceUnavailableException {
        sLogger.verbose("Register Baidu to PNS");
        RegistrationCredentials ret = null;
        try {
            ClientResource rs = new ClientResource(ctx, deviceSN, pnsConfig.getBaseUriForBaidu(), serviceName);
            DeviceProfileHelper profile = DeviceProfileHelper.get(ctx);
            PnsRecords pnsRecords = PnsRecords.get(ctx);
            ret = new RegistrationCredentials(rs.addBaiduClient(
                    pnsRecords.getUuid(),
                    profile.getModelId(),
                    profile.getCustomerId(),
                    profile.getSenseVersion(),
                    profile.getRomVersion(),
                    VersionHelper.get(ctx).getVersionName(),
                    BaiduPushHelper.getApiKey(ctx),
                    bdResponse.mmChannelId,
                    bdResponse.mmUserId));
        } catch (PnsRestServiceException.InvalidAuthKeyException e) {
            throw e;
        } catch (PnsServiceUnavailableException e) {
            throw e;
        } catch (IOException | HttpException | ConnectionException | ConnectivityException ce) {
            throw new RegistrationFailedException(ce.getMessage(), ce);
        } catch (InterruptedException ie) {
            throw new RegistrationFailedException(ie.getMessage(), ie);
        }
        return ret;
    }

    /**
     * Dispatches in the same GCM, Baidu, FCM order as tryRegisterPns and throws
     * InvalidParameterException when no response is set. It returns nothing, so success means no
     * exception was thrown.
     */
    public static void tryUpdatePns(Context ctx,
                                    String deviceSN,
                                    PnsConfig pnsConfig,
                                    PushProviderInfo pushProviderAndResponse,
                                    String serviceName)
            throws UpdateRegistrationFailedException, PnsRestServiceException.InvalidAuthKeyException, ReRegistrationNeededException, PnsServiceUnavailableException {
        if (null != pushProviderAndResponse.mGcmResponse) {
            tryUpdatePns(ctx, deviceSN, pnsConfig, pushProviderAndResponse.mGcmResponse, serviceName);
        } else if (null != pushProviderAndResponse.mBdResponse) {
            tryUpdatePns(ctx, deviceSN, pnsConfig, pushProviderAndResponse.mBdResponse, serviceName);
        } else if (null != pushProviderAndResponse.mFcmResponse) {
            tryUpdatePns(ctx, deviceSN, pnsConfig, pushProviderAndResponse.mFcmResponse, serviceName);
        } else {
            throw new InvalidParameterException("No push provider response for PNS");
        }
    }

    /**
     * Updates an existing registration rather than creating one. It identifies the client by the
     * regId and regKey held in PnsRecords and sends only the values that can change: the Sense and
     * ROM versions, the app version name, the sender id and the current FCM token. The uuid, model
     * id and customer id are not sent.
     */
    public static void tryUpdatePns(Context ctx,
                                    String deviceSN,
                                    PnsConfig pnsConfig,
                                    FcmHelper.Response fcmResponse,
                                    String serviceName)
            throws UpdateRegistrationFailedException, PnsRestServiceException.InvalidAuthKeyException, ReRegistrationNeededException, PnsServiceUnavailableException {
        sLogger.verbose("Update FCM to PNS");
        try {
            PnsRecords pnsRecords = PnsRecords.get(ctx);
            ClientResource rs = new ClientResource(ctx, deviceSN, pnsConfig.getBaseUriForFCM(), serviceName);
            DeviceProfileHelper profile = DeviceProfileHelper.get(ctx);
            rs.updateFCMClient(
                    pnsRecords.getRegId(),
                    pnsRecords.getRegKey(),
                    profile.getSenseVersion(),
                    profile.getRomVersion(),
                    VersionHelper.get(ctx).getVersionName(),
                    "YOUR_FCM_SENDER_ID",
                    fcmResponse.mRegId);
        } catch (PnsRestServiceException.InvalidAuthKeyException e) {
            throw e;
        } catch (PnsServiceUnavailableException e) {
            throw e;
        } catch (PnsRestServiceException.TargetNotFoundException te) {
            // TargetNotFoundException means the server has no client for the stored regId, so the
            // caller is told to register from scratch instead of retrying the update.
            throw new ReRegistrationNeededException(te.getMessage(), te);
        } catch (IOException | HttpException | ConnectionException | ConnectivityException ce) {
            // Other transport failures become UpdateRegistrationFailedException with the original
            // as cause, distinct from the re-registration case above.
            throw new UpdateRegistrationFailedException(ce.getMessage(), ce);
        } catch (InterruptedException e2) {
            throw new UpdateRegistrationFailedException(e2.getMessage(), e2);
        }
    }

    /**
     * GCM counterpart of the FCM update, using the GCM base URI and GCM token with the same
     * exception mapping.
     */
    public static void tryUpdatePns(Context ctx,
                                    String deviceSN,
                                    PnsConfig pnsConfig,
                                    GcmHelper.Response gcmResponse,
                                    String serviceName)
            throws UpdateRegistrationFailedException, PnsRestServiceException.InvalidAuthKeyException, ReRegistrationNeededException, PnsServiceUnavailableException {
        sLogger.verbose("Update GCM to PNS");
        try {
            PnsRecords pnsRecords = PnsRecords.get(ctx);
            ClientResource rs = new ClientResource(ctx, deviceSN, pnsConfig.getBaseUriForGCM(), serviceName);
            DeviceProfileHelper profile = DeviceProfileHelper.get(ctx);
            rs.updateGCMClient(
                    pnsRecords.getRegId(),
                    pnsRecords.getRegKey(),
                    profile.getSenseVersion(),
                    profile.getRomVersion(),
                    VersionHelper.get(ctx).getVersionName(),
                    "YOUR_GCM_SENDER_ID",
                    gcmResponse.mRegId);
        } catch (PnsRestServiceException.InvalidAuthKeyException e) {
            throw e;
        } catch (PnsServiceUnavailableException e) {
            throw e;
        } catch (PnsRestServiceException.TargetNotFoundException te) {
            throw new ReRegistrationNeededException(te.getMessage(), te);
        } catch (IOException | HttpException | ConnectionException | ConnectivityException ce) {
            throw new UpdateRegistrationFailedException(ce.getMessage(), ce);
        } catch (InterruptedException e2) {
            throw new UpdateRegistrationFailedException(e2.getMessage(), e2);
        }
    }

    /**
     * Baidu counterpart of the update, sending the Baidu API key, channel id and user id in place
     * of a single token.
     */
    public static void tryUpdatePns(Context ctx,
                                    String deviceSN,
                                    PnsConfig pnsConfig,
                                    BaiduPushHelper.Response bdResponse,
                                    String serviceName)
            throws UpdateRegistrationFailedException, PnsRestServiceException.InvalidAuthKeyException, ReRegistrationNeededException, PnsServiceUnavailableException {
        sLogger.verbose("Update Baidu to PNS");
        try {
            PnsRecords pnsRecords = PnsRecords.get(ctx);
            ClientResource rs = new ClientResource(ctx, deviceSN, pnsConfig.getBaseUriForBaidu(), serviceName);
            DeviceProfileHelper profile = DeviceProfileHelper.get(ctx);
            rs.updateBaiduClient(
                    pnsRecords.getRegId(),
                    pnsRecords.getRegKey(),
                    profile.getSenseVersion(),
                    profile.getRomVersion(),
                    VersionHelper.get(ctx).getVersionName(),
                    BaiduPushHelper.getApiKey(ctx),
                    bdResponse.mmChannelId,
                    bdResponse.mmUserId);
        } catch (PnsRestServiceException.InvalidAuthKeyException e) {
            throw e;
        } catch (PnsServiceUnavailableException e) {
            throw e;
        } catch (PnsRestServiceException.TargetNotFoundException te) {
            throw new ReRegistrationNeededException(te.getMessage(), te);
        } catch (IOException | ConnectionException | HttpException ce) {
            throw new UpdateRegistrationFailedException(ce.getMessage(), ce);
        } catch (InterruptedException | ConnectivityException e2) {
            // ConnectivityException is grouped with InterruptedException here rather than with the
            // other transport errors, but both clauses produce the same
            // UpdateRegistrationFailedException.
            throw new UpdateRegistrationFailedException(e2.getMessage(), e2);
        }
    }
}
