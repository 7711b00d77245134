/*
 * Calls a real-name registration web service in two steps: registerSMS posts a phone number with a
 * fixed China dial-in code and the system locale, and verifyVerificationCode posts a verification
 * token together with the user's code. Both build their URL from one base URI, read from
 * application meta-data with a built-in default, and share one HttpClient carrying the auth key
 * and source service. Each call blocks for up to 30 seconds. Error replies go through a
 * per-endpoint reader that maps known status and code pairs to a typed exception with an
 * ErrorCode, and falls back to the generic account error reader for anything else.
 */
package com.htc.lib1.cs.account.restservice;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.cs.StringUtils;
import com.htc.lib1.cs.account.HtcAccountSGErrorStreamReader;
import com.htc.lib1.cs.account.restobj.RealNameRegister;
import com.htc.lib1.cs.httpclient.ConnectionException;
import com.htc.lib1.cs.httpclient.ConnectivityException;
import com.htc.lib1.cs.httpclient.HttpClient;
import com.htc.lib1.cs.httpclient.HttpConnection;
import com.htc.lib1.cs.httpclient.HttpException;
import com.htc.lib1.cs.httpclient.JSONObjectInputStreamReader;
import com.htc.lib1.cs.httpclient.JsonInputStreamReader;
import com.htc.lib1.cs.httpclient.JsonOutputStreamWriter;
import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RealNameRegisterResource {

    /**
     * Built once in the constructor with the generic account error reader and the identity request
     * properties; each request below swaps in its own error reader.
     */
    private HttpClient mHttpClient;
    /**
     * Ends with a slash after getBaseUri, so endpoint paths are appended directly with no
     * separator.
     */
    private String mServerUri;

    private HtcLogger mLogger = new CommLoggerFactory(this).create();

    /**
     * Constructor
     *
     * @param context
     *            An application context.
     * @param authKey
     *            The authorization key.
     * @param sourceService
     *            Identity of the service, a namespace is recommended.
     */
    public RealNameRegisterResource(Context context, String authKey, String sourceService) {
        // All three arguments are checked before any meta-data lookup or client setup, so a bad
        // argument leaves no half-built object.
        if (null == context) {
            throw new IllegalArgumentException("'context' is null.");
        }

        if (TextUtils.isEmpty(authKey)) {
            throw new IllegalArgumentException("'authKey' is null or empty.");
        }

        if (TextUtils.isEmpty(sourceService)) {
            throw new IllegalArgumentException("'sourceService' is null or empty.");
        }

        mServerUri = getBaseUri(context);
        mHttpClient = new HttpClient(context, new HtcAccountSGErrorStreamReader(),
                new IdentityRequestPropertiesBuilder(context, sourceService)
                        .setAuthKey(authKey).build());
    }

    /**
     * Resolves the base URI in three cases: no meta-data (or a failed package lookup) gives the
     * default, meta-data without the key also gives the default through getString's fallback, and
     * otherwise the configured value is used; the result is passed through ensureTrailingSlash so
     * endpoint paths can be appended.
     */
    private static String getBaseUri(Context context) {
        Bundle metaData = null;
        // A NameNotFoundException is swallowed here, which leaves metaData null and selects the
        // default URI below.
        try {
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
        }
        String uri = "https://www.service.example/RCN/SS/";
        return StringUtils.ensureTrailingSlash(metaData == null ? uri
                : metaData.getString("com.htc.lib1.cs.account.RealNameServiceBaseUri", uri));
    }

    /**
     * Posts a RegisterData JSON body to the registration endpoint and waits up to 30 seconds for
     * the parsed RegisterResponse; error replies are mapped by
     * RegisterPhoneNumberErrorStreamReader.
     */
    public RealNameRegister.RegisterResponse registerSMS(String phoneNumber) throws HttpException,
            IOException, ConnectionException, ConnectivityException, InterruptedException {
        mLogger.verbose();
        StringBuilder urlBuilder = new StringBuilder(mServerUri);
        urlBuilder.append("api/real-name-service/v1/registration");

        URL connectUrl = new URL(urlBuilder.toString());

        final RealNameRegister.RegisterData data = new RealNameRegister.RegisterData();
        // The dial-in code is always 86, whatever the number passed in; only the number itself
        // comes from the caller.
        data.countryDialInCode = "86";
        data.phoneNumber = phoneNumber;
        final Locale systemLocale = Locale.getDefault();
        // Built as language_country from the default locale, for example "zh" and "CN" give
        // "zh_CN"; a locale with no country gives a trailing underscore, such as "zh_".
        data.locale = systemLocale.getLanguage() + "_" + systemLocale.getCountry();

        // The empty braces create an anonymous subclass, so the generic response type stays
        // recorded in the class's superclass signature for the JSON reader.
        return mHttpClient.post(mHttpClient
                .getRequestBuilder(connectUrl,
                        new JsonInputStreamReader<RealNameRegister.RegisterResponse>() {
                        }).setErrorReader(new RegisterPhoneNumberErrorStreamReader())
                .setDataWriter(new JsonOutputStreamWriter(data))
                .build(), null, null).getResult(30, TimeUnit.SECONDS);
    }

    /**
     * Posts the token and code as VerifyData JSON to the verify endpoint and waits up to 30
     * seconds; error replies go through VerifyPhoneNumberErrorStreamReader, so a wrong or expired
     * token surfaces as a typed exception.
     */
    public RealNameRegister.VerifyResponse verifyVerificationCode(String verificationToken, String verificationCode) throws HttpException,
            IOException, ConnectionException, ConnectivityException, InterruptedException {
        mLogger.verbose();
        StringBuilder urlBuilder = new StringBuilder(mServerUri);
        urlBuilder.append("api/real-name-service/v1/verify");

        URL connectUrl = new URL(urlBuilder.toString());

        final RealNameRegister.VerifyData data = new RealNameRegister.VerifyData();
        data.token = verificationToken;
        data.code = verificationCode;

        return mHttpClient.post(mHttpClient
                .getRequestBuilder(connectUrl,
                        new JsonInputStreamReader<RealNameRegister.VerifyResponse>() {
                                }).setErrorReader(new VerifyPhoneNumberErrorStreamReader())
                .setDataWriter(new JsonOutputStreamWriter(data))
                .build(), null, null).getResult(30, TimeUnit.SECONDS);
    }

    /**
     * Register the phone number related exceptions.
     *
     * @see RegisterPhoneNumberHttpException
     */
    public static class RegisterPhoneNumberErrorStreamReader implements HttpConnection.HttpErrorStreamReader {

        /**
         * Reads the error body as a JSON object with integer "code" and string "msg". A typed
         * exception is returned only when both fields parse and parseError recognises the status
         * and code pair. A missing field, an unparsable body or an unknown pair all drop through
         * to the generic reader.
         */
        @Override
        public HttpException readFrom(int statusCode, Map<String, List<String>> headers,
                BufferedInputStream estream) {
            HttpException rtn = null;
            final JSONObjectInputStreamReader jReader = new JSONObjectInputStreamReader();

            try {
                JSONObject obj = jReader.readFrom(statusCode, headers, estream);
                int errCode = obj.getInt("code");
                String errMsg = obj.getString("msg");

                rtn = RegisterPhoneNumberHttpException.parseError(statusCode, errMsg, errCode);
                if (null != rtn) {
                    return rtn;
                }
            } catch (JSONException e) {

            } catch (IOException e) {

            }

            // Fall back to the generic error reader.
            HtcAccountSGErrorStreamReader defaultReader = new HtcAccountSGErrorStreamReader();
            rtn = defaultReader.readFrom(statusCode, headers, estream);
            return rtn;
        }
    }

    /**
     * Verify the verification code related exceptions.
     *
     * @see VerifyPhoneNumberHttpException
     */
    public static class VerifyPhoneNumberErrorStreamReader implements HttpConnection.HttpErrorStreamReader {

        /**
         * Same flow as the registration reader, but it classifies the pair with
         * VerifyPhoneNumberHttpException.parseError.
         */
        @Override
        public HttpException readFrom(int statusCode, Map<String, List<String>> headers,
                BufferedInputStream estream) {
            HttpException rtn = null;
            final JSONObjectInputStreamReader jReader = new JSONObjectInputStreamReader();

            try {
                JSONObject obj = jReader.readFrom(statusCode, headers, estream);
                int errCode = obj.getInt("code");
                String errMsg = obj.getString("msg");

                rtn = VerifyPhoneNumberHttpException.parseError(statusCode, errMsg, errCode);
                if (null != rtn) {
                    return rtn;
                }
            } catch (JSONException e) {

            } catch (IOException e) {

            }

            // Fall back to the generic error reader.
            HtcAccountSGErrorStreamReader defaultReader = new HtcAccountSGErrorStreamReader();
            rtn = defaultReader.readFrom(statusCode, headers, estream);
            return rtn;
        }
    }

    /**
     * An Exception occurred when register the phone number.
     * <p>
     * Register could be failed in a classified or collected reasons.
     * The {@link #getError()} indicates the exact reason.
     * </p>
     */
    public static class RegisterPhoneNumberHttpException extends HttpException {
        /**
         * Set only through the private constructor, which only parseError calls with a constant,
         * so instances built here always carry a non-null code.
         */
        private ErrorCode mErrorCode;

        /**
         * Recognises exactly one pair: status 451 with code 1000 gives
         * PhoneNumberIsNotChinaFormat. Status 451 with code 1001 breaks out of the switch and
         * returns null, and status 400 with code 1000 hits the default and returns null; null
         * makes the reader use its generic fallback.
         */
        static RegisterPhoneNumberHttpException parseError(int statusCode, String detailsMessage,
                int errorCode) {
            switch (statusCode) {
            case 451:
                if(1000 == errorCode){
                    return new RegisterPhoneNumberHttpException(statusCode, detailsMessage, ErrorCode.PhoneNumberIsNotChinaFormat);
                }
                break;
            default:
                return null;
            }
            return null;
        }

        private RegisterPhoneNumberHttpException(int statusCode, String detailsMessage, ErrorCode code) {
            super(statusCode, detailsMessage);
            mErrorCode = code;
        }

        public ErrorCode getError(){
            return mErrorCode;
        }

        /**
         * Each constant stores in mValue the server error code that parseError matches for it.
         */
        public enum ErrorCode {
            /**
             * Phone number is not China format.
             */
            PhoneNumberIsNotChinaFormat(1000);

            int mValue;

            private ErrorCode(int code) {
                mValue = code;
            }
        }
    }

    /**
     * An Exception occurred in the Verify phone number with verification code.
     * <p>
     * Verify also could be failed in a classified or collected reasons. The
     * {@link #getError()} indicates the exact reason.
     * </p>
     */
    public static class VerifyPhoneNumberHttpException extends HttpException {
        /**
         * Non-null for every instance, because the private constructor is reached only from
         * parseError with a constant.
         */
        private ErrorCode mErrorCode;

        /**
         * Maps four status and code pairs: 400 with 4006, 401 with 9985 or 9986, and 424 with
         * 2001. Any other combination returns null, for example 401 with 4006 breaks out of its
         * case, and 500 hits the default; the reader then falls back to the generic error reader.
         */
        static VerifyPhoneNumberHttpException parseError(int statusCode, String detailsMessage,
                int errorCode) {
            switch (statusCode) {
            case 400:
                if (4006 == errorCode) {
                    return new VerifyPhoneNumberHttpException(statusCode, detailsMessage,
                            ErrorCode.MissMatchedVerificationCode);
                }
                break;
            case 401:
                if (9985 == errorCode) {
                    return new VerifyPhoneNumberHttpException(statusCode, detailsMessage,
                            ErrorCode.DecodeTokenFailed);
                } else if (9986 == errorCode) {
                    return new VerifyPhoneNumberHttpException(statusCode, detailsMessage,
                            ErrorCode.TokenWasExpired);
                }
                break;
            case 424:
                if(2001 == errorCode){
                    return new VerifyPhoneNumberHttpException(statusCode, detailsMessage, ErrorCode.DependentServiceError);
                }
                break;
            default:
                return null;
            }
            return null;
        }

        private VerifyPhoneNumberHttpException(int statusCode, String detailsMessage, ErrorCode code) {
            super(statusCode, detailsMessage);
            mErrorCode = code;
        }

        public ErrorCode getError(){
            return mErrorCode;
        }

        /**
         * The numbers in parentheses match the server codes that parseError checks, and each is
         * stored in mValue.
         */
        public enum ErrorCode {
            /**
             * Verification code is wrong.
             */
            MissMatchedVerificationCode(4006),

            /**
             * Token was invalid.
             */
            DecodeTokenFailed(9985),
            /**
             * Token was expired.
             */
            TokenWasExpired(9986),
            /**
             * Dependent service is not accessible.
             */
            DependentServiceError(2001);

            int mValue;
            private ErrorCode(int code) {
                mValue = code;
            }
        }
    }
}
