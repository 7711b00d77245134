/*
 * Obtains an FCM registration token after checking Google Play services availability. When
 * services are available, register first creates a FirebaseApp from the assets
 * google-services.json if none exists, then reads the token. A recoverable problem shows a system
 * notification and throws; any other problem throws without one. FcmConfigJsonResource parses the
 * asset into a static map, choosing the client entry whose package name matches the app. When
 * initialization fails, getFcmToken returns a fixed error text instead of a token, and register
 * passes that text back as the registration ID.
 */
package com.htc.lib1.cs.push.fcm;

import android.content.Context;
import android.content.res.AssetManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.htc.lib1.cs.push.exception.GooglePlayServicesAvailabilityException;
import com.htc.lib1.cs.push.exception.RegistrationFailedException;
import com.htc.lib1.cs.push.google.GooglePlayServicesAvailabilityUtils;
import com.htc.lib1.cs.push.utils.HtcLogger;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")


public class FcmHelper {
    private static HtcLogger sLogger = new HtcLogger("FcmHelper");

    /**
     * Plain holder for the token string, which may be the error text produced by getFcmToken
     * rather than a real token.
     */
    public static class Response {
        public String mRegId;

        Response(String regId) {
            this.mRegId = regId;
        }
    }


    /**
     * Register with Firebase Cloud Messaging (FCM) service to get a registration token.
     *
     * @param context Caller's context
     * @return A response holding the FCM registration token.
     * @throws RegistrationFailedException If Google Play services is not available.
     */
    public static Response register(Context context) throws RegistrationFailedException {
        int gps_ret = GooglePlayServicesAvailabilityUtils.isGooglePlayServicesAvailable(context);
        // The raw status code is kept separately because the error paths below pass it to the
        // notification and the exception.
        GooglePlayServicesAvailabilityUtils.Availability err_level = GooglePlayServicesAvailabilityUtils.isAvaiable(gps_ret);

        if (err_level == GooglePlayServicesAvailabilityUtils.Availability.AVAILABLE) {
            // Initialization has to come first, because getFcmToken treats an empty FirebaseApp
            // list as failure.
            FirebaseinitializeApp(context);
            String regId = getFcmToken(context);
            sLogger.debugS("[PNSREG] FCM = " + regId);
            return new Response(regId);

        } else if (err_level == GooglePlayServicesAvailabilityUtils.Availability.RECOVERABLE) {
            sLogger.info("[PNSREG] FCM recoverable problem");
            // The user is notified with the same status code before the exception ends
            // registration.
            GoogleApiAvailability.getInstance().showErrorNotification(context, gps_ret);

            throw new GooglePlayServicesAvailabilityException(gps_ret, /* recoverable */ true);
        } else {
            sLogger.info("[PNSREG] FCM unrecoverable problem");
            throw new GooglePlayServicesAvailabilityException(gps_ret);
        }
    }

    /**
     * Overwritten on every getFcmToken call and read only inside it, so it reflects only the
     * latest check.
     */
    private static boolean isFirebaseInitialize = false;

    public static String getFcmToken(Context context) {

        List<FirebaseApp> firebaseApp_arr = FirebaseApp.getApps(context);
        // The app counts as initialized when at least one FirebaseApp exists for this context,
        // whatever its options.
        if (firebaseApp_arr.size() > 0) {
            isFirebaseInitialize = true;
        } else {
            isFirebaseInitialize = false;
        }


        String refreshedToken=null;
        if(isFirebaseInitialize == false) {
            // A readable error text is returned instead of null, so callers always get a non-null
            // string on this path.
            refreshedToken = "FirebaseApp initialization unsuccessful";
        }else {
            try {
                refreshedToken = FirebaseInstanceId.getInstance().getToken();
            } catch (IllegalStateException e) {
                sLogger.error(e.toString());
                refreshedToken = "FirebaseApp initialization unsuccessful";
            }
        }

        return refreshedToken;
    }


    public static void FirebaseinitializeApp(Context context) {

        List<FirebaseApp> firebaseApp_arr = FirebaseApp.getApps(context);
        // Initialization runs only when no FirebaseApp exists yet, so repeated calls after a
        // successful one do nothing.
        if (firebaseApp_arr.isEmpty()) {

            sLogger.info( "FcmHelper:initializeApp" );
            HashMap<String, String> hashMap = null;

            try {
                hashMap = FcmConfigJsonResource.resolve(context);
            } catch (FileNotFoundException e) {
                sLogger.error(e.toString());
            } catch (JSONException e) {
                sLogger.error(e.toString());
            }catch (Exception e){
                sLogger.error(e.toString());
            }

            if (hashMap!=null){
                // The keys read here are the ones createHashMap stores; "ProjectId" is also stored
                // but not used.
                FirebaseOptions.Builder build_fa = new FirebaseOptions.Builder();
                build_fa.setApiKey(hashMap.get("ApiKey"));
                build_fa.setApplicationId(hashMap.get("ApplicationId"));
                build_fa.setDatabaseUrl(hashMap.get("DatabaseUrl"));
                build_fa.setGcmSenderId(hashMap.get("GcmSenderId"));
                build_fa.setStorageBucket(hashMap.get("StorageBucket"));
                FirebaseOptions fa_option = build_fa.build();

                FirebaseApp.initializeApp(context,fa_option);
            }
        }
    }


    /**
     * Reads google-services.json from the assets and extracts the options needed to build a
     * FirebaseApp.
     */
    static class FcmConfigJsonResource {
        /**
         * Shared static map whose entries each successful parse overwrites; resolve returns this
         * same instance every time.
         */
        private static HashMap<String, String> hashMap = new HashMap<>();

        /**
         * FileNotFoundException and JSONException are rethrown with clearer messages.
         * IllegalStateException from createHashMap passes through untouched. Any other IOException
         * becomes an IllegalStateException. The asset stream is closed in every case.
         */
        public static HashMap<String, String> resolve(Context context) throws FileNotFoundException, JSONException {

            String fcm_config = "google-services.json";
            AssetManager assetManager = context.getResources().getAssets();

            Exception exception = null;
            String json;

            // Try-with-resources closes the asset stream on both normal and exceptional exit.
            try (InputStream is = assetManager.open(fcm_config)) {

                if (is == null) {
                    throw new IllegalStateException( "Invalid " + fcm_config + ". Have you add " + fcm_config + " '' in assets file?" );
                }

                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len;
                // Copies the stream in 1024-byte chunks until read returns -1, so files of any
                // size are read whole.
                while ((len = is.read(buffer)) != -1) {
                    outStream.write(buffer, 0, len);
                }
                outStream.flush();

                // ISO-8859-1 maps each byte to exactly one char.
                json = new String(outStream.toByteArray(), "ISO-8859-1");

                // Parsing runs inside the try so that its JSONException is captured below together
                // with read errors.
                createHashMap(context, json);

                outStream.close();

            } catch (IOException e) {
                // FileNotFoundException is a subclass of IOException, so a missing asset lands
                // here and is told apart afterwards.
                exception = e;
            } catch (JSONException e2) {
                exception = e2;
            }

            if (exception != null) {
                if (exception instanceof FileNotFoundException) {
                    throw new FileNotFoundException("No " + fcm_config + " was found in the assets folder.");
                }

                if (exception instanceof JSONException) {
                    throw new JSONException("google-services1.json error " + exception.getMessage());
                }

                // Any other IOException is wrapped, with the original as its cause.
                throw new IllegalStateException("Unable to read " + fcm_config, exception);
            }
            return hashMap;
        }


        /**
         * Fills the shared map from the parsed JSON. For example, with package "a.b" and clients
         * for "x.y" then "a.b", the second entry is used, along with its first api_key and the
         * shared project_info values.
         */
        private static void createHashMap(Context context, String json) throws JSONException {

            JSONObject jsonObject = new JSONObject(json);
            JSONObject project_info = jsonObject.getJSONObject("project_info");

            JSONArray client_obj = jsonObject.getJSONArray("client");
            JSONObject client = null;
            String package_name = context.getPackageName();

            // The first matching client wins. An entry that lacks client_info, android_client_info
            // or package_name throws JSONException, even if a later entry would match.
            for (int i = 0; i < client_obj.length(); i++) {
                JSONObject tmp_client = client_obj.getJSONObject(i);

                JSONObject client_info = tmp_client.getJSONObject("client_info");
                JSONObject android_client_info = client_info.getJSONObject("android_client_info");
                String android_package_name = android_client_info.getString("package_name");

                if (!package_name.equals(android_package_name)) {
                    continue;
                }
                client = tmp_client;
                break;
            }

            if (client == null) {
                // This IllegalStateException is not caught in resolve, so it propagates to
                // FirebaseinitializeApp, where it is logged.
                throw new IllegalStateException( "Invalid google-services.json. client object is null, Have you add google-services.json '' in assets file?" );
            }

            JSONArray api_key_obj = client.getJSONArray("api_key");
            // Only the first API key is used; an empty api_key array makes getJSONObject throw
            // JSONException.
            JSONObject api_key = api_key_obj.getJSONObject(0);


            hashMap.put("ProjectId", project_info.getString("project_id"));
            hashMap.put("ApiKey", api_key.getString("current_key"));
            hashMap.put("ApplicationId", client.getJSONObject("client_info").getString("mobilesdk_app_id"));
            hashMap.put("DatabaseUrl", project_info.getString("firebase_url"));
            // The sender ID is taken from the project number.
            hashMap.put("GcmSenderId", project_info.getString("project_number"));
            hashMap.put("StorageBucket", project_info.getString("storage_bucket"));
        }
    }
}
