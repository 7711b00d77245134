package com.htc.lib1.cs.push.core;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.htc.lib1.cs.push.baidu.BaiduPushHelper;
import com.htc.lib1.cs.push.dm2.PnsConfig;
import com.htc.lib1.cs.push.exception.GooglePlayServicesAvailabilityException;
import com.htc.lib1.cs.push.exception.ReRegistrationNeededException;
import com.htc.lib1.cs.push.exception.RegistrationFailedException;
import com.htc.lib1.cs.push.exception.UpdateRegistrationFailedException;
import com.htc.lib1.cs.push.fcm.FcmHelper;
import com.htc.lib1.cs.push.htcserver.PnsRestServiceException;
import com.htc.lib1.cs.push.htcserver.PnsServiceUnavailableException;
import com.htc.lib1.cs.push.htcserver.RegistrationCredentials;
import com.htc.lib1.cs.push.utils.HtcLogger;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The work behind the jobs of {@link PnsJobService} and {@link PnsAlarmService}, run on one
 * worker thread: each job does its own step ({@link #prepare}) and then, as a rule, a PNS sync
 * ({@link #syncPns}) that keeps this device registered with the PNS server. The two services only
 * differ in how they schedule what comes after.
 */
class PnsJobWorker {
    static final String JOB_BOOT = "boot";
    static final String JOB_APP_INIT = "app_init";
    static final String JOB_INVALIDATE_REGISTRATION = "invalidate_registration";
    static final String JOB_UPDATE_REGISTRATION = "update_registration";
    static final String JOB_PNS_SYNC = "pns_sync";
    static final String JOB_CHECK_SETUP_WIZARD = "check_setup_wizard";
    static final String JOB_NOTIFY_APP_FOREGROUND = "notify_app_foreground";

    static final String EXTRA_JOB = "pns.job";
    static final String EXTRA_REASON = "pns.reason";
    static final String EXTRA_RETRY_COUNT = "pns.retry_count";
    static final String EXTRA_TYPE = "pns.type";

    enum Result {
        /** Nothing more to do. */
        DONE,
        /** A PNS sync is to run next. */
        SYNC,
        /** The device's setup is not complete yet: check again later. */
        CHECK_SETUP_LATER,
        /** The PNS sync failed: try again later. */
        RETRY
    }

    private static final String FCM_INIT_FAILED = "FirebaseApp initialization unsuccessful";
    private static final long RETRY_BASE_DELAY = 30 * 1000L;
    private static final long RETRY_MAX_DELAY = 60 * 60 * 1000L;

    private static final HtcLogger sLogger = new HtcLogger("PnsJobWorker");
    private static final Executor sExecutor = Executors.newSingleThreadExecutor();
    private static final Object sSyncLock = new Object();

    static void execute(Runnable work) {
        sExecutor.execute(work);
    }

    /**
     * The delay before the given try: none for the first, then 30 s doubling up to an hour.
     */
    static long getRetryDelay(int retryCount) {
        if (retryCount <= 0) {
            return 0;
        }
        return Math.min(RETRY_BASE_DELAY << Math.min(retryCount - 1, 16), RETRY_MAX_DELAY);
    }

    /**
     * Does the job's own step. Invalidate clears the registration, update marks it for an update;
     * boot and app init wait for the device's setup, check setup wizard checks it again.
     */
    static Result prepare(Context ctx, String job, String reason) {
        if (!RequirementsHelper.checkRequirements(ctx)) {
            sLogger.info("No data usage agreement. Abort " + job + ".");
            return Result.DONE;
        }
        sLogger.debug(job + ": " + reason);
        PnsRecords records = PnsRecords.get(ctx);
        if (JOB_INVALIDATE_REGISTRATION.equals(job)) {
            records.addRegistrationEvent("invalidate", reason);
            records.clearRegistration();
        } else if (JOB_UPDATE_REGISTRATION.equals(job)) {
            if (records.isRegistered()) {
                records.addRegistrationEvent("needUpdate", reason);
                records.setNeedUpdate(true);
            }
        } else if (JOB_BOOT.equals(job) || JOB_APP_INIT.equals(job) || JOB_CHECK_SETUP_WIZARD.equals(job)) {
            if (!isSetupComplete(ctx)) {
                sLogger.info("Device setup is not complete yet");
                return Result.CHECK_SETUP_LATER;
            }
        }
        return Result.SYNC;
    }

    /**
     * Registers with the PNS server when not registered, or updates the registration when it is
     * marked for an update, with a token of the push provider there is on this device.
     *
     * @return {@link Result#RETRY} when it failed and is to be tried again later.
     */
    static Result syncPns(Context ctx, String reason) {
        synchronized (sSyncLock) {
            if (!RequirementsHelper.checkRequirements(ctx)) {
                sLogger.info("No data usage agreement. Abort PNS sync.");
                return Result.DONE;
            }
            PnsRecords records = PnsRecords.get(ctx);
            if (records.isRegistered() && !records.isNeedUpdate()) {
                sLogger.debug("Registered, nothing to sync (" + reason + ")");
                return Result.DONE;
            }

            try {
                PnsServerHelper.PushProviderInfo provider = getPushProvider(ctx);
                PnsConfig config = PnsConfig.get(ctx);
                String deviceSN = getDeviceSN();
                String serviceName = ctx.getPackageName();

                if (records.isRegistered()) {
                    if (provider.mProviderName.equals(records.getPushProviderName())) {
                        try {
                            PnsServerHelper.tryUpdatePns(ctx, deviceSN, config, provider, serviceName);
                            records.setNeedUpdate(false);
                            records.addRegistrationEvent("update", provider.mProviderName + ", " + reason);
                            return Result.DONE;
                        } catch (ReRegistrationNeededException | PnsRestServiceException.InvalidAuthKeyException e) {
                            records.addRegistrationEvent("reregister", e.toString());
                        }
                    } else {
                        records.addRegistrationEvent("reregister", "provider changed from "
                                + records.getPushProviderName() + " to " + provider.mProviderName);
                    }
                    records.clearRegistration();
                }

                RegistrationCredentials credentials =
                        PnsServerHelper.tryRegisterPns(ctx, deviceSN, config, provider, serviceName);
                records.setRegistration(provider.mProviderName, credentials);
                records.addRegistrationEvent("register", provider.mProviderName + ", " + reason);
                return Result.DONE;
            } catch (RegistrationFailedException | UpdateRegistrationFailedException
                    | PnsServiceUnavailableException | PnsRestServiceException.InvalidAuthKeyException
                    | IllegalArgumentException e) {
                // IllegalArgumentException: a server answer without id or key.
                sLogger.warning("PNS sync failed, to be tried again later", e);
                records.addRegistrationEvent("failed", e.toString());
                return Result.RETRY;
            }
        }
    }

    /**
     * FCM where Google Play services is available, else Baidu where the app declares its API key.
     */
    private static PnsServerHelper.PushProviderInfo getPushProvider(Context ctx) throws RegistrationFailedException {
        try {
            FcmHelper.Response fcm = FcmHelper.register(ctx);
            if (TextUtils.isEmpty(fcm.mRegId) || FCM_INIT_FAILED.equals(fcm.mRegId)) {
                throw new RegistrationFailedException("No FCM token: " + fcm.mRegId);
            }
            return new PnsServerHelper.PushProviderInfo(fcm);
        } catch (GooglePlayServicesAvailabilityException e) {
            try {
                BaiduPushHelper.getApiKey(ctx);
            } catch (IllegalStateException noBaidu) {
                throw e;
            }
            sLogger.info("Use Baidu: " + e.getMessage());
        }

        BaiduPushHelper.setEnabled(ctx, true);
        BaiduPushHelper.Response bd = BaiduPushHelper.register(ctx);
        if (bd.mmErrorCode != 0) {
            throw new RegistrationFailedException(bd.mmErrorMsg);
        }
        return new PnsServerHelper.PushProviderInfo(bd);
    }

    /**
     * Whether the device is provisioned and its user has completed the setup wizard.
     */
    static boolean isSetupComplete(Context ctx) {
        return Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.DEVICE_PROVISIONED, 0) != 0
                && Settings.Secure.getInt(ctx.getContentResolver(), "user_setup_complete", 0) != 0;
    }

    @SuppressWarnings("deprecation")
    private static String getDeviceSN() {
        return Build.SERIAL;
    }
}
