/*
 * Tests RealNameRegisterResource directly against a RealNameStubServer that accepts the key "key".
 * Registering a number returns a token, and the code the server records as sent verifies it. Each
 * failure is checked to map to its error code on RegisterPhoneNumberHttpException or
 * VerifyPhoneNumberHttpException, and an unknown key must raise HtcAccountSGAuthKeyException. As
 * in the activity tests, the server's base URI is given through application metadata.
 */
package com.htc.lib1.cs.account.restservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.htc.lib1.cs.account.HtcAccountSGAuthKeyException;
import com.htc.lib1.cs.account.restobj.RealNameRegister;
import com.htc.lib1.cs.account.restservice.RealNameRegisterResource.RegisterPhoneNumberHttpException;
import com.htc.lib1.cs.account.restservice.RealNameRegisterResource.VerifyPhoneNumberHttpException;
import com.htc.lib1.cs.stubs.RealNameStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RealNameRegisterResourceTest {
    private static final String MOBILE = "13123456789";
    private RealNameStubServer mServer;
    private Context mContext;
    private RealNameRegisterResource mResource;

    @Before
    public void setUp() throws Exception {
        mServer = RealNameStubServer.start(0, "key");
        mContext = RuntimeEnvironment.getApplication();
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName())
                .applicationInfo.metaData.putString(
                        "com.htc.lib1.cs.account.RealNameServiceBaseUri", mServer.getBaseUri());
        // The key matches the one the stub was started with, so requests are accepted.
        mResource = new RealNameRegisterResource(mContext, "key", "test.source");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void chinaMobileNumberGetsTokenAndSentCodeVerifies() throws Exception {
        RealNameRegister.RegisterResponse response = mResource.registerSMS(MOBILE);
        assertTrue(response.isValid());
        assertNotNull(mResource.verifyVerificationCode(response.token,
                mServer.getSentCode(MOBILE)).accountId);
    }

    @Test
    public void numberThatIsNotChinaMobileIsNotChinaFormat() throws Exception {
        try {
            // The stub rejects this number, so the call must throw instead of returning a token.
            mResource.registerSMS("1012345678");
            fail();
        } catch (RegisterPhoneNumberHttpException e) {
            assertEquals(RegisterPhoneNumberHttpException.ErrorCode.PhoneNumberIsNotChinaFormat,
                    e.getError());
        }
    }

    @Test
    public void verifyErrorsAreMapped() throws Exception {
        String token = mResource.registerSMS(MOBILE).token;
        String code = mServer.getSentCode(MOBILE);
        // Picks a code that is sure to differ from the one that was sent.
        assertVerifyError(VerifyPhoneNumberHttpException.ErrorCode.MissMatchedVerificationCode,
                token, code.equals("000000") ? "111111" : "000000");
        // A token the server cannot read maps to DecodeTokenFailed, even with the right code.
        assertVerifyError(VerifyPhoneNumberHttpException.ErrorCode.DecodeTokenFailed,
                "unreadable", code);
        // A zero lifetime makes each code sent after this point already expired by the time it is
        // verified.
        mServer.setCodeLifetimeSeconds(0);
        token = mResource.registerSMS(MOBILE).token;
        assertVerifyError(VerifyPhoneNumberHttpException.ErrorCode.TokenWasExpired,
                token, mServer.getSentCode(MOBILE));
    }

    @Test(expected = HtcAccountSGAuthKeyException.class)
    public void unknownAuthKeyIsAuthKeyException() throws Exception {
        // The stub was started with "key", so "other" is refused.
        new RealNameRegisterResource(mContext, "other", "test.source").registerSMS(MOBILE);
    }

    /**
     * Calls fail() if verification succeeds; exceptions of any other type propagate and fail the
     * test.
     */
    private void assertVerifyError(VerifyPhoneNumberHttpException.ErrorCode expected, String token,
            String code) throws Exception {
        try {
            mResource.verifyVerificationCode(token, code);
            fail();
        } catch (VerifyPhoneNumberHttpException e) {
            assertEquals(expected, e.getError());
        }
    }
}
