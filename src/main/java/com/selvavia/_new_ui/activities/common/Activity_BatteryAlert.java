/*
 * Shows a battery alert over the lock screen when the charge is low, or when the battery is nearly
 * full while charging, and then runs a NotificationAlert that can also speak the battery level.
 * onCreate reads the intent and the stored battery state and finishes early whenever the alert no
 * longer applies. Otherwise it fills the views, sets up the alert and logs the message to
 * notification history. Each resume starts the alert after 1.5 seconds through a Handler, and each
 * pause stops it. Closing, pressing back or destroying the activity stops the alert, and
 * destroying it also shuts down speech.
 */
package main.java.com.selvavia._new_ui.activities.common;

import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ActiveNotification;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.Table_NotificationHistory;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BatteryInfo;

import net.gotev.speech.SpeechAndVoice;

public class Activity_BatteryAlert extends ActivityEx implements View.OnClickListener {
    ProgressBar pbPercentage;
    TextView tvBatteryStatus, tvPercentage;
    boolean started = false;
    NotificationAlert notificationAlert;
    Button btnClose;
    Receiver_BatteryInfo.BatteryInformation mBatteryInfo;
    Handler handlerDelayedNotification;
    /**
     * Set in onCreate and cleared in onDestroy, so it points to this activity only while it
     * exists.
     */
    public static Activity_BatteryAlert activityBatteryAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityBatteryAlert = this;

        // A "CLOSE" extra only hides the notification with id "NID" (default 0) and ends the
        // activity before any layout is set.
        if (getIntent().getBooleanExtra("CLOSE", false)) {
            ActiveNotification.hide(context, getIntent().getIntExtra("NID", 0));
            finish();
            return;
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        // The same lock-screen and wake behaviour is also requested through the activity methods
        // when PermissionManager.is27() is true.
        if (PermissionManager.is27()) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        setContentView(R.layout.activity_battery_alert);

        String alertWhat = getIntent().getStringExtra("ALERT_WHAT");
        // Both preferences are written before the checks below, so they are stored even when the
        // activity finishes early.
        Pref.init(context).setString("LAST_BATTERY", DateUtils.getDateTimeStr());
        Pref.init(context).setBoolean(alertWhat, true);

        btnClose = findViewById(R.id.btnClose);
        tvBatteryStatus = findViewById(R.id.tvBatteryStatus);
        tvPercentage = findViewById(R.id.tvPercentage);
        pbPercentage = findViewById(R.id.pbPercentage);

        mBatteryInfo = Receiver_BatteryInfo.BatteryInformation.get(context);
        // Without stored battery info there is nothing to show.
        if (mBatteryInfo == null) {
            finish();
            return;
        }

        // The full-battery alert continues only above 95% while charging. For example, 96% while
        // charging shows the alert, but 96% unplugged or 95% while charging finishes.
        if (TextUtils.equals(alertWhat, "BAT_ALERT_100") && (mBatteryInfo.batteryPct <= 95f || !(mBatteryInfo.isCharging))) {
            finish();
            return;
        }

        // Any other alert key is treated as a low-battery alert. Its threshold comes from
        // preferences (default 25) and is raised to at least 15. For example, a stored 10 becomes
        // 15, so 14% while not charging shows the alert, while 16% or any charging state finishes.
        if (!TextUtils.equals(alertWhat, "BAT_ALERT_100")) {
            int alertPercent = Pref.init(context).getInt("BATTERY_ALERT_PER", 25);
            alertPercent = alertPercent < 15 ? 15 : alertPercent;
            if (mBatteryInfo.batteryPct > alertPercent || (mBatteryInfo.isCharging)) {
                finish();
                return;
            }
        }

        SpeechAndVoice.initTTSIf(this);

        tvPercentage.setText(Math.round(mBatteryInfo.batteryPct) + "%");
        tvBatteryStatus.setText(TextUtils.equals(alertWhat, "BAT_ALERT_100") ? R.string.msg_battery_level_full : R.string.msg_low_battery_level);

        pbPercentage.setProgress(Math.round(mBatteryInfo.batteryPct));

        btnClose.setPaintFlags(btnClose.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnClose.setOnClickListener(this);

        // The callback finishes the activity whenever the alert run ends, whether or not it ended
        // through close.
        notificationAlert = NotificationAlert.init(context, Db, tvPercentage, "", new NotificationAlert.AfterRun() {
            @Override
            public void run(boolean callBackByClose) {
                finish();
            }

            @Override
            public void onTouch() {

            }
        });

        notificationAlert.ALERT_MODE = NotificationAlert.ALERT_MODE_BATTERY_ALERT;

        // Speech is added unless the BATTERY_SPEAK preference has been set to false.
        if (Pref.init(context).getBoolean("BATTERY_SPEAK", true)) {
            notificationAlert.setVoiceText(getBatteryInfoText());
        }

        new Table_NotificationHistory(this, Db).set("B", 0, getBatteryInfoText());
    }

    /**
     * Dropping the handler means the next start always posts on a fresh one.
     */
    private void stopDelayedNotification() {
        try {
            if (handlerDelayedNotification != null)
                handlerDelayedNotification.removeCallbacks(runnableDelayedNotification);
            handlerDelayedNotification = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDelayedNotification() {
        try {
            // Clearing any pending post first keeps repeated resumes from queuing two starts.
            stopDelayedNotification();
            handlerDelayedNotification = new Handler();
            handlerDelayedNotification.postDelayed(runnableDelayedNotification, 1500);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs 1500 ms after resume. It sets started so that onPause knows a stop is needed.
     */
    Runnable runnableDelayedNotification = () -> {
        try {
            notificationAlert.start();
            started = true;
            stopDelayedNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
    };

    @Override
    public void onPause() {
        stopDelayedNotification();
        try {
            // A pause within the 1.5 s delay cancels the pending start instead, so stop is called
            // only after a real start.
            if (started) notificationAlert.stop(false);
        } catch (Exception e) {

        }
        super.onPause();
    }

    @Override
    public void onResume() {
        startDelayedNotification();
        super.onResume();
    }

    private String getBatteryInfoText() {
        // The cast truncates while the label rounds, so 99.6% shows as "100%" but is spoken as 99.
        // Up to 5% asks to connect the charger now, up to 15% asks to connect it, exactly 100%
        // asks to disconnect it, and other levels give only the percentage.
        String infoText = "Battery is " + (int) mBatteryInfo.batteryPct + "%.\n";
        try {
            if (mBatteryInfo.batteryPct <= 5f) {
                infoText += " Please connect the charger now";
            } else if (mBatteryInfo.batteryPct <= 15f) {
                infoText += " Please connect the charger";
            } else if (mBatteryInfo.batteryPct == 100f) {
                infoText += " Please disconnect the charger";
            }
        } catch (Exception e) {
            infoText = "";
        }

        return infoText;
    }

    private void stopAlarm() {
        try {
            notificationAlert.stop(false);
        } catch (Exception e) {

        }
    }

    @Override
    protected void onDestroy() {
        stopAlarm();
        activityBatteryAlert = null;
        // Speech is stopped and shut down because onCreate initialised it for this activity.
        SpeechAndVoice.stop();
        SpeechAndVoice.shutdown();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Every click stops the alert, but only the close button finishes the activity.
        stopAlarm();
        if (v.getId() == R.id.btnClose) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        stopAlarm();
        finish();
    }
}
