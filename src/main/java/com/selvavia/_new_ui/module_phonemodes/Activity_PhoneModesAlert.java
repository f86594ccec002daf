package main.java.com.selvavia._new_ui.module_phonemodes;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.Date;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ActiveNotification;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.module_voiceguide.helpers.PhoneModesVoiceHelper;
import main.java.com.selvavia._new_ui.module_voiceguide.helpers.VoiceHelper;

/**
 * The advance alert of a scheduled phone mode ("ID"): shown over the lock screen ALERT_BEFORE
 * minutes ahead of FORCE_FROM, it sounds or speaks, and listens for voice commands through
 * PhoneModesVoiceHelper. OK (or "continue", back, close) lets the mode start as scheduled;
 * reset (or "reset") offers to cancel the mode or to set it again (Activity_PhoneModesSet).
 * Either way the mode is marked alerted, so the alert is not raised again.
 */
public class Activity_PhoneModesAlert extends ActivityEx implements View.OnClickListener {

	/** Set while the alert is on screen, cleared in onDestroy. */
	public static Activity_PhoneModesAlert mActivityPhoneModesAlert;

	/** The notification raised in place of this screen (Alarm_Service, ActiveNotification). */
	private static final int NOTIFICATION_ID = 9696;

	private PhoneModes phoneModes;
	private int ID = 0;

	private TextView tvTitle, tvMessage;
	private LinearLayout llActions, llReset;
	private NotificationAlert notificationAlert;
	private VoiceHelper voiceHelper;
	private Handler handlerDelayedNotification;
	/** Set by the voice guide's result, so the resume after it keeps listening. */
	private boolean mVoiceResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (PermissionManager.is27()) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}
		setContentView(R.layout.__activity_phone_modes_alert);
		this.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);

		mActivityPhoneModesAlert = this;

		tvTitle = findViewById(R.id.tvTitle);
		tvMessage = findViewById(R.id.tvMessage);
		llActions = findViewById(R.id.llActions);
		llReset = findViewById(R.id.llReset);
		findViewById(R.id.imgBtnClose).setOnClickListener(this);
		findViewById(R.id.btnAction1).setOnClickListener(this);
		findViewById(R.id.btnAction2).setOnClickListener(this);
		findViewById(R.id.btnCancelMode).setOnClickListener(this);
		findViewById(R.id.btnChangeMode).setOnClickListener(this);

		// The screen takes over from the notification, if one was shown.
		ActiveNotification.hide(context, NOTIFICATION_ID);

		ID = getIntent().getIntExtra("ID", 0);
		phoneModes = new PhoneModes(context, Db);
		// A mode that no longer opens, or was cancelled since (FORCE_FROM ""), has nothing to
		// alert.
		if (!phoneModes.open(ID) || TextUtils.isEmpty(phoneModes.record.FORCE_FROM)) {
			finish();
			return;
		}

		String message = getAlertText(phoneModes.record);
		tvTitle.setText(phoneModes.record.MODE_NAME);
		tvMessage.setText(message);
		llReset.setVisibility(View.GONE);

		// The alert closes the screen when it runs out untouched; the mode then starts as
		// scheduled.
		notificationAlert = NotificationAlert.init(context, Db, tvMessage, "", new NotificationAlert.AfterRun() {
			@Override
			public void run(boolean call_back_by_close) {
				acceptAndClose();
			}

			@Override
			public void onTouch() {
			}
		});
		notificationAlert.ALERT_MODE = NotificationAlert.ALERT_MODE_PHONE_MODE_ALERT;
		notificationAlert.setVoiceText(message);

		voiceHelper = new VoiceHelper(this, notificationAlert, PhoneModesVoiceHelper.class);
	}

	/**
	 * "Meeting activates at 10:00, 15 mins remaining".
	 */
	static String getAlertText(PhoneModes.Record record) {
		Date forceFrom = DateUtils.getDateTime(record.FORCE_FROM);
		long remain = Alarm_Receiver.getRemining(forceFrom);
		return record.MODE_NAME + " activates at " + DateUtils.getLocalTime(forceFrom) +
			(remain > 0 ? ", " + DateUtils.timeStr(remain, true) + " remaining" : "");
	}

	@Override
	public void onClick(View view) {
		try {
			switch (view.getId()) {
				case R.id.imgBtnClose:
				case R.id.btnAction2:
					acceptAndClose();
					break;
				case R.id.btnAction1:
					showReset();
					break;
				case R.id.btnCancelMode:
					cancelAndClose();
					break;
				case R.id.btnChangeMode: {
					Intent intent = new Intent(context, Activity_PhoneModesSet.class);
					intent.putExtra("ID", ID);
					intent.putExtra("ALERT", true);
					stopAlert();
					phoneModes.notifyAlert(ID);
					startActivity(intent);
					finish();
					break;
				}
			}
		} catch (Exception e) {
			Log.e("onClick", e.toString());
		}
	}

	/**
	 * Offers to cancel the mode or to set it again, in place of OK and reset.
	 */
	public void showReset() {
		try {
			stopAlert();
			llActions.setVisibility(View.GONE);
			llReset.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			Log.e("showReset", e.toString());
		}
	}

	/**
	 * The mode stays scheduled; only its alert is done.
	 */
	private void acceptAndClose() {
		stopAlert();
		if (phoneModes != null) phoneModes.notifyAlert(ID);
		Alarm_Receiver.setAlarmClock(context, "PhoneModesAlert", null);
		finish();
	}

	private void cancelAndClose() {
		stopAlert();
		phoneModes.cancelMode(ID);
		PhoneModes.cancelExpiredModes(context);
		Alarm_Receiver.setAlarmClock(context, "PhoneModesAlert", null);
		finish();
	}

	private void stopAlert() {
		stopDelayedNotification();
		try {
			if (voiceHelper != null) voiceHelper.onPause();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void stopDelayedNotification() {
		try {
			if (handlerDelayedNotification != null)
				handlerDelayedNotification.removeCallbacks(runnableDelayedNotification);
			handlerDelayedNotification = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The alert (voice commands when possible, else the sound or spoken text) begins 1.5 s after
	 * resume; a pending start is cancelled first.
	 */
	private void startDelayedNotification() {
		try {
			stopDelayedNotification();
			// The reset choices wait for a touch.
			if (llReset.getVisibility() == View.VISIBLE) return;
			handlerDelayedNotification = new Handler();
			handlerDelayedNotification.postDelayed(runnableDelayedNotification, 1500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final Runnable runnableDelayedNotification = () -> {
		try {
			stopDelayedNotification();
			voiceHelper.startNotification();
		} catch (Exception e) {
			e.printStackTrace();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		mActivityPhoneModesAlert = this;
		if (mVoiceResumed) {
			mVoiceResumed = false;
			return;
		}
		if (voiceHelper != null) startDelayedNotification();
	}

	@Override
	public void onPause() {
		stopAlert();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the voice guide (999): listening goes on.
		if (requestCode == REQ_VOICE_GUIDE) {
			try {
				stopDelayedNotification();
				mVoiceResumed = true;
				voiceHelper.showHideVoiceButton(false);
				voiceHelper.lvSpeechProgress.setVisibility(View.VISIBLE);
				voiceHelper.mVoiceHelper.resumeEx();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onBackPressed() {
		acceptAndClose();
	}

	@Override
	protected void onDestroy() {
		stopAlert();
		if (mActivityPhoneModesAlert == this) mActivityPhoneModesAlert = null;
		super.onDestroy();
	}
}
