/*
 * Shows a lock-screen dialog with the current time and date while Service_SpeakingClock speaks the
 * time. startSpeakingClock always starts the service. Unless the SC_ALERT_DLG preference is true,
 * it also finishes the dialog tracked in the static mInstance and opens a new one. The close
 * button counts down 15 seconds. When the countdown ends, or the user touches the dialog, presses
 * a key or clicks, clearHandler stops the countdown and schedules finish 10 seconds later. The
 * buttons save the don't-show choice, turn CLOCK_SPEAK off, or open the clock preference screen.
 */
package main.java.com.selvavia._new_ui.speaking_clock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.preferences.PreferenceFragmentClock;
import main.java.com.selvavia._new_ui.preferences.Preferences;
import main.java.com.selvavia._new_ui.static_fx.LogHelper;

public class Activity_AlarmClock extends ActivityEx implements View.OnClickListener {
	/**
	 * Request code used by startSpeakingClockEx when the caller is an Activity and the dialog is
	 * started for a result.
	 */
	public static final int REQ_CLOCK = 5487;
	ImageButton imgBtnClose;
	TextView tvTime;
	TextView tvDate;
	CheckBox cbDontShow;
	Button btnDisableClock;
	Button btnClockSettings;
	Button btnCloseWindow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// startSpeakingClock uses mInstance to finish this dialog before opening another.
		// onDestroy clears it only while it still points here, so an older instance being
		// destroyed late does not wipe out a newer one.
		mInstance = this;
		// These flags let the window appear over the lock screen and wake the display. The is27
		// branch applies the same two behaviours through the newer setter methods.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_FULLSCREEN
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		if (PermissionManager.is27()) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		}
		setFinishOnTouchOutside(true);
		setContentView(R.layout.__activity_alarm_clock);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// Sizes the window relative to the display. For example, a 1080x1920 display gives
		// 1036x1536, because 1036.8 and 1536.0 are truncated by the int cast.
		getWindow().setLayout((int) (dm.widthPixels * 0.96), (int) (dm.heightPixels * 0.80));

		imgBtnClose = findViewById(R.id.imgBtnClose);
		tvTime = findViewById(R.id.tvTime);
		tvDate = findViewById(R.id.tvDate);
		cbDontShow = findViewById(R.id.cbDontShow);
		btnDisableClock = findViewById(R.id.btnDisableClock);
		btnClockSettings = findViewById(R.id.btnClockSettings);
		btnCloseWindow = findViewById(R.id.btnCloseWindow);

		// Always starts unchecked. The dialog is only opened while SC_ALERT_DLG is false, so this
		// matches the stored value.
		cbDontShow.setChecked(false);
		tvTime.setText(DateUtils.getLocalTime());
		tvDate.setText(DateUtils.getLocalDate());

		imgBtnClose.setOnClickListener(this);
		cbDontShow.setOnClickListener(this);
		btnDisableClock.setOnClickListener(this);
		btnClockSettings.setOnClickListener(this);
		btnCloseWindow.setOnClickListener(this);

		// The countdown starts as soon as the views exist, because onTick writes into
		// btnCloseWindow.
		mCountDownTimer.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press stops the countdown and restarts the 10-second close delay.
		clearHandler();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		clearHandler();
		return super.onTouchEvent(event);
	}

	/**
	 * Removing the callback before posting it keeps exactly one pending finish, so repeated calls
	 * push the close time back instead of stacking. Each step has its own try, so a failure in one
	 * step does not skip the others.
	 */
	private void clearHandler() {
		try {
			mCountDownTimer.cancel();
		} catch (Exception ignored) {ignored.printStackTrace();}
		try {
			btnCloseWindow.setText(Lang.getString(context, R.string.action_close));
		} catch (Exception ignored) {ignored.printStackTrace();}
		try {
			btnCloseWindow.removeCallbacks(mDelayedFinish);
			btnCloseWindow.postDelayed(mDelayedFinish, 10 * 1000);
		} catch (Exception ignored) {ignored.printStackTrace();}
	}

	/**
	 * Posted through btnCloseWindow's handler, so it runs on the UI thread.
	 */
	private final Runnable mDelayedFinish = () -> {
		try {
			finish();
		} catch (Exception ignored) {ignored.printStackTrace();}
	};

	@Override
	protected void onDestroy() {
		if (mInstance == this) mInstance = null;
		// Cancels the countdown so its ticks no longer write to the button of a destroyed
		// activity.
		clearHandler();
		super.onDestroy();
	}

	/**
	 * Runs 15 seconds with a tick each second. Integer division truncates the label, so 14980 ms
	 * remaining shows "(14)".
	 */
	private final CountDownTimer mCountDownTimer = new CountDownTimer(15000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			try {
				btnCloseWindow.setText(Lang.getString(context,R.string.action_close)+"("+(millisUntilFinished / 1000)+")");
			} catch (Exception ignored) {ignored.printStackTrace();}
		}

		@Override
		public void onFinish() {
			try {
				clearHandler();
			} catch (Exception ignored) {ignored.printStackTrace();}
		}
	};

	@Override
	public void onClick(View v) {
		try {
			// Every click resets the timers first, so even toggling the checkbox keeps the dialog
			// open another 10 seconds.
			clearHandler();
			//noinspection SwitchStatementWithoutDefaultBranch
			switch(v.getId()) {
				case R.id.imgBtnClose:
					onBackPressed();
					break;
				case R.id.cbDontShow:
					// When true, later startSpeakingClock calls skip the dialog, but they still
					// start the service.
					Pref.init(context).setBoolean("SC_ALERT_DLG", cbDontShow.isChecked());
					break;
				case R.id.btnDisableClock:
					// The setting is stored as the string "false" and written before
					// Alarm_Receiver.setAlarmClock is called, so that call runs after the change.
					new Settings(context, Db).setSetting("CLOCK_SPEAK", String.valueOf(false));
					Alarm_Receiver.setAlarmClock(context, "onPreferenceChange", null);
					onBackPressed();
					break;
				case R.id.btnClockSettings:
					Intent intent = new Intent(context, Preferences.class);
					// Opens Preferences straight on the clock fragment without headers and passes
					// ON_KEYGUARD. The dialog then closes itself.
					intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, PreferenceFragmentClock.class.getName());
					intent.putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
					intent.putExtra("ON_KEYGUARD", true);
					startActivity(intent);
					onBackPressed();
					break;
				case R.id.btnCloseWindow:
					onBackPressed();
					break;
			}
		} catch (Exception ignored) {ignored.printStackTrace();}
	}
	//---------------------------[static functions]--------------------------------
	private static Activity_AlarmClock mInstance = null;

	/**
	 * The service is started before the dialog check, so speech does not depend on the dialog.
	 * FLAG_ACTIVITY_NEW_TASK is set because the context may not be an Activity. NO_HISTORY and
	 * EXCLUDE_FROM_RECENTS keep the dialog out of the back stack and the recents list. Every
	 * exception is swallowed.
	 */
	public static void startSpeakingClock(final Context context,final boolean forced){
		try{
			LogHelper.log("startSpeakingClock", "Activity_AlarmClock");
			Intent serviceIntent = new Intent(context, Service_SpeakingClock.class);
			serviceIntent.putExtra("FORCED",forced);
			context.startService(serviceIntent);


			if (!Pref.init(context).getBoolean("SC_ALERT_DLG", false)) {
				try {
					if(mInstance!=null) {
						mInstance.finish();
					}
				} catch (Exception ignored) {ignored.printStackTrace();}
				Intent intent = new Intent(context, Activity_AlarmClock.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				context.startActivity(intent);
			}
		} catch (Exception ignored) {ignored.printStackTrace();}
	}
	/**
	 * If the screen is off or the keyguard is showing or locked, this opens the dialog instead of
	 * speaking. Otherwise it speaks through SpeakingClock.speakTime and calls
	 * Alarm_Receiver.setAlarmClock once speech finishes.
	 */
	private static void startSpeakingClockEx(final Context context,final boolean forced){
		try {
			KeyguardManager mKeyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
			PowerManager mPowerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

			// The is20 and is22 guards gate isInteractive and isDeviceLocked. Any single true
			// condition is enough to choose the dialog.
			if((PermissionManager.is20() && !mPowerManager.isInteractive())||
					mKeyguardManager.inKeyguardRestrictedInputMode() ||
					(PermissionManager.is22() && mKeyguardManager.isDeviceLocked()) ||
					mKeyguardManager.isKeyguardLocked() ) {

				Intent intent = new Intent(context, Activity_AlarmClock.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra("FORCED",forced);
				if(context instanceof Activity) {
					((Activity) context).startActivityForResult(intent, REQ_CLOCK);
				}else{
					context.startActivity(intent);
				}
				LogHelper.log("startSpeakingClock.Intent", "Activity_AlarmClock");
			}else{
				LogHelper.log("startSpeakingClock.speakTime", "Activity_AlarmClock");
				SpeakingClock.speakTime(context, forced, new Runnable() {
					@Override
					public void run() {
						LogHelper.log("finish_speakTime", "Activity_AlarmClock");
						Alarm_Receiver.setAlarmClock(context, "startSpeakingClock", null);
					}
				});
			}
		}catch (Exception e){
			// If any check throws, this falls back to opening the dialog, the same way as the
			// locked branch.
			try {
				Intent intent = new Intent(context, Activity_AlarmClock.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				intent.putExtra("FORCED",forced);
				if(context instanceof Activity) {
					((Activity) context).startActivityForResult(intent, REQ_CLOCK);
				}else{
					context.startActivity(intent);
				}
				LogHelper.log("startSpeakingClock.Intent", "Activity_AlarmClock");
			}catch (Exception ignored){}
			Log.e("startSpeakingClock", e.toString(),e);
		}
	}
}
