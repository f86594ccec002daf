/*
 * Shows a lock screen that either checks the stored app lock or enrolls a new one, depending on
 * the int extra under _MODE. In the confirm mode, the stored lock type in mSecurity picks a PIN
 * pad, a password field or the system screen-lock prompt, with optional fingerprint and voice
 * entry. The enroll modes take a PIN or password twice, holding the first entry in
 * mSecurity.mPassword until the second matches. Every success path goes through completeAction,
 * which saves any new lock and calls finishActivity to return RESULT_OK. The forgot-PIN/password
 * links run a timed request kept in Pref under IS_REQUESTING and REQUESTED_ON; once the wait has
 * passed, a random numeric credential is stored and mailed to the registered address.
 */
package main.java.com.selvavia._new_ui.data_security;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.widget.CardView;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.selvavia.speech.synthesis.ModuleManager;
import com.johnnysapp.R;

import java.security.SecureRandom;
import java.util.Date;
import java.util.StringTokenizer;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FingerprintHandler;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.license.Updates;
import main.java.com.selvavia._new_ui.module_login.Activity_Login;
import main.java.com.selvavia._new_ui.module_memocard.MEMOcard;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.static_fx.StaticFxs;

import net.gotev.speech.ui.SpeechProgressView;

/**
 * context, Db, REQ_UNLOCK, RES_CANCEL, showFocus and hideFocus are not declared in this class and
 * come from the ActivityEx hierarchy.
 */
public class Activity_DataSecurity_Confirm extends ActivityEx {
    /**
     * MODE_CONFIRM is the default when the caller passes no mode. The other five modes set up a
     * new lock instead of checking the stored one.
     */
    public static final int MODE_CONFIRM = 1, MODE_NEW_PIN = 2, MODE_NEW_PIN_CONFIRM = 3, MODE_NEW_PASSWORD = 4, MODE_NEW_PASSWORD_CONFIRM = 5, MODE_NEW_SCREEN_LOCK = 6;
    public static final String _MODE = "mode";

    PinEntryEditText edPIN;
    EditText edPassword;
    LinearLayout llPIN, llPassword, llFingerPrint;
    TextView tvTitlePIN, tvForgotPIN, tvTitlePassword, tvForgotPassword, tvListen;
    ImageButton btnStartListen, btnStopListen;
    CardView cvSpeechProgress;
    SpeechProgressView progress;

    /**
     * Shared by every step: prepareView reads mStatus and mMode, and the confirm checks compare
     * against mPassword. During enrollment, mPassword is overwritten in memory with the first
     * entry and only persisted when completeAction calls save.
     */
    Activity_DataSecurity.Security mSecurity;
    /**
     * Routes completeAction, onBackPressed and the confirm menu item. The prepareNew methods keep
     * it in step with which of the two enrollment steps is showing.
     */
    int mMode = MODE_CONFIRM;

    /**
     * Started only by prepareFingerPrint and stopped in onDestroy.
     */
    FingerprintHandler fingerprintHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_security_confirm);
        // The Up arrow is handled in onOptionsItemSelected the same way as the back key.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        llPIN = findViewById(R.id.llPIN);
        edPIN = findViewById(R.id.edPIN);
        tvTitlePIN = findViewById(R.id.tvTitlePIN);
        tvForgotPIN = findViewById(R.id.tvForgotPIN);

        llPassword = findViewById(R.id.llPassword);
        edPassword = findViewById(R.id.edPassword);
        tvTitlePassword = findViewById(R.id.tvTitlePassword);
        tvForgotPassword = findViewById(R.id.tvForgotPassword);

        llFingerPrint = findViewById(R.id.llFingerPrint);

        cvSpeechProgress = findViewById(R.id.cvSpeechProgress);
        progress = findViewById(R.id.progress);
        tvListen = findViewById(R.id.tvListen);
        btnStopListen = findViewById(R.id.btnStopListen);
        btnStartListen = findViewById(R.id.btnStartListen);
        // The speech card stays hidden until startVoiceEx shows it. stopVoice hides only the
        // progress and prompt inside it.
        cvSpeechProgress.setVisibility(View.GONE);

        tvForgotPIN.setPaintFlags(tvForgotPIN.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        tvForgotPassword.setPaintFlags(tvForgotPIN.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        // mSecurity, mMode and fingerprintHandler must all be set before prepareView, because it
        // reads the first two and may start the third.
        mSecurity = Activity_DataSecurity.Security.init(context);

        mMode = getIntent().getIntExtra(_MODE, MODE_CONFIRM);
        fingerprintHandler = new FingerprintHandler(context);
        prepareView();
    }

    private void prepareView() {
        try {
            /* check mode and redirect to respective screen */
            switch (mMode) {
                case MODE_NEW_PIN:
                    prepareNewPIN(false);
                    return;
                case MODE_NEW_PIN_CONFIRM:
                    prepareNewPIN(true);
                    return;
                case MODE_NEW_PASSWORD:
                    prepareNewPassword(false);
                    return;
                case MODE_NEW_PASSWORD_CONFIRM:
                    prepareNewPassword(true);
                    return;
                case MODE_NEW_SCREEN_LOCK:
                    prepareConfirmScreenLock();
                    return;
            }


            /* check module password status */
            if (!mSecurity.mStatus) {
                finishActivity();
                return;
            }
            /* check mode */
            switch (mSecurity.mMode) {
                case "APPLOCK_MODE_PASSWORD":
                    prepareConfirmPassword();
                    prepareVoiceCommand();
                    break;
                case "APPLOCK_MODE_PIN":
                    prepareConfirmPIN();
                    prepareVoiceCommand();
                    break;
                case "APPLOCK_MODE_SCREEN":
                    prepareConfirmScreenLock();
                    break;

                default:
                    finishActivity();
            }
        } catch (Exception ex) {
            Log.e("prepareView", ex.toString());
        }
    }

    private void prepareVoiceCommand() {
        try {
            // Voice runs only when the caller set the VOICE extra to true. Otherwise mVoiceHelper
            // stays null, and stopVoice and onResume skip it.
            boolean start = getIntent().getBooleanExtra("VOICE", false);
            if (!start) return;

            // Errors and the end of listening only stop the listener. onClose also finishes the
            // activity without calling setResult.
            mVoiceHelper = new VoiceHelper(this, progress, tvListen, new VoiceHelper.OnEvents() {
                @Override
                public void onError() {
                    stopVoice();
                }

                @Override
                public void onFinish() {
                    stopVoice();
                }

                @Override
                public void onClose() {
                    stopVoice();
                    finish();
                }

                @Override
                public boolean validatePwd(String pwd) {
                    // In PIN mode only the numeric form of the speech is accepted. For example,
                    // "12-34" becomes "1234" and matches a stored PIN of 1234. In password mode
                    // the text is first compared with spaces and hyphens removed, so "ab c-d"
                    // matches "abcd", and the numeric form is tried second.
                    if (pwd == null || pwd.isEmpty()) return false;

                    if (mSecurity.mMode.equalsIgnoreCase("APPLOCK_MODE_PIN")) {
                        if (getNumberEquivalent(pwd).equals(mSecurity.mPassword)) {
                            completeAction();
                            return true;
                        }
                        return false;
                    }

                    if (pwd.replace(" ", "").replace("-", "").trim().equals(mSecurity.mPassword)) {
                        completeAction();
                        return true;
                    }
                    if (getNumberEquivalent(pwd).equals(mSecurity.mPassword)) {
                        completeAction();
                        return true;
                    }
                    return false;
                }

                // First tries the whole input with spaces and hyphens removed. If that is already
                // all digits it is returned as typed, keeping leading zeros. If it otherwise
                // converts, its integer text is the result. Otherwise each whitespace token is converted on its own and the
                // pieces are joined; tokens that do not convert are kept as typed. On any
                // exception the raw input is returned.
                private String getNumberEquivalent(String spoken) {
                    String retValue = "", token;

                    try {
                        String plain = spoken.replace(" ", "").replace("-", "").trim();
                        if (plain.matches("\\d+")) return plain;
                        Integer res = ModuleManager.tryStringToInteger(plain);
                        if (res != null) return String.valueOf(res);

                        StringTokenizer st = new StringTokenizer(spoken.trim());
                        while (st.hasMoreTokens()) {
                            token = st.nextToken();
                            res = ModuleManager.tryStringToInteger(token.trim());
                            retValue += (res == null ? token.trim() : String.valueOf(res));
                        }
                    } catch (Exception ex) {
                        retValue = spoken;
                    }
                    return retValue;
                }
            });
        } catch (Exception ex) {
        }
    }

    /**
     * Does nothing when voice was never set up. It is called from onPause, onDestroy, the voice
     * callbacks and every click except the start controls.
     */
    public void stopVoice() {
        try {
            if (mVoiceHelper == null) return;
            mVoiceHelper.stop();
            tvListen.setText("");
            progress.setVisibility(View.GONE);
            tvListen.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    private void startVoice() {
        try {
            // When speech cannot work on this device, the helper is dropped so onResume never
            // retries it.
            if (!mVoiceHelper.possible()) {
                mVoiceHelper = null;
                cvSpeechProgress.setVisibility(View.GONE);
                return;
            }
            // Without record permission, the permission is requested and this method runs again
            // from the callback if it was granted. A refusal drops the helper and hides the card.
            if (!mVoiceHelper.enabled()) {
                PermissionManager.getInstance(this).set(new PermissionManager.AfterPermissions() {
                    @Override
                    public void afterResult(int requestCode) {
                        if (mVoiceHelper.enabled()) {
                            startVoice();
                        } else {
                            mVoiceHelper = null;
                            cvSpeechProgress.setVisibility(View.GONE);
                        }
                    }
                }).request(PermissionManager.PERMISSION_RECORD);
                return;
            }

            // A one-shot 200 ms timer defers startVoiceEx to a later main-thread callback instead
            // of starting in this call.
            new CountDownTimer(200, 200) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    startVoiceEx();
                }
            }.start();
        } catch (Exception e) {
        }
    }

    /**
     * Shows the card, progress bar and prompt before resuming the listener, so the user sees the
     * prompt while it listens.
     */
    public void startVoiceEx() {
        try {
            cvSpeechProgress.setVisibility(View.VISIBLE);
            tvListen.setText("please speak...");
            progress.setVisibility(View.VISIBLE);
            tvListen.setVisibility(View.VISIBLE);
            mVoiceHelper.resume();
        } catch (Exception e) {
        }
    }

    /**
     * mMode is set first because completeAction, onBackPressed and the confirm menu item all
     * branch on it. The listener is registered again on each call so it captures the current
     * confirm flag.
     */
    private void prepareNewPIN(final boolean confirm) {
        try {
            mMode = confirm ? MODE_NEW_PIN_CONFIRM : MODE_NEW_PIN;
            llPIN.setVisibility(View.VISIBLE);
            llPassword.setVisibility(View.GONE);
            llFingerPrint.setVisibility(View.GONE);

            tvTitlePIN.setText(confirm ? R.string.label_confirm_new_pin : R.string.label_new_pin);
            tvForgotPIN.setVisibility(View.GONE);
            edPIN.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    actionNewPIN(confirm);
                }
            });
            // The field is cleared for the next entry. Focus is requested 100 ms later, on a
            // posted callback.
            edPIN.setText(null);
            edPIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFocus(edPIN);
                }
            }, 100);
        } catch (Exception ex) {
            Log.e("prepareNewPIN", ex.toString());
        }
    }

    /**
     * The first step only records the entry and moves to the confirm step. The confirm step
     * compares the second entry with the first. For example, 1234 then 1243 shows a mismatch and
     * clears the field after one second; mPassword still holds 1234, so the retry is compared
     * against it.
     */
    private void actionNewPIN(boolean confirm) {
        if (confirm) /* compare both are same or not */ {
            if (edPIN.getText().toString().equals(mSecurity.mPassword)) {
                completeAction();
            } else {
                Toast.makeText(context, R.string.msg_pin_not_match, Toast.LENGTH_SHORT).show();
                edPIN.setError(true);
                edPIN.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        edPIN.setText(null);
                        showFocus(edPIN);
                    }
                }, 1000);
            }
        } else {
            // Held only in memory. Nothing is saved until the confirm step matches and
            // completeAction runs.
            mSecurity.mPassword = edPIN.getText().toString();
            prepareNewPIN(true);
        }
    }

    /**
     * Same two-step flow as prepareNewPIN, but the entry is submitted through the keyboard action
     * instead of the PIN pad filling up.
     */
    private void prepareNewPassword(final boolean confirm) {
        try {
            mMode = confirm ? MODE_NEW_PASSWORD_CONFIRM : MODE_NEW_PASSWORD;
            llPassword.setVisibility(View.VISIBLE);
            llPIN.setVisibility(View.GONE);
            llFingerPrint.setVisibility(View.GONE);

            tvTitlePassword.setText(confirm ? R.string.label_confirm_new_password : R.string.label_new_password);
            tvForgotPassword.setVisibility(View.GONE);
            edPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // Either the layout's loginAction id or the Go key submits. Other editor
                    // actions return false, so the keyboard handles them itself.
                    if (actionId == R.id.loginAction || actionId == EditorInfo.IME_ACTION_GO) {
                        actionNewPassword(confirm);
                        return true;
                    }
                    return false;
                }
            });
            edPassword.setText(null);
            edPassword.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFocus(edPassword);
                }
            }, 100);
        } catch (Exception ex) {
            Log.e("prepareNewPassword", ex.toString());
        }
    }

    /**
     * Mirrors actionNewPIN for text passwords: the first entry is stored in mSecurity.mPassword,
     * and the second must equal it exactly, including case.
     */
    private void actionNewPassword(boolean confirm) {
        if (confirm) /* compare both are same or not */ {
            if (edPassword.getText().toString().equals(mSecurity.mPassword)) {
                completeAction();
            } else {
                Toast.makeText(context, R.string.msg_pin_not_match, Toast.LENGTH_SHORT).show();
                edPassword.setError(Lang.getString(context, R.string.msg_pin_not_match));
                edPassword.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        edPassword.setText(null);
                        showFocus(edPassword);
                    }
                }, 1000);
            }
        } else {
            mSecurity.mPassword = edPassword.getText().toString();
            prepareNewPassword(true);
        }
    }

    /**
     * Leaves mMode at MODE_CONFIRM, so completeAction skips its enrollment cases and only
     * finishes.
     */
    private void prepareConfirmPIN() {
        try {
            llPIN.setVisibility(View.VISIBLE);
            llPassword.setVisibility(View.GONE);

            prepareFingerPrint();

            edPIN.setOnPinEnteredListener(new PinEntryEditText.OnPinEnteredListener() {
                @Override
                public void onPinEntered(CharSequence str) {
                    actionConfirmPIN();
                }
            });
            edPIN.setText(null);
            edPIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFocus(edPIN);
                }
            }, 100);
        } catch (Exception ex) {
            Log.e("prepareConfirmPIN", ex.toString());
        }
    }

    /**
     * A wrong PIN shows an error and a toast, then clears the field after one second. No failure
     * count is kept, so the user can retry at once.
     */
    private void actionConfirmPIN() {
        /* check pin and finish */
        if (edPIN.getText().toString().equals(mSecurity.mPassword)) {
            completeAction();
        } else {
            edPIN.setError(true);
            Toast.makeText(context, R.string.msg_invalid_pin_try, Toast.LENGTH_SHORT).show();
            edPIN.postDelayed(new Runnable() {
                @Override
                public void run() {
                    edPIN.setText(null);
                    showFocus(edPIN);
                }
            }, 1000);
        }
    }

    private void prepareConfirmPassword() {
        try {
            llPassword.setVisibility(View.VISIBLE);
            llPIN.setVisibility(View.GONE);
            prepareFingerPrint();

            edPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    if (actionId == R.id.loginAction || actionId == EditorInfo.IME_ACTION_GO) {
                        actionConfirmPassword();
                        return true;
                    }
                    return false;
                }
            });
            edPassword.setText(null);
            edPassword.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFocus(edPassword);
                }
            }, 100);
        } catch (Exception ex) {
            Log.e("prepareConfirmPassword", ex.toString());
        }
    }

    /**
     * An exact, case-sensitive match against the stored password. A mismatch clears the field
     * after one second.
     */
    private void actionConfirmPassword() {
        /* check password and finish */
        if (edPassword.getText().toString().equals(mSecurity.mPassword)) {
            completeAction();
        } else {
            edPassword.setError(Lang.getString(context, R.string.msg_invalid_password_try));
            Toast.makeText(context, R.string.msg_invalid_password_try, Toast.LENGTH_SHORT).show();
            edPassword.postDelayed(new Runnable() {
                @Override
                public void run() {
                    edPassword.setText(null);
                    showFocus(edPassword);
                }
            }, 1000);
        }
    }

    /**
     * Both flags must be true. A recognized fingerprint runs completeAction, the same as typing
     * the right PIN or password.
     */
    private void prepareFingerPrint() {
        if (mSecurity.mFingerPrintUnlock && mSecurity.mUseFingerPrint) {
            llFingerPrint.setVisibility(View.VISIBLE);
            fingerprintHandler.start(new Runnable() {
                @Override
                public void run() {
                    completeAction();
                }
            });
        } else {
            llFingerPrint.setVisibility(View.GONE);
        }
    }

    private void prepareConfirmScreenLock() {
        try {
            // On API 21 and up the system credential screen is launched with request code REQ_UNLOCK,
            // which onActivityResult matches.
            if (PermissionManager.is21()) {
                KeyguardManager km = (KeyguardManager) context.getSystemService(KEYGUARD_SERVICE);
                Intent authIntent = km.createConfirmDeviceCredentialIntent("Confirm Security", "Confirm your screen lock pattern, PIN or password.");
                // KeyguardManager returns null when the device has no secure lock set, so there is
                // nothing to confirm and the caller gets RESULT_CANCELED.
                if (authIntent == null) {
                    hideFocus(edPassword);
                    setResult(Activity.RESULT_CANCELED, getIntent());
                    finish();
                    return;
                }
                startActivityForResult(authIntent, REQ_UNLOCK);
            } else {
                // Below API 21 this intent is unavailable, so the step returns RESULT_OK without
                // asking for the screen lock.
                hideFocus(edPassword);
                setResult(Activity.RESULT_OK, getIntent());
                finish();
            }
        } catch (Exception ex) {
            Log.e("prepareConfirmScreenLock", ex.toString());
        }
    }

    /**
     * In the three enrollment groups, the lock is switched on, its type string is set and the
     * settings are saved before finishing. In confirm mode the first switch falls through, and the
     * activity finishes only for a known type string; any other value leaves it open.
     */
    private void completeAction() {
        switch (mMode) {
            case MODE_NEW_PIN:
            case MODE_NEW_PIN_CONFIRM:
                mSecurity.mStatus = true;
                mSecurity.mMode = "APPLOCK_MODE_PIN";
                mSecurity.save();
                finishActivity();
                return;
            case MODE_NEW_PASSWORD:
            case MODE_NEW_PASSWORD_CONFIRM:
                mSecurity.mStatus = true;
                mSecurity.mMode = "APPLOCK_MODE_PASSWORD";
                mSecurity.save();
                finishActivity();
                return;
            case MODE_NEW_SCREEN_LOCK:
                mSecurity.mStatus = true;
                mSecurity.mMode = "APPLOCK_MODE_SCREEN";
                mSecurity.save();
                finishActivity();
                return;
        }

        switch (mSecurity.mMode) {
            case "APPLOCK_MODE_PIN":
            case "APPLOCK_MODE_PASSWORD":
            case "APPLOCK_MODE_SCREEN":
                finishActivity();
                return;
        }
    }

    /**
     * Module unlocking applies only in confirm mode and only when the caller set UNLOCK. The
     * MODULE extra names what Activity_DataSecurity.unlockModule releases. Every path returns
     * RESULT_OK with the original intent.
     */
    private void finishActivity() {
        if (mMode == MODE_CONFIRM) {
            boolean unlockModule = getIntent().getBooleanExtra("UNLOCK", false);
            if (unlockModule) {
                String module = getIntent().getStringExtra("MODULE");
                Activity_DataSecurity.unlockModule(context, module);
            }
        }
        hideFocus(edPassword);
        setResult(Activity.RESULT_OK, getIntent());
        finish();
    }

    /**
     * The first switch stops listening for any view other than the progress view and the start and
     * stop buttons. A tap on a forgot link therefore stops voice before the second switch opens
     * the forgot flow.
     */
    public void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.progress: {
                    startVoice();
                }
                break;
                case R.id.btnStartListen: {
                    startVoice();
                }
                break;
                case R.id.btnStopListen: {
                    stopVoice();
                }
                break;
                default: {
                    stopVoice();
                }
            }
        } catch (Exception ex) {
            Log.e("onClick", ex.toString());
        }

        switch (v.getId()) {
            case R.id.tvForgotPIN:
                forgotPIN();
                break;
            case R.id.tvForgotPassword:
                forgotPassword();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ja_menu_confirm_cancel, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Confirm routes by mMode for enrollment, then by the stored lock type for checks. A screen
     * lock has no typed entry, so confirm does nothing for it. Every path returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
            case R.id.action_cancel:
                onBackPressed();
                break;
            case R.id.action_confirm:
                switch (mMode) {
                    case MODE_NEW_PIN:
                        actionNewPIN(false);
                        return false;
                    case MODE_NEW_PIN_CONFIRM:
                        actionNewPIN(true);
                        return false;
                    case MODE_NEW_PASSWORD:
                        actionNewPassword(false);
                        return false;
                    case MODE_NEW_PASSWORD_CONFIRM:
                        actionNewPassword(true);
                        return false;
                }

                switch (mSecurity.mMode) {
                    case "APPLOCK_MODE_PIN":
                        actionConfirmPIN();
                        return false;
                    case "APPLOCK_MODE_PASSWORD":
                        actionConfirmPassword();
                        return false;
                }
                break;
        }

        return false;
    }

    /**
     * From a confirm step, back returns to the first entry step instead of closing. The first
     * entry left in mPassword is replaced by the next submission. Otherwise the caller receives
     * RES_CANCEL.
     */
    @Override
    public void onBackPressed() {
        if (mMode == MODE_NEW_PIN_CONFIRM) {
            prepareNewPIN(false);
            return;
        } else if (mMode == MODE_NEW_PASSWORD_CONFIRM) {
            prepareNewPassword(false);
            return;
        }

        hideFocus(edPassword);
        setResult(RES_CANCEL, getIntent());
        finish();
    }

    /**
     * Listening stops on pause; it is restarted from onResume if the helper still exists and is
     * not started.
     */
    @Override
    public void onPause() {
        stopVoice();
        setActive(false);
        super.onPause();
    }

    /**
     * Keeps or releases the screen-on window flag. In this class it is only called with false.
     */
    private void setActive(boolean state) {
        try {
            if (state) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDestroy() {
        stopVoice();
        fingerprintHandler.stop();
        hideFocus(edPassword);
        super.onDestroy();
    }

    /**
     * onResume also runs right after onCreate, so with fingerprint use on, prepareView runs a
     * second time. That rebuilds the PIN or password view and starts fingerprint listening again,
     * including after returning from the background.
     */
    @Override
    public void onResume() {
        try {
            if (mMode == MODE_CONFIRM && !mSecurity.mMode.equals("APPLOCK_MODE_SCREEN"))
                if (mSecurity.mUseFingerPrint)
                    prepareView();
        } catch (Exception ex) {
            Log.e("onResume", ex.toString());
        }

        try {
            // Retries voice each time the activity resumes while a helper exists and is not yet
            // listening. This covers the first show and coming back from the permission dialog.
            if (mVoiceHelper != null && !mVoiceHelper.started) {
                startVoice();
            }
        } catch (Exception ex) {
        }
        super.onResume();
    }

    /**
     * A result for REQ_UNLOCK either completes, which in MODE_NEW_SCREEN_LOCK saves the
     * screen-lock type, or passes the system result code back to the caller. Any other request
     * code rebuilds the view.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_UNLOCK) {
            if (resultCode == RESULT_OK) {
                completeAction();
            } else {
                hideFocus(edPassword);
                setResult(resultCode, getIntent());
                finish();
            }
        } else {
            prepareView();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Needs a network connection and a registered email address before any reset request is made.
     */
    private void forgotPIN() {
        if (!checkRegistration()) return;

        forgotPINorPWD("PIN");
    }

    private void forgotPassword() {
        if (!checkRegistration()) return;

        forgotPINorPWD("PASSWORD");
    }

    /**
     * Returns false with no message when offline. With no stored P_EMAIL, it opens Activity_Login
     * with FORCE true and SHOW_WARNING false and shows a toast. Any exception is logged and also
     * returns false.
     */
    private boolean checkRegistration() {
        try {
            if (!Http.checkConnection(context)) return false;

            String pEMail = Settings.getString(context, Db, "P_EMAIL");
            if (pEMail == null) pEMail = "";
            if (pEMail.equals("")) {
                Intent i = new Intent(context, Activity_Login.class);
                i.putExtra("FORCE", true);
                i.putExtra("SHOW_WARNING", false);
                context.startActivity(i);
                MsgHelper.ToastIt(Lang.getString(context, R.string.msg_please_register_to_reset_pwd));
                return false;
            }

            return true;
        } catch (Exception ex) {
            Log.e("checkRegistration", ex.toString());
        }
        return false;
    }

    /**
     * Whenever user requests for a password then this method get called to decide
     * actions like to send password or to start new request or to notify waiting
     * time.
     */
    private void forgotPINorPWD(final String what) {
        /* check if user has initiated request then get remaining time and display accordingly */
        if (Pref.init(context).getBoolean("IS_REQUESTING", false)) {
            /* time after which the current request can be served */
            Date dtForCurrentPeriod = DateUtils.addDateTime(Pref.init(context).getString("REQUESTED_ON", ""), FORGOT_PWD_WAIT_TIME, "M");
            /* time after which the current request expires */
            Date dtForResponseTime = DateUtils.addDateTime(Pref.init(context).getString("REQUESTED_ON", ""), FORGOT_PWD_WAIT_EXPIRY, "M");

            /* check request and response time */
            if (DateUtils.getDateTime().after(dtForCurrentPeriod) && DateUtils.getDateTime().before(dtForResponseTime)) {
                // Reached only when now is strictly after REQUESTED_ON plus FORGOT_PWD_WAIT_TIME
                // and before REQUESTED_ON plus FORGOT_PWD_WAIT_EXPIRY minutes. With the defaults
                // and a request at 10:00, the window is 12:00 to 16:00, so a tap at 12:30 offers
                // the new credential.
                showRequestNowMessage(what);
                return;
            }

            /* request has expired */
            if (DateUtils.getDateTime().after(dtForResponseTime)) {
                /* reset request information */
                Pref.init(context).setBoolean("IS_REQUESTING", false);
                // Once past expiry, for example 16:30 in the 10:00 case, the request is cleared
                // and control falls through to offer a fresh request.
                Pref.init(context).setString("REQUESTED_ON", DateUtils.getDateTimeStr());
            }
            /* waiting period, inform user */
            else {
                // Before the wait ends, for example 11:00 in the 10:00 case, only the wait dialog
                // is shown. A time exactly at expiry is neither before nor after it and also lands
                // here.
                showWaitMessage(what);
                return;
            }
        }

        /* check if pin or password request */
        int msgId = what.equals("PASSWORD") ? R.string.msg_request_new_password : R.string.msg_request_new_pin;

        /* this is new request */
        (new android.app.AlertDialog.Builder(context)).setTitle(R.string.action_confirm)
                .setMessage(Lang.getString(context, msgId, FORGOT_PWD_WAIT_TIME))
                .setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    // Only OK starts the request; Cancel closes the dialog and leaves the stored
                    // request state unchanged.
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        initiateRequest(what);
                    }
                })
                .setNegativeButton(R.string.action_cancel, null)
                .show();
    }

    /**
     * The flag and timestamp are stored before the mail is sent, so the wait dialog shown at the
     * end computes its ready time from this request. The address and name default to empty strings
     * when missing.
     */
    private void initiateRequest(final String what) {
        /* set request information */
        Pref.init(context).setBoolean("IS_REQUESTING", true);
        Pref.init(context).setString("REQUESTED_ON", DateUtils.getDateTimeStr());

        String pEMail = Settings.getString(context, Db, "P_EMAIL");
        if (pEMail == null) pEMail = "";

        String pFullName = Settings.getString(context, Db, "P_FULLNAME");
        if (pFullName == null) pFullName = "";

        Updates.getInstance(context).sendMailTo(pEMail, pFullName, "Reset " + what, "Hello, your request to reset " + what + " is received on " + DateUtils.getDateTimeStr());

        showWaitMessage(what);
    }

    /**
     * The ready time shown is REQUESTED_ON plus FORGOT_PWD_WAIT_TIME minutes, in local time.
     * Cancel request clears the flag and stamps REQUESTED_ON with the current time.
     */
    private void showWaitMessage(final String what) {
        int msgId = what.equals("PASSWORD") ? R.string.msg_request_confirm : R.string.msg_request_confirm_pin;
        int toastId = what.equals("PASSWORD") ? R.string.msg_request_cancelled : R.string.msg_request_cancelled_pin;

        String lastDate = DateUtils.getLocalDateTime(DateUtils.addDateTime(Pref.init(context).getString("REQUESTED_ON", ""), FORGOT_PWD_WAIT_TIME, "M"));
        (new android.app.AlertDialog.Builder(context))
                .setTitle(R.string.action_done)
                .setMessage(Lang.getString(context, msgId, lastDate))
                .setPositiveButton(R.string.action_ok, null)
                .setNeutralButton(R.string.action_cancel_request, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        /* reset request information */
                        Pref.init(context).setBoolean("IS_REQUESTING", false);
                        Pref.init(context).setString("REQUESTED_ON", DateUtils.getDateTimeStr());
                        MsgHelper.ToastIt(Lang.getString(context, toastId));
                    }
                })
                .show();
    }

    /**
     * The positive button issues the new credential at once. The neutral button cancels the
     * pending request the same way as in showWaitMessage.
     */
    private void showRequestNowMessage(final String what) {
        int infoId = what.equals("PASSWORD") ? R.string.msg_request_ready : R.string.msg_request_ready_pin;
        int actionId = what.equals("PASSWORD") ? R.string.action_get_password_now : R.string.action_get_pin_now;
        int toastId = what.equals("PASSWORD") ? R.string.msg_request_cancelled : R.string.msg_request_cancelled_pin;
        (new android.app.AlertDialog.Builder(context))
                .setTitle(R.string.action_done)
                .setMessage(infoId)
                .setPositiveButton(actionId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        generateAndSendAPassword(what);
                    }
                })
                .setNeutralButton(R.string.action_cancel_request, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        /* reset request information */
                        Pref.init(context).setBoolean("IS_REQUESTING", false);
                        Pref.init(context).setString("REQUESTED_ON", DateUtils.getDateTimeStr());
                        MsgHelper.ToastIt(Lang.getString(context, toastId));
                    }
                })
                .show();
    }

    /**
     * The new value is written encrypted under APPLOCK_PASSWORD and also copied into
     * mSecurity.mPassword. The next entry on this screen is then checked against it without
     * reloading.
     */
    private void generateAndSendAPassword(String what) {
        String pEMail = Settings.getString(context, Db, "P_EMAIL");
        if (pEMail == null) pEMail = "";

        String pFullName = Settings.getString(context, Db, "P_FULLNAME");
        if (pFullName == null) pFullName = "";

        // PASSWORD gets 8 digits and anything else, meaning PIN, gets 4, so a reset password is
        // always numeric.
        int digits = what.equals("PASSWORD") ? 8 : 4;
        String newPwd = randomDigits(digits);

        /* set application lock password */
        Settings setting = new Settings(context, ActivityEx.Db);
        setting.setSetting("APPLOCK_PASSWORD", MEMOcard.encryptContent(newPwd));
        mSecurity.mPassword = newPwd;

        /* generate and send mail */
        Updates.getInstance(context).sendMailTo(pEMail, pFullName, "Reset " + what, "Hello " + pFullName + ", your new " + what + " is " + newPwd);
        MsgHelper.ToastIt("Temporary " + what + " is sent to your registered email id.");

        /* reset request information */
        Pref.init(context).setBoolean("IS_REQUESTING", false);
        Pref.init(context).setString("REQUESTED_ON", DateUtils.getDateTimeStr());
    }

    /**
     * Each position is an independent SecureRandom digit from 0 to 9, so the result always has
     * exactly the requested length and may start with zero, for example "0381" for 4 digits.
     */
    private static String randomDigits(int digits) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(digits);
        for (int i = 0; i < digits; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    /**
     * Public and static, so it is shared by every instance and can be changed from outside. It is
     * passed with unit "M" to DateUtils.addDateTime; 2 * 60 is 120.
     */
    public static int FORGOT_PWD_WAIT_TIME = 2 * 60;// minutes to wait before a forgot password request can be served
    /**
     * 6 * 60 is 360. It must stay above FORGOT_PWD_WAIT_TIME, or the ready window in
     * forgotPINorPWD never opens.
     */
    public static int FORGOT_PWD_WAIT_EXPIRY = 6 * 60;// minutes after which an unserved request expires
    /**
     * Non-null only after prepareVoiceCommand runs with VOICE set. It is reset to null when speech
     * is impossible or record permission is refused.
     */
    private VoiceHelper mVoiceHelper = null;
}
