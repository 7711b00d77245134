/*
 * Registers this device's push token with the PNS server and keeps that registration up to date.
 * The public add and update methods each build a payload, fill in the FCM / GCM token or the Baidu
 * ids, and pass it to addClient or updateClient, which choose the path. An add payload gets a
 * fresh key and device details; an update payload carries the caller's reg key. Both paths end in
 * request, which checks the payload and the network on the calling thread, then runs exchange on a
 * worker thread while the caller blocks. exchange turns error statuses into typed exceptions.
 */
package com.htc.lib1.cs.push.htcserver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.htc.lib1.cs.push.httputils.ConnectionException;
import com.htc.lib1.cs.push.httputils.ConnectivityException;
import com.htc.lib1.cs.push.httputils.HttpConnectionCallback;
import com.htc.lib1.cs.push.httputils.HttpConnectionFuture;
import com.htc.lib1.cs.push.httputils.HttpException;
import com.htc.lib1.cs.push.httputils.HttpMethod;
import com.htc.lib1.cs.push.utils.HtcLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * The PNS server's clients resource: adds a client (a registration) for a push provider, and
 * updates one it issued. Payloads go as JSON; each call runs on its own thread through an
 * {@link HttpConnectionFuture} that the calling thread waits on.
 * <p>
 * Add: POST {base}pns/v1/clients/{fcm|gcm|baidu}, answered with {@link RegisterResponse}.<br>
 * Update: PUT {base}pns/v1/clients/{fcm|gcm|baidu}/{regId}, with the reg key in the body.
 */
public class ClientResource {
    /**
     * The three provider names form the path segment after "clients", before any regId, e.g.
     * "pns/v1/clients/baidu".
     */
    private static final String PROVIDER_FCM = "fcm";
    private static final String PROVIDER_GCM = "gcm";
    private static final String PROVIDER_BAIDU = "baidu";
    private static final String HEADER_SERVICE_NAME = "X-Service-Name";
    /**
     * Used for both the connect and the read timeout, so an exchange can wait up to 30 seconds to
     * connect and up to another 30 seconds on a read.
     */
    private static final int TIMEOUT_MS = 30000;
    /**
     * The JSON body is encoded and the answers are decoded as UTF-8, the charset named in the
     * Content-Type header.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private HtcLogger mLogger = new HtcLogger("ClientResource");
    private Context mContext;
    private String mDeviceSN;
    private String mBaseUri;
    private String mServiceName;
    /**
     * One Gson instance writes every payload and reads every RegisterResponse.
     */
    private Gson mGson = new Gson();

    /**
     * @param context     Context to read the connectivity and the Android id with.
     * @param deviceSN    The device serial number sent with an added client; may be null.
     * @param baseUri     The PNS server base URI, ending in '/'.
     * @param serviceName Name of the calling service, sent in a header with every request.
     */
    public ClientResource(Context context, String deviceSN, String baseUri, String serviceName) {
        // The application context is kept when there is one, since this object holds the context
        // for every later request.
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mDeviceSN = deviceSN;
        mBaseUri = baseUri;
        mServiceName = serviceName;
    }

    /**
     * The returned response holds the regId and regKey that later update calls need.
     */
    public RegisterResponse addFCMClient(UUID clientUuid, String modelId, String customerId,
                                         String senseVersion, String romVersion, String appVersion,
                                         String senderId, String token)
            throws IOException, HttpException, ConnectionException, ConnectivityException, InterruptedException {
        return addClient(PROVIDER_FCM,
                withToken(newRegisterPayload(clientUuid, modelId, customerId, senseVersion, romVersion, appVersion),
                        senderId, token));
    }

    public RegisterResponse addGCMClient(UUID clientUuid, String modelId, String customerId,
                                         String senseVersion, String romVersion, String appVersion,
                                         String senderId, String token)
            throws IOException, HttpException, ConnectionException, ConnectivityException, InterruptedException {
        return addClient(PROVIDER_GCM,
                withToken(newRegisterPayload(clientUuid, modelId, customerId, senseVersion, romVersion, appVersion),
                        senderId, token));
    }

    public RegisterResponse addBaiduClient(UUID clientUuid, String modelId, String customerId,
                                           String senseVersion, String romVersion, String appVersion,
                                           String apiKey, String channelId, String userId)
            throws IOException, HttpException, ConnectionException, ConnectivityException, InterruptedException {
        return addClient(PROVIDER_BAIDU,
                withBaidu(newRegisterPayload(clientUuid, modelId, customerId, senseVersion, romVersion, appVersion),
                        apiKey, channelId, userId));
    }

    /**
     * regKey must be the key of registration regId; it goes in the body, and regId goes in the
     * path.
     */
    public void updateFCMClient(String regId, String regKey, String senseVersion, String romVersion,
                                String appVersion, String senderId, String token)
            throws IOException, HttpException, ConnectionException, ConnectivityException, InterruptedException {
        updateClient(PROVIDER_FCM, regId,
                withToken(newUpdatePayload(regKey, senseVersion, romVersion, appVersion), senderId, token));
    }

    public void updateGCMClient(String regId, String regKey, String senseVersion, String romVersion,
                                String appVersion, String senderId, String token)
            throws IOException, HttpException, ConnectionException, ConnectivityException, InterruptedException {
        updateClient(PROVIDER_GCM, regId,
                withToken(newUpdatePayload(regKey, senseVersion, romVersion, appVersion), senderId, token));
    }

    public void updateBaiduClient(String regId, String regKey, String senseVersion, String romVersion,
                                  String appVersion, String apiKey, String channelId, String userId)
            throws IOException, HttpException, ConnectionException, ConnectivityException, InterruptedException {
        updateClient(PROVIDER_BAIDU, regId,
                withBaidu(newUpdatePayload(regKey, senseVersion, romVersion, appVersion),
                        apiKey, channelId, userId));
    }

    /**
     * Add and update both use this: a RegisterPayload can go through it because it is a subtype of
     * UpdateRegisterPayload. The same object is returned so the call can wrap the payload builder.
     */
    private static <P extends UpdateRegisterPayload> P withToken(P payload, String senderId, String token) {
        payload.senderId = senderId;
        payload.token = token;
        return payload;
    }

    /**
     * Baidu messages are encrypted with the registration key, so a Baidu client asks for encryption.
     */
    private static <P extends UpdateRegisterPayload> P withBaidu(P payload, String apiKey, String channelId,
                                                                 String userId) {
        payload.baiduApiKey = apiKey;
        payload.baiduChannelId = channelId;
        payload.baiduUserId = userId;
        payload.need_encryption = true;
        return payload;
    }

    /**
     * The client makes the key of a new registration; the server keeps it and answers it back.
     */
    private RegisterPayload newRegisterPayload(UUID clientUuid, String modelId, String customerId,
                                               String senseVersion, String romVersion, String appVersion) {
        RegisterPayload payload = new RegisterPayload();
        // A random UUID string has 36 characters including four hyphens; dropping the hyphens
        // leaves a 32-character hex key.
        payload.regKey = UUID.randomUUID().toString().replace("-", "");
        payload.deviceSerialNum = mDeviceSN;
        payload.manufacturer = Build.MANUFACTURER;
        payload.modelId = modelId;
        payload.customerId = customerId;
        payload.clientUuid = clientUuid;
        // The Android id is read through the stored context each time an add payload is built.
        payload.androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        payload.senseVersion = senseVersion;
        payload.romVersion = romVersion;
        payload.appVersion = appVersion;
        return payload;
    }

    private UpdateRegisterPayload newUpdatePayload(String regKey, String senseVersion, String romVersion,
                                                   String appVersion) {
        UpdateRegisterPayload payload = new UpdateRegisterPayload();
        payload.regKey = regKey;
        payload.senseVersion = senseVersion;
        payload.romVersion = romVersion;
        payload.appVersion = appVersion;
        return payload;
    }

    /**
     * Only add reads the answer body, which must parse into a RegisterResponse.
     */
    private RegisterResponse addClient(String provider, RegisterPayload payload)
            throws IOException, HttpException, ConnectionException, ConnectivityException, InterruptedException {
        String body = request(HttpMethod.POST, "pns/v1/clients/" + provider, payload);
        try {
            // Gson yields null for an empty body, such as a 2xx answer with no content. That case
            // and malformed JSON both become IOException, so callers see one exception type for an
            // unusable answer.
            RegisterResponse response = mGson.fromJson(body, RegisterResponse.class);
            if (response == null) {
                throw new IOException("Empty response to the added " + provider + " client");
            }
            return response;
        } catch (JsonParseException e) {
            throw new IOException("Malformed response to the added " + provider + " client", e);
        }
    }

    private void updateClient(String provider, String regId, UpdateRegisterPayload payload)
            throws IOException, HttpException, ConnectionException, ConnectivityException, InterruptedException {
        // The answer body is ignored; the update succeeded if request returned without throwing.
        // For example, provider "gcm" and regId "abc" give the path "pns/v1/clients/gcm/abc".
        request(HttpMethod.PUT, "pns/v1/clients/" + provider + "/" + regId, payload);
    }

    /**
     * Sends the payload as JSON and waits for the answer.
     *
     * @return The body of a successful answer.
     * @throws IOException           If the payload is invalid (nothing is sent), or the exchange fails
     *                               after connecting.
     * @throws HttpException         On an error status: {@link PnsRestServiceException.InvalidAuthKeyException}
     *                               for 401 / 403, {@link PnsRestServiceException.TargetNotFoundException} for
     *                               404, {@link PnsServiceUnavailableException} for 503.
     * @throws ConnectionException   If no connection could be made.
     * @throws ConnectivityException If the device has no network.
     */
    private String request(final HttpMethod method, String path, BaseRegistrationPayload payload)
            throws IOException, HttpException, ConnectionException, ConnectivityException, InterruptedException {
        // Validity is checked first, so an invalid payload fails even without a network and no
        // connection is opened.
        if (!payload.isValid()) {
            throw new IOException("Invalid payload for " + path + ", not sent");
        }
        // A missing connectivity service and a missing or unconnected active network both lead to
        // ConnectivityException before any URL is built.
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            throw new ConnectivityException("No network connection");
        }
        // The path is simply appended, so mBaseUri must end in '/'. A malformed result throws
        // MalformedURLException, which is an IOException, on the calling thread.
        final URL url = new URL(mBaseUri + path);
        // The payload is serialized here on the calling thread, so the worker only sends bytes.
        final byte[] body = mGson.toJson(payload).getBytes(UTF8);
        mLogger.verbose(method + " " + url);
        // The callback hands IOException, HttpException with its subclasses, and
        // ConnectionException to the future, and get rethrows them on this thread.
        // HttpConnectionFuture.run also catches a RuntimeException for get to rethrow. The wait
        // has no limit of its own; only the connection timeouts bound it.
        return HttpConnectionFuture.run(new HttpConnectionCallback<String>() {
            @Override
            public void run(HttpConnectionFuture<String> future) {
                try {
                    future.setResult(exchange(method, url, body));
                } catch (IOException | HttpException | ConnectionException e) {
                    future.setException(e);
                }
            }
        }).get();
    }

    private String exchange(HttpMethod method, URL url, byte[] body)
            throws IOException, HttpException, ConnectionException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod(method.name());
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            // Every request writes a body, so output is enabled for both POST and PUT.
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Accept", "application/json");
            if (mServiceName != null) {
                conn.setRequestProperty(HEADER_SERVICE_NAME, mServiceName);
            }
            // Only a failure of connect itself becomes ConnectionException; later failures while
            // writing or reading stay IOException.
            try {
                conn.connect();
            } catch (IOException e) {
                throw new ConnectionException("Unable to connect to " + url, e);
            }
            // The stream is closed in finally, so it is released even if the write fails.
            OutputStream out = conn.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            // getResponseCode waits until the server answers or the read timeout passes.
            int code = conn.getResponseCode();
            // Success is any 2xx status, from 200 up to and including 299.
            if (code >= 200 && code < 300) {
                return readAll(conn.getInputStream());
            }
            // The error body goes into the message; readAll gives "" when there is none, e.g. "404
            // Not Found: ".
            String message = code + " " + conn.getResponseMessage() + ": " + readAll(conn.getErrorStream());
            mLogger.warning(method + " " + url + " answered " + message);
            // 401 and 403 both map to InvalidAuthKeyException, 404 to TargetNotFoundException and
            // 503 to PnsServiceUnavailableException. Any other status, e.g. 400 or 500, gives a
            // plain HttpException. Every one of these is an HttpException, so a caller catching
            // HttpException sees them all.
            switch (code) {
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new PnsRestServiceException.InvalidAuthKeyException(code, message);
                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new PnsRestServiceException.TargetNotFoundException(code, message);
                case HttpURLConnection.HTTP_UNAVAILABLE:
                    throw new PnsServiceUnavailableException(code, message);
                default:
                    throw new HttpException(code, message);
            }
        } finally {
            // The connection is released on the success return and on every throw above.
            conn.disconnect();
        }
    }

    /**
     * Reads the stream to its end in 4096-byte chunks, decodes it as UTF-8 and closes it; a null
     * stream gives "".
     */
    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            return new String(buf.toByteArray(), UTF8);
        } finally {
            in.close();
        }
    }
}
