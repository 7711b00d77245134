/*
 * Runs a two-step phone number verification screen. The user types a national number that must
 * pass libphonenumber validation under country code 86 and sends it to get a verification token
 * and an expiry time, then types a six-digit code that is checked against that token. Each network
 * call is a Workflow run by AsyncWorkflowTask: it first waits for an auth key from the sign-in
 * helper or the account manager, and its result and exception handlers switch the screen through
 * setViewStatus. The view status, number, token and the two absolute deadlines are saved in
 * onSaveInstanceState and read back in onCreate, and onResume rebuilds both countdown timers from
 * those deadlines. Reaching the success or already-verified state sets RESULT_OK.
 */
package com.htc.lib1.cs.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.htc.lib1.cs.ConnectivityHelper;
import com.htc.lib1.cs.account.restobj.RealNameRegister;
import com.htc.lib1.cs.account.restservice.RealNameRegisterResource;
import com.htc.lib1.cs.app.DialogFragmentUtils;
import com.htc.lib1.cs.app.ProgressDialog;
import com.htc.lib1.cs.auth.R;
import com.htc.lib1.cs.dialog.NetworkUnavailableDialog;
import com.htc.lib1.cs.logging.CommLoggerFactory;
import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PhoneNumberRegisterActivity extends AppCompatActivity implements View.OnClickListener {
    private HtcLogger mLogger = new CommLoggerFactory(this).create();
    /**
     * Absolute wall-clock deadline of the pending code. It is kept as a Date rather than a
     * remaining duration so onResume can work out what is left after a pause or recreation. It is
     * null when no code is pending.
     */
    private Date mCodeExpireTime = null;
    /**
     * Absolute time when sending is allowed again, set one minute after each send press; onResume
     * turns it back into a remaining duration.
     */
    private Date mResendAvailableTime = null;
    private CountDownTimer mExpireCountDownTimer = null;
    /**
     * Non-null while a resend wait is pending, including while paused, and the phone number
     * watcher enables send only when this is null.
     */
    private CountDownTimer mResendCountDownTimer = null;
    /**
     * Set on the first send and never cleared here. onResume restores timers only once this is
     * true, and it switches the send label to the resend text.
     */
    private boolean mHasSent = false; //for rotation case
    private String mPhoneNumber = null; //for rotation case
    /**
     * Token returned by the register call. The code watcher keeps verify disabled while it is
     * empty, and expiry sets it back to null.
     */
    private String mVerificationToken = null; //for rotation case
    private RegisterStatus mViewStatus = RegisterStatus.INIT; //for rotation case
    private View mRegisterLayout;
    private View mRegisterSuccessLayout;
    private View mRegisterAlreadyVerifiedLayout;
    private TextView mPhoneNumberTip;
    private EditText mInputPhoneNumber;
    private TextView mInvalidHintTips;
    private TextView mInvalidTips;
    private Button mSendButton;
    private Button mVerifyButton;
    private EditText mInputVerifyCode;
    private TextView mVerifyTips;
    private Dialog mProgressDialog;
    private String mSignInHelperModule;
    /**
     * Looked up again on every onResume; the activity finishes when none is found.
     */
    private Account mCurrentAccount;
    private HtcAccountManager mAcctMgr;
    /**
     * Set only when the intent or saved state names a module. When it is null, account lookup,
     * auth tokens and token invalidation all go through mAcctMgr instead.
     */
    private AppSignInHelper mSignInHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.htcaccount_register_phone_number);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Cancel button width is a fixed share of the portrait screen width.
        ImageButton cancelBtn = (ImageButton) toolbar.findViewById(R.id.cancel_button);
        ViewGroup.LayoutParams params = cancelBtn.getLayoutParams();
        int portraitWidth;
        // In landscape the display height is the short side, so both orientations size the button
        // from the same portrait width.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            portraitWidth = getResources().getDisplayMetrics().heightPixels;
        } else {
            portraitWidth = getResources().getDisplayMetrics().widthPixels;
        }
        // On a display 1080 px wide in portrait, both orientations give (int)(0.147 × 1080) = 158
        // px.
        params.width = (int) (0.147f * portraitWidth);
        cancelBtn.setLayoutParams(params);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Finishing here leaves whatever result was set: OK after success or
                // already-verified, otherwise the activity's default result.
                finish();
            }
        });

        // Three alternative panels; every branch of setViewStatus leaves exactly one of them
        // visible.
        mRegisterLayout = findViewById(R.id.register_layout);
        mRegisterSuccessLayout = findViewById(R.id.register_success_layout);
        mRegisterAlreadyVerifiedLayout = findViewById(R.id.register_already_verified);

        mVerifyTips = (TextView) findViewById(R.id.verify_tips);
        // INVISIBLE rather than GONE keeps the space for the countdown text reserved, so the form
        // does not shift when it appears.
        mVerifyTips.setVisibility(View.INVISIBLE);

        mInvalidHintTips = (TextView) findViewById(R.id.txt_verification_code_tip);

        mInvalidTips = (TextView) findViewById(R.id.invalid_tips);
        mInvalidTips.setVisibility(View.GONE);

        mSendButton = (Button) findViewById(R.id.btn_send);
        mSendButton.setOnClickListener(this);
        // Send and verify start disabled. They are enabled later by the text watchers, by
        // registerSentSuccess or at the end of the resend wait.
        mSendButton.setEnabled(false);

        mVerifyButton = (Button) findViewById(R.id.btn_verify);
        mVerifyButton.setOnClickListener(this);
        mVerifyButton.setEnabled(false);

        mPhoneNumberTip = (TextView) findViewById(R.id.txt_phone_number_tip);

        mInputPhoneNumber = (EditText) findViewById(R.id.txt_phone_number);
        mInputPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(s)) {
                    // The label above the field shows only while there is text.
                    mPhoneNumberTip.setText(R.string.hint_phone_number_field);
                } else {
                    mPhoneNumberTip.setText("");
                }

                // A pending resend wait keeps send disabled even for a valid number. Text that
                // Long.parseLong rejects, such as one with a space or dash, also disables it,
                // because validatePhoneNumber returns false.
                if (validatePhoneNumber(s) && (mResendCountDownTimer == null)) {
                    mSendButton.setEnabled(true);
                } else {
                    mSendButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //nothing
            }
        });

        mInputVerifyCode = (EditText) findViewById(R.id.txt_verify_code);
        mInputVerifyCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Needs both a token from a successful send and a six-digit code. A code typed
                // before sending leaves verify off until registerSentSuccess checks it again.
                if (!TextUtils.isEmpty(mVerificationToken) && verifyCodeCheck(s)){
                    mVerifyButton.setEnabled(true);
                }else{
                    mVerifyButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //nothing
            }
        });

        mSignInHelperModule = getIntent().getStringExtra("appSignInHelperModuleName");

        // The intent extra is read first and then overwritten here. After recreation the saved
        // value wins, even when it is null.
        if (savedInstanceState != null) {
            mSignInHelperModule = savedInstanceState.getString("appSignInHelperModuleName");
            mHasSent = savedInstanceState.getBoolean("hasSent");
            mPhoneNumber = savedInstanceState.getString("phoneNumber");
            mVerificationToken = savedInstanceState.getString("verificationToken");
            mCodeExpireTime = (Date) savedInstanceState.getSerializable("codeExpireTime");
            // Only the deadlines are restored, not the timers; onResume builds new timers from
            // them.
            mResendAvailableTime = (Date) savedInstanceState.getSerializable("resendAvailableTime");
            mViewStatus = (RegisterStatus) savedInstanceState.getSerializable("viewStatus");
        }

        // Applied even on first launch, where the status is INIT, so panels and tips start from a
        // known state.
        setViewStatus(mViewStatus);
        // A verified number keeps its OK result when the activity is recreated.
        if (mViewStatus == RegisterStatus.Success || mViewStatus == RegisterStatus.AlreadyVerified) {
            setResult(Activity.RESULT_OK);
        }

        // This one dialog instance is handed to every task builder and dismissed in onDestroy.
        mProgressDialog = ProgressDialog.newInstance(PhoneNumberRegisterActivity.this,
                getString(R.string.dialog_msg_please_wait));

        if (mSignInHelperModule != null) {
            mSignInHelper = new AppSignInHelper(this, mSignInHelperModule);
        }
        // Created even when a helper exists. It is only used on the paths where mSignInHelper is
        // null.
        mAcctMgr = HtcAccountManagerCreator.get().create(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the reads in onCreate.
        outState.putString("appSignInHelperModuleName", mSignInHelperModule);
        outState.putBoolean("hasSent", mHasSent);
        outState.putString("phoneNumber", mPhoneNumber);
        outState.putString("verificationToken", mVerificationToken);
        outState.putSerializable("codeExpireTime", mCodeExpireTime);
        outState.putSerializable("resendAvailableTime", mResendAvailableTime);
        outState.putSerializable("viewStatus", mViewStatus);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        //Retrieve the account which current HTC account signed-in.
        mCurrentAccount = null;
        // Without a helper, the first account the manager reports is used, and an empty array
        // leaves the account null.
        if (mSignInHelper != null) {
            mCurrentAccount = mSignInHelper.getAccount();
        } else {
            Account[] accounts = mAcctMgr.getAccounts();
            if (accounts.length > 0) {
                mCurrentAccount = accounts[0];
            }
        }

        // Finishing on a missing account ends the screen before any timer is restored.
        if (mCurrentAccount == null) {
            mLogger.info("Account not exist.");
            finish();
        } else {
            // Timers exist only after a send. A screen that never sent keeps its restored view
            // status as it is.
            if (mHasSent) {
                // onPause only cancels the timers and keeps their references, so they are
                // cancelled again here and dropped before fresh ones are built.
                if (mExpireCountDownTimer != null) {
                    mExpireCountDownTimer.cancel();
                    mExpireCountDownTimer = null;
                }

                long now = System.currentTimeMillis();
                long expireCountDownTimeMillis = 0L;
                // A null deadline means no code is pending or stopExpireCountDown cleared it. In
                // that case neither a timer nor the expired state is applied, and the restored
                // view status stands.
                if (mCodeExpireTime != null) {
                    expireCountDownTimeMillis = mCodeExpireTime.getTime() - now;
                    // For example, a deadline 30000 ms after now restarts a 30000 ms countdown. A
                    // deadline already passed gives zero or less, so the expired state is shown at
                    // once and the token is dropped.
                    if (expireCountDownTimeMillis > 0) {
                        triggerExpireCountDownTimer(expireCountDownTimeMillis);
                    } else {
                        onExpireCountDownFinish();
                    }
                }

                if (mResendCountDownTimer != null) {
                    mResendCountDownTimer.cancel();
                    mResendCountDownTimer = null;
                }

                // A missing deadline counts as zero, which ends the resend wait immediately.
                long resendCountDownTimeMillis = (mResendAvailableTime != null) ?
                        mResendAvailableTime.getTime() - now : 0;
                if (resendCountDownTimeMillis > 0) {
                    triggerResendCountDownTimer(resendCountDownTimeMillis);
                } else {
                    // Called directly instead of through a timer, so send is re-enabled for a
                    // valid number and labelled as resend.
                    onResendCountDownFinish();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The timer fields stay non-null while paused, so the phone number watcher keeps send
        // disabled until onResume rebuilds or clears the resend timer.
        if (mExpireCountDownTimer != null) {
            mExpireCountDownTimer.cancel();
        }

        if (mResendCountDownTimer != null) {
            mResendCountDownTimer.cancel();
        }
    }
    private void stopExpireCountDown() {
        if (mExpireCountDownTimer != null) {
            mExpireCountDownTimer.cancel();
            mExpireCountDownTimer = null;
        }
        // Clearing the deadline as well stops onResume from restarting the countdown or forcing
        // the expired state later; the current view status is left as it is.
        mCodeExpireTime = null;
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Checked after every resume, so the dialog is shown each time the screen returns while
        // offline.
        ConnectivityHelper connHlp = ConnectivityHelper.get(this);
        if (!connHlp.isConnected()) {
            // Show network error dialog
            NetworkUnavailableDialog dialog = NetworkUnavailableDialog.newInstance();
            dialog.setOnClickListener(new NetworkUnavailableDialog.OnClickListener() {
                @Override
                public void onClick(NetworkUnavailableDialog dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Only the negative button finishes the activity; any other button
                            // leaves it open.
                            finish();
                            break;

                        default:
                            break;
                    }
                }
            });

            DialogFragmentUtils.showDialog(this, dialog, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissing before super.onDestroy keeps a showing dialog from outliving the activity's
        // window.
        dismissProgressDialog();
        super.onDestroy();
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mLogger.verbose("Dismiss progress dialog.");
            mProgressDialog.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mSendButton) {
            // The resend wait starts before the request result is known, so send stays blocked for
            // the minute even if the request fails.
            mHasSent = true;

            // 60000 ms. Its absolute end is stored so onResume can continue the wait after a pause
            // or recreation.
            long timeout = 60 * 1000; //1 min
            mResendAvailableTime  = new Date(System.currentTimeMillis() + timeout);
            triggerResendCountDownTimer(timeout);

            // retry is true, so a rejected auth key can lead to one re-run, which passes retry
            // false.
            registerPhoneNumber(mInputPhoneNumber.getText().toString(), true);
        } else if (v == mVerifyButton) {
            // The code is checked only against the token held in mVerificationToken when the task
            // is built.
            verifyPhoneNumber(mInputVerifyCode.getText().toString(), true);
        }
    }


    //----------verify counter down ---------------
    private void onExpireCountDownFinish(){
        // The view is switched first; clearing the token then keeps verify off until a new send
        // succeeds, because the code watcher requires a token.
        setViewStatus(RegisterStatus.VerificationCodeExpired);
        mVerificationToken = null;
    }

    private void triggerExpireCountDownTimer(final long countDownMillis) {
        mLogger.verbose("remains ", countDownMillis ," ms.");

        // Replacing any running timer leaves a single countdown writing the tips.
        if (mExpireCountDownTimer != null) {
            mExpireCountDownTimer.cancel();
            mExpireCountDownTimer = null;
        }

        mExpireCountDownTimer = new CountDownTimer(countDownMillis, 1000) {
            // The remaining millis are formatted as a Date in UTC, so 125000 ms shows as 02:05
            // whatever the time zone's offset.
            SimpleDateFormat df = new SimpleDateFormat("mm:ss");
            { df.setTimeZone(TimeZone.getTimeZone("UTC")); }
            @Override
            public void onTick(long millisUntilFinished) {
                String timeStr = df.format(new Date(millisUntilFinished));
                // The tip is filled with the number prefixed by +86, the digit count 6 and the
                // remaining mm:ss.
                mVerifyTips.setText(getString(R.string.txt_verification_code_sent_tips,
                        "+86 " + mPhoneNumber, String.valueOf(6), timeStr));
            }

            @Override
            public void onFinish() {
                onExpireCountDownFinish();
            }
        };

        // Every new expiry countdown, including one rebuilt in onResume, returns the view to the
        // countdown state. That hides any invalid-code or expired tip.
        setViewStatus(RegisterStatus.VerificationCodeCountDown);
        mExpireCountDownTimer.start();
    }

    //---------- resend count down -----------------
    private void onResendCountDownFinish(){
        // Send is re-enabled only if the field still holds a valid number.
        if (validatePhoneNumber(mInputPhoneNumber.getText())) {
            mSendButton.setEnabled(true);
        }

        if (mHasSent) {
            // Before any send the label is left as it is; after one, it replaces the counting
            // label written by onTick.
            mSendButton.setText(R.string.btn_resend);
        }
        // Nulling the field lets the phone number watcher enable send again on later edits.
        mResendCountDownTimer = null;
    }

    private void triggerResendCountDownTimer(final long countDownMillis) {
        mLogger.verbose("remains ", countDownMillis ," ms.");

        if (mResendCountDownTimer != null) {
            mResendCountDownTimer.cancel();
            mResendCountDownTimer = null;
        }

        mResendCountDownTimer = new CountDownTimer(countDownMillis, 1000) {
            // Prints only the seconds field of a Date built from the remaining millis; the minute
            // is dropped, which covers the one-minute wait. With 42000 ms left it shows 42.
            SimpleDateFormat df = new SimpleDateFormat("ss");
            @Override
            public void onTick(long millisUntilFinished) {
                String secondsStr = df.format(new Date(millisUntilFinished));

                // Disabled again on every tick, so the button stays off for the whole wait
                // whatever happened in between.
                mSendButton.setEnabled(false);
                mSendButton.setText(getString(R.string.btn_resend_counting, secondsStr));
            }

            @Override
            public void onFinish() {
                onResendCountDownFinish();
            }
        };

        mResendCountDownTimer.start();
    }

    /**
     * Every call first resets to the register form with the hint cleared, so states never stack.
     * Each case then adjusts from that baseline. The status is kept for rotation.
     */
    private void setViewStatus(RegisterStatus status){
        mViewStatus = status;
        mRegisterLayout.setVisibility(View.VISIBLE);
        mRegisterSuccessLayout.setVisibility(View.GONE);
        mRegisterAlreadyVerifiedLayout.setVisibility(View.GONE);
        mInvalidHintTips.setText("");

        // Only the expired case touches the verify button. In every other state its enabled state
        // is left to the code watcher and registerSentSuccess.
        switch (status) {
            case INIT:
                mInvalidTips.setVisibility(View.GONE);
                mVerifyTips.setVisibility(View.INVISIBLE);
                break;

            case PhoneNumberFormatError:
                mInvalidTips.setVisibility(View.VISIBLE);
                mInvalidTips.setText(R.string.txt_phone_number_format_error_tips);
                mVerifyTips.setVisibility(View.INVISIBLE);
                break;

            case VerificationCodeCountDown:
                mInvalidTips.setVisibility(View.GONE);
                mVerifyTips.setVisibility(View.VISIBLE);
                break;

            case VerificationCodeExpired:
                mInvalidTips.setVisibility(View.VISIBLE);
                mInvalidTips.setText(R.string.txt_verification_code_expired_tips);
                mVerifyTips.setVisibility(View.INVISIBLE);
                mVerifyButton.setEnabled(false);
                break;

            // The countdown tips stay visible because the token and its timer are still live; both
            // the short hint and the long tip are set.
            case VerificationCodeInvalid:
                mInvalidHintTips.setText(R.string.txt_verification_code_invalid_tips);
                mInvalidTips.setVisibility(View.VISIBLE);
                mInvalidTips.setText(R.string.txt_verification_code_invalid_long_tips);
                mVerifyTips.setVisibility(View.VISIBLE);
                break;

            case AlreadyVerified:
                mRegisterLayout.setVisibility(View.GONE);
                mRegisterSuccessLayout.setVisibility(View.GONE);
                mRegisterAlreadyVerifiedLayout.setVisibility(View.VISIBLE);
                break;

            case Success:
                mRegisterLayout.setVisibility(View.GONE);
                mRegisterSuccessLayout.setVisibility(View.VISIBLE);
                mRegisterAlreadyVerifiedLayout.setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }

    /**
     * Held in mViewStatus and passed through the saved-state bundle as a Serializable; each
     * constant maps to one branch of setViewStatus.
     */
    private static enum RegisterStatus {
        INIT,
        PhoneNumberFormatError,
        VerificationCodeCountDown,
        VerificationCodeExpired,
        VerificationCodeInvalid,
        AlreadyVerified,
        Success
    }

    //---------- handle input data ---------------------
    private boolean validatePhoneNumber(CharSequence cs) {
        // The text is read as the national part of a country code 86 number and checked with
        // libphonenumber's isValidNumber. Leading zeros are lost in the parse. Text that fails to
        // parse or overflows a long is caught, logged and returns false. Empty text returns false
        // without logging.
        boolean ret = false;

        if (!TextUtils.isEmpty(cs)) {
            try {
                Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
                phoneNumber.setCountryCode(86);
                phoneNumber.setNationalNumber(Long.parseLong(cs.toString()));
                ret = PhoneNumberUtil.getInstance().isValidNumber(phoneNumber);
            } catch (Exception e) {
                mLogger.error(e);
            }
        }
        return ret;
    }

    private boolean verifyCodeCheck(CharSequence cs) {
        boolean ret = false;
        // Accepts exactly six characters, each a digit. For example, 123456 passes, 12345a fails
        // at index 5, and 1234567 fails the length test before the loop.
        int min = 6; int max = 6;
        if (!TextUtils.isEmpty(cs) && (min <= cs.length()) && (max >= cs.length())) {
            ret = true;
            // Indexing up to max stays in bounds because the length equals max at this point.
            for (int i = 0; i < max; i++) {
                if(!Character.isDigit(cs.charAt(i))) {
                    ret = false;
                    break;
                }
            }
        }

        return ret;
    }

    //---------- Get Auth Key -----------------
    private AccountManagerFuture<Bundle> getAuthKeyFuture() {
        // Called on the main thread when a task is built, it only starts the request. The blocking
        // getResult happens later inside the task's execute. The account manager path asks for the
        // "default" token type.
        AccountManagerFuture<Bundle> future;
        if (mSignInHelper != null) {
            future = mSignInHelper.getAuthToken(null, this, null, null);
        } else {
            future = mAcctMgr.getAuthToken(mCurrentAccount, "default",
                    null, this, null, null);
        }
        return future;
    }

    /**
     * Blocks on the future, so it runs inside the workflow tasks off the main thread. A null
     * bundle, a bundle without KEY_AUTHTOKEN and each of the three account manager failures all
     * become AuthKeyGetFailException. The original cause is kept, so the handler can tell a user
     * cancel from a failure.
     */
    private static String handleAuthKeyResult(AccountManagerFuture<Bundle> future) throws AuthKeyGetFailException {
        try {
            Bundle result = future.getResult();
            if ((result == null) || !result.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                throw new AuthKeyGetFailException("No authToken in result", new IOException());
            }
            return result.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (AuthenticatorException | IOException |OperationCanceledException e) {
            throw new AuthKeyGetFailException("getAuthToken failed", e);
        }
    }

    /**
     * Marks a failure to obtain any auth key. AuthKeyModelExceptionHandler logs it and never
     * retries.
     */
    private static class AuthKeyGetFailException extends ModelException {
        AuthKeyGetFailException(String msg, Throwable cause){
            super(msg, cause);
        }
    }

    //---------- register phone number ------------
    private void registerSentSuccess(String phoneNumber, String verificationToken, long verificationCodeExpireMills) {
        // Storing the token first lets a six-digit code typed earlier enable verify at once,
        // without waiting for another keystroke.
        mVerificationToken = verificationToken;

        if (verifyCodeCheck(mInputVerifyCode.getText())) {
            mVerifyButton.setEnabled(true);
        }

        mPhoneNumber = phoneNumber;

        // For example, 300000 ms sets a deadline 300000 ms from now. onResume uses that deadline
        // to rebuild the timer.
        mCodeExpireTime = new Date(System.currentTimeMillis() + verificationCodeExpireMills) ;
        triggerExpireCountDownTimer(verificationCodeExpireMills);
    }

    private void registerPhoneNumber(final String phoneNumber, final boolean retry) {
        RegisterResultHandler registerResultHandler = new RegisterResultHandler(phoneNumber);
        GeneralExceptionHandler generalExceptionHandler = new GeneralExceptionHandler();

        // A fresh task is built per call. Handlers are added register-specific first, then the
        // auth key handler, then the general handler for both model and unexpected exceptions.
        AsyncWorkflowTask<RealNameRegister.RegisterResponse> task =
                new AsyncWorkflowTask.Builder<>(this, new RegisterPhoneNumberTask(this, getAuthKeyFuture(), phoneNumber))
                        .setProgressDialog(mProgressDialog)
                        .addResultHandler(registerResultHandler)
                        .addModelExpHandler(new RegisterModelExceptionHandler())
                        .addModelExpHandler(new AuthKeyModelExceptionHandler(
                                retry ? new AuthKeyModelExceptionHandler.AuthKeyRetryTask() {
                                    @Override
                                    public void retry() {
                                        // The re-run passes false, so its auth key handler gets a
                                        // null retry task. A second rejected key then returns
                                        // false instead of looping.
                                        PhoneNumberRegisterActivity.this.registerPhoneNumber(phoneNumber, false);
                                    }
                                } : null
                        ))
                        .addModelExpHandler(generalExceptionHandler)
                        .addUnexpectedExpHandler(generalExceptionHandler)
                        .build();

        task.executeOnThreadPool();
    }

    //----------verify code ---------------

    private void verifyPhoneNumber(final String verificationCode, final boolean retry) {
        // The token is read from the field when the task is built, so a later expiry that clears
        // the field does not change this request. A retry builds a new task and reads the field
        // again.
        VerifyResultHandler verifyResultHandler = new VerifyResultHandler();
        GeneralExceptionHandler generalExceptionHandler = new GeneralExceptionHandler();

        AsyncWorkflowTask<RealNameRegister.VerifyResponse> task =
                new AsyncWorkflowTask.Builder<>(this, new VerifyPhoneNumberTask(this,
                        getAuthKeyFuture(), mVerificationToken, verificationCode))
                        .setProgressDialog(mProgressDialog)
                        .addResultHandler(verifyResultHandler)
                        .addModelExpHandler(new VerifyModelExceptionHandler())
                        .addModelExpHandler(new AuthKeyModelExceptionHandler(
                                retry ? new AuthKeyModelExceptionHandler.AuthKeyRetryTask() {
                                    @Override
                                    public void retry() {
                                        // Same single re-run rule as the register path, using the
                                        // same code.
                                        PhoneNumberRegisterActivity.this.verifyPhoneNumber(verificationCode, false);
                                    }
                                } : null))
                        .addModelExpHandler(generalExceptionHandler)
                        .addUnexpectedExpHandler(generalExceptionHandler)
                        .build();

        task.executeOnThreadPool();
    }

    /**
     * A failed lookup is only logged. A rejected key is invalidated, and when a retry task exists
     * the request runs again after invalidation ends. Returns false for a rejected key with no
     * retry task and for any exception type it does not recognise.
     */
    private static class AuthKeyModelExceptionHandler implements Workflow.ModelExceptionHandler {

        interface AuthKeyRetryTask {
            void retry();
        }

        AuthKeyModelExceptionHandler(AuthKeyRetryTask retryTask) {
            mRetryTask = retryTask;
        }

        AuthKeyRetryTask mRetryTask;

        @Override
        public boolean onException(Activity activity, ModelException e) {
            boolean ret = true;
            HtcLogger logger = new CommLoggerFactory(this).create();
            if (e instanceof AuthKeyGetFailException) {
                // The cause set by handleAuthKeyResult tells a user cancel from a real failure;
                // both return true with no retry.
                if (e.getCause() instanceof OperationCanceledException) {
                    logger.info("getAuthToken cancel by user");
                } else {
                    logger.error("getAuthToken failure.");
                }
            } else if (e instanceof AuthKeyInvalidException) {
                // A null retry task means this is already the re-run request.
                if (mRetryTask == null) {
                    logger.error("Invalide authKey and retry still failed.");
                    ret = false;
                } else {
                    final String invalidAuthKey = ((AuthKeyInvalidException) e).mInvalidAuthKey;

                    // Invalidation needs this activity's helper or account manager. Any other
                    // activity type gets no invalidation and no retry, yet true is still returned.
                    if (activity instanceof PhoneNumberRegisterActivity) {
                        DataServiceFuture.DataServiceCallback<Void> callback = new DataServiceFuture.DataServiceCallback<Void>() {
                            @Override
                            public void run(DataServiceFuture<Void> future) {
                                HtcLogger logger = new CommLoggerFactory(this).create();
                                try {
                                    // Only a normal end of invalidation reaches the retry. A
                                    // cancel or IO failure is logged and the request is not run
                                    // again.
                                    future.getResult(); // just waits for end.
                                    mRetryTask.retry();
                                } catch (OperationCanceledException retryException) {
                                    logger.info("User canceled: ", retryException);
                                } catch (IOException retryException) {
                                    logger.error("invalidAuthToken failed: ", retryException);
                                }
                            }
                        };

                        PhoneNumberRegisterActivity acty = (PhoneNumberRegisterActivity) activity;
                        // Invalidates through the same source that issued the key, matching
                        // getAuthKeyFuture.
                        if (acty.mSignInHelper != null) {
                            acty.mSignInHelper.asyncInvalidateAuthToken(invalidAuthKey, callback, null);
                        } else {
                            acty.mAcctMgr.asyncInvalidateAuthToken(invalidAuthKey, callback, null);
                        }
                    }
                }
            } else {
                ret = false;
            }

            return ret;
        }
    }

    /**
     * Run by AsyncWorkflowTask. execute blocks first on the auth key, then calls the register
     * endpoint with that key and the app's package name.
     */
    private static class RegisterPhoneNumberTask implements Workflow<RealNameRegister.RegisterResponse> {
        private Context mContext;
        private AccountManagerFuture<Bundle> mAuthKeyFuture;
        private String mPhoneNumber;

        RegisterPhoneNumberTask(Context context, final AccountManagerFuture<Bundle> future, String phoneNumber) {
            mContext = context;
            mAuthKeyFuture = future;
            mPhoneNumber = phoneNumber;
        }

        @Override
        public RealNameRegister.RegisterResponse execute() throws ModelException, UnexpectedException {
            // Outside the try, so an AuthKeyGetFailException from here passes through unchanged to
            // the handlers.
            String authKey = handleAuthKeyResult(mAuthKeyFuture);
            RealNameRegisterResource rnrsc = new RealNameRegisterResource(mContext, authKey, mContext.getApplicationContext().getPackageName());
            try {
                return rnrsc.registerSMS(mPhoneNumber);
            } catch (RealNameRegisterResource.RegisterPhoneNumberHttpException e) {
                throw new ModelException("RegisterPhoneNumberHttpException", e);
            } catch (HtcAccountSGAuthKeyException e) {
                // Carries the rejected key so that exact token can be invalidated before the
                // re-run.
                throw new AuthKeyInvalidException("AuthKey invalid", e, authKey);
            } catch (Exception e) {
                // Any other failure becomes UnexpectedException holding only its message.
                throw new UnexpectedException(e.getMessage());
            }
        }
    }

    /**
     * Same auth key and exception mapping as the register task. The unexpected wrapper here also
     * keeps the original cause.
     */
    private static class VerifyPhoneNumberTask implements Workflow<RealNameRegister.VerifyResponse> {
        private Context mContext;
        private AccountManagerFuture<Bundle> mAuthKeyFuture;
        private String mVerificationToken;
        private String mVerificationCode;

        VerifyPhoneNumberTask(Context context, final AccountManagerFuture<Bundle> future, String vt, String vc) {
            mContext = context;
            mAuthKeyFuture = future;
            mVerificationToken = vt;
            mVerificationCode = vc;
        }

        @Override
        public RealNameRegister.VerifyResponse execute() throws ModelException, UnexpectedException {
            String authKey = handleAuthKeyResult(mAuthKeyFuture);

            RealNameRegisterResource rnrsc = new RealNameRegisterResource(mContext, authKey, mContext.getApplicationContext().getPackageName());

            try {
                // The token and code are sent as given; the earlier verifyCodeCheck gate is the
                // only local check on the code.
                return rnrsc.verifyVerificationCode(mVerificationToken, mVerificationCode);
            } catch (RealNameRegisterResource.VerifyPhoneNumberHttpException e) {
                throw new ModelException("VerifyPhoneNumberException", e);
            } catch (HtcAccountSGAuthKeyException e) {
                throw new AuthKeyInvalidException("AuthKey invalid", e, authKey);
            } catch (Exception e) {
                throw new UnexpectedException(e.getMessage(), e);
            }
        }
    }

    private static class AuthKeyInvalidException extends ModelException {
        /**
         * The exact key the server rejected; AuthKeyModelExceptionHandler invalidates this value.
         */
        String mInvalidAuthKey;

        AuthKeyInvalidException(String msg, Throwable cause, String invalidAuthKey) {
            super(msg, cause);
            mInvalidAuthKey = invalidAuthKey;
        }
    }

    private static class RegisterResultHandler implements Workflow.ResultHandler<RealNameRegister.RegisterResponse> {
        /**
         * The number comes from the request, since it is not read from the response.
         */
        private String mPhoneNumber;
        RegisterResultHandler(String phoneNumber) {
            mPhoneNumber = phoneNumber;
        }

        @Override
        public boolean onResult(Activity activity, RealNameRegister.RegisterResponse response) {
            HtcLogger logger = new CommLoggerFactory(this).create();
            PhoneNumberRegisterActivity pnsc = null;
            if (activity instanceof PhoneNumberRegisterActivity) {
                pnsc = (PhoneNumberRegisterActivity) activity;
            }

            // A valid response starts the code countdown. Any other response, including null, is
            // treated as already verified and ends in RESULT_OK.
            if (response != null && response.isValid()) {
                logger.verbose("register response success");
                if (pnsc != null) {
                    // expiresIn is a string of seconds; for example "120" gives 120000 ms.
                    long expiresInMillis = Long.parseLong(response.expiresIn) * 1000;
                    pnsc.registerSentSuccess(mPhoneNumber, response.token, expiresInMillis);
                }
            } else {
                logger.verbose("register response already registered");
                if (pnsc != null) {
                    // Stopping the expiry countdown first keeps onResume from putting a countdown
                    // or expired state over the already-verified panel.
                    pnsc.stopExpireCountDown();
                    pnsc.setViewStatus(RegisterStatus.AlreadyVerified);
                    pnsc.setResult(Activity.RESULT_OK);
                }
            }
            // Returns true for every response, valid or not.
            return true;
        }
    }

    private static class VerifyResultHandler implements Workflow.ResultHandler<RealNameRegister.VerifyResponse> {

        @Override
        public boolean onResult(Activity activity, RealNameRegister.VerifyResponse response) {
            boolean ret = true;
            if (response != null) {
                HtcLogger logger = new CommLoggerFactory(this).create();
                PhoneNumberRegisterActivity pnrsc = null;
                if (activity instanceof PhoneNumberRegisterActivity) {
                    pnrsc = (PhoneNumberRegisterActivity) activity;
                }

                // A non-null accountId means success, whatever the code field holds.
                if (response.accountId != null) {
                    logger.info("Verification succeed.");
                    if (pnrsc != null) {
                        // Stopping the countdown before switching views keeps onFinish from later
                        // swapping the success panel for the expired state. It also stops onResume
                        // from restarting the countdown.
                        pnrsc.stopExpireCountDown();
                        pnrsc.setViewStatus(RegisterStatus.Success);
                        pnrsc.setResult(Activity.RESULT_OK);
                    }
                } else if (response.code == 4005){  //already registered
                    logger.warning("code = " + response.code + " msg = " + response.msg);

                    if (pnrsc != null) {
                        pnrsc.stopExpireCountDown();
                        pnrsc.setViewStatus(RegisterStatus.AlreadyVerified);
                        pnrsc.setResult(Activity.RESULT_OK);
                    }

                } else {
                    // A response with neither an accountId nor code 4005, or a null response,
                    // returns false and changes nothing on screen.
                    ret = false;
                }
            } else {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * Added to both task chains for model and unexpected exceptions. It logs the exception, shows
     * a short general-failure toast and returns true.
     */
    private static class GeneralExceptionHandler implements Workflow.ModelExceptionHandler, Workflow.UnexpectedExceptionHandler {

        @Override
        public boolean onException(Activity activity, ModelException e) {
            return generalExceptionHandle(activity, e);
        }

        @Override
        public boolean onException(Activity activity, UnexpectedException e) {
            return generalExceptionHandle(activity, e);
        }

        private boolean generalExceptionHandle(Activity activity, Exception e){
            HtcLogger logger = new CommLoggerFactory(this).create();
            logger.error(e);

            Toast.makeText(activity, R.string.toast_txt_error_general_failure, Toast.LENGTH_SHORT).show();

            return true;
        }
    }

    private static class RegisterModelExceptionHandler implements Workflow.ModelExceptionHandler {
        @Override
        public boolean onException(Activity activity, ModelException projectException) {
            boolean ret = true;
            HtcLogger logger = new CommLoggerFactory(this).create();

            Throwable cause = projectException.getCause();

            // Only a register HTTP error with the PhoneNumberIsNotChinaFormat error is handled
            // here. Any other error, or any other cause, returns false.
            if (cause instanceof RealNameRegisterResource.RegisterPhoneNumberHttpException) {
                RealNameRegisterResource.RegisterPhoneNumberHttpException exception = (RealNameRegisterResource.RegisterPhoneNumberHttpException) cause;

                PhoneNumberRegisterActivity pnrsc = null;
                if (activity instanceof PhoneNumberRegisterActivity) {
                    pnrsc = (PhoneNumberRegisterActivity) activity;
                }

                switch(exception.getError()){
                    case PhoneNumberIsNotChinaFormat:
                        logger.warning("Phone number is not China format.");

                        if (pnrsc != null) {
                            // Shows the format error tip; the resend wait started by onClick keeps
                            // running.
                            pnrsc.setViewStatus(RegisterStatus.PhoneNumberFormatError);
                        }
                        break;
                    default:
                        ret = false;
                        break;
                }
            }else {
                ret = false;
            }
            return ret;
        }
    }

    /**
     * A wrong code keeps the token and the countdown running. An expired or undecodable token
     * stops the countdown, clears the token and shows the expired state. Every other error returns
     * false.
     */
    private static class VerifyModelExceptionHandler implements Workflow.ModelExceptionHandler {
        @Override
        public boolean onException(Activity activity, ModelException projectException) {
            boolean ret = true;
            HtcLogger logger = new CommLoggerFactory(this).create();

            Throwable cause = projectException.getCause();

            // The cause is the VerifyPhoneNumberHttpException that VerifyPhoneNumberTask wrapped.
            // Any other cause, including auth key failures, returns false here.
            if (cause instanceof RealNameRegisterResource.VerifyPhoneNumberHttpException) {
                RealNameRegisterResource.VerifyPhoneNumberHttpException exception = (RealNameRegisterResource.VerifyPhoneNumberHttpException) cause;

                //handle Error
                PhoneNumberRegisterActivity pnsc = null;
                if (activity instanceof PhoneNumberRegisterActivity) {
                    pnsc = (PhoneNumberRegisterActivity) activity;
                }
                switch(exception.getError()){
                    case MissMatchedVerificationCode:
                        logger.warning("Verification code invalid.");

                        if (pnsc != null) {
                            pnsc.setViewStatus(RegisterStatus.VerificationCodeInvalid);
                        }
                        break;

                    case DecodeTokenFailed:
                        logger.error("Decode token failed.");
                        // fall through to next

                    case TokenWasExpired:
                        logger.warning("Verification code expired.");

                        if (pnsc != null) {
                            // Clearing the deadline first keeps onResume from restarting the
                            // countdown. onExpireCountDownFinish then shows the expired state and
                            // drops the token.
                            pnsc.stopExpireCountDown();
                            pnsc.onExpireCountDownFinish();
                        }
                        break;

                    case DependentServiceError:
                        logger.error("Error from dependent services.");
                        // Returns false like the default case, only with its own error log line.
                        ret = false;
                        break;
                    default:
                        ret = false;
                        break;
                }
            }else {
                ret = false;
            }
            return ret;
        }
    }
}
