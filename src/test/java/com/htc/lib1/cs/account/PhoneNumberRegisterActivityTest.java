/*
 * Robolectric tests that drive PhoneNumberRegisterActivity against a RealNameStubServer started
 * for each test. The server's base URI is put into the application metadata, and its accepted key
 * "key1" is stored as the fake account's "default" token. Tests type into fields, click buttons
 * and advance the main looper clock to check the resend count-down, the expiry tip, the success
 * and already-verified layouts, error tips, closing without an account or network, and state kept
 * across recreation. The launch, send and verify helpers build on click, which waits until the
 * request's progress dialog closes. One test swaps in ReissuingAccountManager to record which
 * tokens get invalidated.
 */
package com.htc.lib1.cs.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.auth.R;
import com.htc.lib1.cs.dialog.NetworkUnavailableDialog;
import com.htc.lib1.cs.stubs.RealNameStubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumberRegisterActivityTest {
    /**
     * Number the stub server accepts; tests read back the code it was sent through getSentCode.
     */
    private static final String MOBILE = "13800138000";
    /**
     * The default zone is JVM-wide and one test changes it, so it is saved here and restored in
     * tearDown.
     */
    private static final TimeZone sZone = TimeZone.getDefault();
    private RealNameStubServer mServer;
    private Context mContext;
    private Account mAccount;
    /**
     * Kept by launch so a test can recreate the same activity through its controller.
     */
    private ActivityController<PhoneNumberRegisterActivity> mController;

    /** Plays the authenticator: an invalidated token is replaced by {@link #sNext}. */
    @Implements(AccountManager.class)
    public static class ReissuingAccountManager extends ShadowAccountManager {
        /**
         * Static because Robolectric creates the shadow instance itself, so the test reads and
         * resets the record through the class; the one test using it clears it first.
         */
        static final List<String> sInvalidated = new CopyOnWriteArrayList<>();
        /**
         * Volatile so that a value the test sets is seen by whatever thread calls
         * invalidateAuthToken.
         */
        static volatile String sNext;

        /**
         * After recording the token, every account of that type gets sNext as its "default" token,
         * so the next lookup returns a fresh key. For example, invalidating "stale1" while sNext
         * is "stale2" leaves "stale2" on the account.
         */
        @Implementation
        @Override
        protected void invalidateAuthToken(String type, String token) {
            super.invalidateAuthToken(type, token);
            sInvalidated.add(token);
            for (Account account : getAccountsByType(type)) {
                setAuthToken(account, "default", sNext);
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the stub pick a free port, and "key1" is the only auth key it accepts.
        mServer = RealNameStubServer.start(0, "key1");
        mContext = RuntimeEnvironment.getApplication();
        // The activity finds the service through this metadata entry, so it must be set before any
        // activity is launched.
        shadowOf(mContext.getPackageManager()).getInternalMutablePackageInfo(mContext.getPackageName())
                .applicationInfo.metaData.putString(
                        "com.htc.lib1.cs.account.RealNameServiceBaseUri", mServer.getBaseUri());
        mAccount = new Account("user@example.com", HtcAccountManager.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(mContext)).addAccount(mAccount);
        // Same key the stub was started with, so requests made under this account are accepted.
        AccountManager.get(mContext).setAuthToken(mAccount, "default", "key1");
    }

    @After
    public void tearDown() {
        mServer.stop();
        TimeZone.setDefault(sZone);
    }

    @Test
    public void validNumberEnablesSendWhichStartsCountDowns() {
        // A zone with a half-hour UTC offset; the tip below must still read 04:5x, so the
        // remaining time must not shift with the default zone.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        PhoneNumberRegisterActivity a = launch();
        Button send = a.findViewById(R.id.btn_send);
        // Five digits is not a full number, so send stays disabled until the eleven-digit MOBILE
        // is typed.
        type(a, R.id.txt_phone_number, "12345");
        assertFalse(send.isEnabled());
        type(a, R.id.txt_phone_number, MOBILE);
        assertTrue(send.isEnabled());

        click(a, R.id.btn_send);
        // One simulated second after the request ends moves the 60-second resend count-down from
        // 60 to 59.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(send.isEnabled());
        assertEquals(a.getString(R.string.btn_resend_counting, "59"), send.getText().toString());
        TextView tips = a.findViewById(R.id.verify_tips);
        assertEquals(View.VISIBLE, tips.getVisibility());
        // The last digit of the remaining code lifetime is masked, because a second more or less
        // may have passed by the time the text is read.
        assertEquals(a.getString(R.string.txt_verification_code_sent_tips, "+86 " + MOBILE, "6", "04:5x"),
                tips.getText().toString().replaceAll("04:5\\d", "04:5x"));

        // Together with the earlier second this makes 60 seconds, so the count-down ends and
        // resend is offered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(send.isEnabled());
        assertEquals(a.getString(R.string.btn_resend), send.getText().toString());
        // This brings the total to 300 seconds, so the sent code has now expired.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        assertShown(a, R.id.invalid_tips, a.getString(R.string.txt_verification_code_expired_tips));
    }

    @Test
    public void sentCodeEnablesVerifyWhichShowsSuccess() {
        PhoneNumberRegisterActivity a = send(MOBILE);
        type(a, R.id.txt_verify_code, "12345");
        assertFalse(a.findViewById(R.id.btn_verify).isEnabled());
        verify(a, mServer.getSentCode(MOBILE));
        // Recreation must keep the success layout and the RESULT_OK result, not only the first
        // instance.
        for (PhoneNumberRegisterActivity shown : Arrays.asList(a, mController.recreate().get())) {
            assertEquals(View.GONE, shown.findViewById(R.id.register_layout).getVisibility());
            assertEquals(View.VISIBLE, shown.findViewById(R.id.register_success_layout).getVisibility());
            assertEquals(Activity.RESULT_OK, shadowOf(shown).getResultCode());
        }
    }

    @Test
    public void wrongAndExpiredCodesShowTheirTips() throws Exception {
        // The stub measures code lifetime in real time, so expiry is reached with Thread.sleep
        // below rather than by idling the looper.
        mServer.setCodeLifetimeSeconds(2);
        PhoneNumberRegisterActivity a = send(MOBILE);
        String code = mServer.getSentCode(MOBILE);
        // Picks a code that is sure to differ from the one that was sent.
        verify(a, code.equals("000000") ? "111111" : "000000");
        assertShown(a, R.id.invalid_tips, a.getString(R.string.txt_verification_code_invalid_long_tips));
        assertShown(a, R.id.txt_verification_code_tip,
                a.getString(R.string.txt_verification_code_invalid_tips));

        // Sleeps a little past the 2-second lifetime set above.
        Thread.sleep(2100);
        verify(a, code);
        assertShown(a, R.id.invalid_tips, a.getString(R.string.txt_verification_code_expired_tips));
        assertFalse(a.findViewById(R.id.btn_verify).isEnabled());
    }

    @Test
    public void numberTheServiceRejectsShowsFormatError() {
        // A number the stub rejects, so send ends with the format error tip.
        PhoneNumberRegisterActivity a = send("1062345678");
        assertShown(a, R.id.invalid_tips, a.getString(R.string.txt_phone_number_format_error_tips));
    }

    @Test
    public void alreadyVerifiedNumberShowsAlreadyVerified() {
        // first holds a token from its own send. A second activity sends again and verifies, so
        // the number is already verified both when first verifies and when a third activity sends.
        PhoneNumberRegisterActivity first = send(MOBILE);
        verify(send(MOBILE), mServer.getSentCode(MOBILE));
        verify(first, mServer.getSentCode(MOBILE));
        for (PhoneNumberRegisterActivity a : Arrays.asList(first, send(MOBILE))) {
            assertEquals(View.GONE, a.findViewById(R.id.register_layout).getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.register_already_verified).getVisibility());
            assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        }
    }

    @Test
    @Config(shadows = ReissuingAccountManager.class)
    public void rejectedAuthKeyIsInvalidatedAndRetriedOnce() {
        ReissuingAccountManager.sInvalidated.clear();
        ReissuingAccountManager.sNext = "stale2";
        AccountManager.get(mContext).setAuthToken(mAccount, "default", "stale1");
        PhoneNumberRegisterActivity a = launch();
        type(a, R.id.txt_phone_number, MOBILE);
        // performClick is used rather than click, because this wait is for the failure toast, not
        // for the progress dialog.
        a.findViewById(R.id.btn_send).performClick();
        String failure = a.getString(R.string.toast_txt_error_general_failure);
        await(() -> failure.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Arrays.asList("stale1"), ReissuingAccountManager.sInvalidated);

        ReissuingAccountManager.sNext = "key1";
        // Waits out the 60-second resend count-down so that send is enabled again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        a.findViewById(R.id.btn_send).performClick();
        await(() -> a.findViewById(R.id.verify_tips).getVisibility() == View.VISIBLE);
        assertEquals(Arrays.asList("stale1", "stale2"), ReissuingAccountManager.sInvalidated);
    }

    @Test
    public void withoutAccountScreenCloses() {
        // With no account of the type, the activity finishes during setup.
        shadowOf(AccountManager.get(mContext)).removeAllAccounts();
        assertTrue(launch().isFinishing());
    }

    @Test
    public void withoutNetworkDialogNegativeButtonCloses() {
        // A null active network makes the activity show NetworkUnavailableDialog.
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        PhoneNumberRegisterActivity a = launch();
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is derived the same way DialogFragmentUtils derives it when showing, so a fresh
        // instance serves only to compute it.
        DialogFragment fragment = (DialogFragment) a.getFragmentManager().findFragmentByTag(
                DialogFragmentUtils.getNameTag(NetworkUnavailableDialog.newInstance(), true));
        AlertDialog dialog = (AlertDialog) fragment.getDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.isFinishing());
    }

    @Test
    public void rotationRestoresSentStateAndCountDowns() {
        send(MOBILE);
        // Landscape qualifiers make the recreation a configuration change.
        RuntimeEnvironment.setQualifiers("+land");
        PhoneNumberRegisterActivity a = mController.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        Button send = a.findViewById(R.id.btn_send);
        assertFalse(send.isEnabled());
        assertTrue(((TextView) a.findViewById(R.id.verify_tips)).getText().toString()
                .contains("+86 " + MOBILE));
        // The verify button becomes enabled on the recreated activity, so the state of the sent
        // request survived recreation.
        type(a, R.id.txt_verify_code, mServer.getSentCode(MOBILE));
        assertTrue(a.findViewById(R.id.btn_verify).isEnabled());

        // The resend count-down and then the code expiry resume after recreation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(send.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(240));
        assertShown(a, R.id.invalid_tips, a.getString(R.string.txt_verification_code_expired_tips));
    }

    private PhoneNumberRegisterActivity launch() {
        // setup runs the activity through create, start and resume, so its views and initial
        // checks are in place.
        mController = Robolectric.buildActivity(PhoneNumberRegisterActivity.class).setup();
        return mController.get();
    }

    private PhoneNumberRegisterActivity send(String number) {
        PhoneNumberRegisterActivity a = launch();
        type(a, R.id.txt_phone_number, number);
        click(a, R.id.btn_send);
        return a;
    }

    private void verify(PhoneNumberRegisterActivity a, String code) {
        type(a, R.id.txt_verify_code, code);
        // Fails early if the entered code did not enable verify.
        assertTrue(a.findViewById(R.id.btn_verify).isEnabled());
        click(a, R.id.btn_verify);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Clicks and waits for the request to end: its progress dialog is dismissed. */
    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // The click is expected to have opened a progress dialog, which is the latest dialog
        // shown; waiting for it to close marks the end of the request.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        await(() -> !progress.isShowing());
    }

    private static void assertShown(Activity a, int id, String text) {
        TextView view = a.findViewById(id);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(text, view.getText().toString());
    }

    /**
     * Tries up to 1000 rounds of idling the main looper and sleeping 10 ms, about ten seconds in
     * all. Idling runs results posted back to the main thread, and the sleep gives other threads
     * time to work. The final assertion fails if the condition never held.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
