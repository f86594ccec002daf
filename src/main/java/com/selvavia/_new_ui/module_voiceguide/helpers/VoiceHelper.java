/*
 * Wires a voice-command panel in a layout to a pluggable _VoiceHelper that does the actual
 * listening, and to a NotificationAlert used when voice input is not. The views are looked up
 * either in a given fragment view or in the activity. Click handlers on them show the progress
 * area and call resumeEx or stop on the plugged helper, and the panel is shown only when
 * possible() reports a usable connection. startNotification chooses between listening (when
 * possible and enabled) and the alert, and onPause and onResume tie both to the host's lifecycle.
 * The helper must be plugged in, through the class-taking constructor or setVoiceHelper, before
 * the buttons or startNotification use it, and most methods catch and drop their exceptions.
 */
package main.java.com.selvavia._new_ui.module_voiceguide.helpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.static_fx.TestMode;

import net.gotev.speech.SpeechAndVoice;
import net.gotev.speech.ui.SpeechProgressView;

public class VoiceHelper {
    public final ActivityEx mActivity;
    public NotificationAlert mNotificationAlert;
    public Settings mSettings;
    /**
     * Does the listening; it stays null until the class-taking constructor or setVoiceHelper
     * supplies it, yet the click handlers, startNotification and onPause call through it.
     */
    public _VoiceHelper mVoiceHelper;
    /**
     * Handed with tvListen to the plugged helper's init, so they must be looked up before init
     * runs.
     */
    public SpeechProgressView progress;
    public LinearLayout llVoiceCommands;
    public LinearLayout lvSpeechProgress;
    public TextView tvListen;
    ImageButton imgSpeechStarter;
    ImageView imgSpeechStarter2;
    Button btnStopListen;
    TextView tvExamplesText;

    public VoiceHelper(ActivityEx activity, NotificationAlert notificationAlert) {
        mActivity = activity;
        mNotificationAlert = notificationAlert;
        initView(null);
    }

    public VoiceHelper(ActivityEx activity, NotificationAlert notificationAlert, View view) {
        mActivity = activity;
        mNotificationAlert = notificationAlert;
        initView(view);
    }

    /**
     * Views are found before the helper is instantiated through cls's no-argument constructor, so
     * init receives the looked-up progress view and tvListen; if instantiation throws,
     * mVoiceHelper stays null and the error is only printed.
     */
    public <T extends _VoiceHelper> VoiceHelper(ActivityEx activity, NotificationAlert notificationAlert, Class<T> cls) {
        mActivity = activity;
        mNotificationAlert = notificationAlert;
        try {
            initView(null);
            mVoiceHelper = cls.newInstance();
            mVoiceHelper.init(this, mActivity, progress, tvListen, mNotificationAlert);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Settings is created first, so enabled() can read it even when a view lookup fails; if any
     * view is missing, the first call on it throws and the rest of the wiring is skipped.
     */
    private void initView(View fragmentView) {
        try {
            mSettings = new Settings(mActivity, ActivityEx.Db);
            if (fragmentView != null) {
                llVoiceCommands = fragmentView.findViewById(R.id.llVoiceCommands);
                lvSpeechProgress = fragmentView.findViewById(R.id.lvSpeechProgress);
                progress = fragmentView.findViewById(R.id.progress);
                tvListen = fragmentView.findViewById(R.id.tvListen);
                imgSpeechStarter = fragmentView.findViewById(R.id.imgSpeechStarter);
                imgSpeechStarter2 = fragmentView.findViewById(R.id.imgSpeechStarter2);
                btnStopListen = fragmentView.findViewById(R.id.btnStopListen);
                tvExamplesText = fragmentView.findViewById(R.id.tvExamplesText);
            }
            else {
                llVoiceCommands = mActivity.findViewById(R.id.llVoiceCommands);
                lvSpeechProgress = mActivity.findViewById(R.id.lvSpeechProgress);
                progress = mActivity.findViewById(R.id.progress);
                tvListen = mActivity.findViewById(R.id.tvListen);
                imgSpeechStarter = mActivity.findViewById(R.id.imgSpeechStarter);
                imgSpeechStarter2 = mActivity.findViewById(R.id.imgSpeechStarter2);
                btnStopListen = mActivity.findViewById(R.id.btnStopListen);
                tvExamplesText = mActivity.findViewById(R.id.tvExamplesText);
            }
            // The progress area starts hidden and is shown only while listening.
            lvSpeechProgress.setVisibility(View.GONE);
            // Both starter images act alike: hide the starter, show progress, then resume
            // listening through the plugged helper.
            imgSpeechStarter.setOnClickListener(view -> {
                showHideVoiceButton(false);
                lvSpeechProgress.setVisibility(View.VISIBLE);
                mVoiceHelper.resumeEx();
            });
            imgSpeechStarter2.setOnClickListener(view -> {
                showHideVoiceButton(false);
                lvSpeechProgress.setVisibility(View.VISIBLE);
                mVoiceHelper.resumeEx();
            });
            // Reverses the starters' steps: stop listening, show the starter again (if still
            // possible) and hide progress.
            btnStopListen.setOnClickListener(view -> {
                mVoiceHelper.stop();
                showHideVoiceButton(true);
                lvSpeechProgress.setVisibility(View.GONE);
            });
            // Visible only when possible(), that is, test mode allows it and a network is
            // connected.
            llVoiceCommands.setVisibility(possible() ? View.VISIBLE : View.GONE);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Replaces the helper and runs its init with this instance's views; used after the two
     * constructors that do not take a class.
     */
    public void setVoiceHelper(_VoiceHelper voiceHelper) {
        try {
            mVoiceHelper = voiceHelper;
            mVoiceHelper.init(this, mActivity, progress, tvListen, mNotificationAlert);
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Re-checks the panel's visibility and initializes the speech library before deciding between
     * listening and the alert.
     */
    public void startNotification() {
        try {
            llVoiceCommands.setVisibility(possible() ? View.VISIBLE : View.GONE);
            SpeechAndVoice.initIf(mActivity);
            if (possible() && enabled()) {
                showHideVoiceButton(false);
                lvSpeechProgress.setVisibility(View.VISIBLE);
                if (mNotificationAlert != null) {
                    // The flag is set before the alert is stopped; onResume reads it to decide
                    // whether to call startNotification again.
                    mNotificationAlert.started = true;
                    mNotificationAlert.stop(true);
                }
                mVoiceHelper.start();
            } else {
                // Voice is unavailable or turned off, so the voice text is cleared and the alert
                // plays instead; failures here are dropped without a stack trace.
                if (mNotificationAlert != null) {
                    mNotificationAlert.setVoiceText("");
                    mNotificationAlert.start();
                }
            }
        } catch (Exception ignore) {
        }
    }

    public void hide() {
        try {
            llVoiceCommands.setVisibility(View.GONE);
        } catch (Exception ignore) {
        }
    }

    /**
     * The starter is shown only when show is true and possible() holds, so a request to show it
     * while offline still hides it.
     */
    public void showHideVoiceButton(boolean show) {
        try {
            imgSpeechStarter.setVisibility((show && possible()) ? View.VISIBLE : View.GONE);
        } catch (Exception ignore) {
            imgSpeechStarter.setVisibility(View.GONE);
        }
    }

    /**
     * Only connectivity and test mode are checked here; the user setting and permission are left
     * to enabled(). Any exception counts as not possible.
     */
    public boolean possible() {
        try {
            SpeechAndVoice.initIf(mActivity);
            return isOnline();
        } catch (Exception ignore) {
            return false;
        }
    }

    public boolean enabled() {
        try {
            // REMINDER_VOICE_COMMAND counts as on when unset, and the
            // PermissionManager.PERMISSION_RECORD permission must also be granted.
            return mSettings.getSettingBoolean("REMINDER_VOICE_COMMAND", true) && PermissionManager.hasSelfPermission(mActivity, PermissionManager.PERMISSION_RECORD);
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Returns false when TestMode.isAllowed is false or there is no active network; otherwise the
     * active network must be both available and connected.
     */
    private boolean isOnline() {
        try {
            if (!TestMode.isAllowed(mActivity)) {
                return false;
            }
            ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            return netInfo != null && netInfo.isAvailable() && netInfo.isConnected();
        } catch (Exception ignore) {
            return false;
        }
    }

    /**
     * Two separate try blocks, so a null alert does not keep the helper from being stopped.
     */
    public void onPause() {
        try {
            if (mNotificationAlert.started) {
                mNotificationAlert.stop(true);
            }
        } catch (Exception ignore) {
        }
        try {
            if (mVoiceHelper.started) {
                mVoiceHelper.stop();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Restarts only when the alert is not marked started; with a null alert the exception is
     * caught and nothing happens.
     */
    public void onResume() {
        try {
            if (!mNotificationAlert.started) {
                startNotification();
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Callback contract for the end of a listening session or its failure with a message.
     */
    public interface OnEvents {
        void onFinish();

        void onError(String errorMessage);
    }
}
