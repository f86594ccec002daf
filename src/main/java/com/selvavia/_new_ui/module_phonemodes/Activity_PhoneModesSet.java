/*
 * Dialog-sized screen that starts a saved phone mode now for a chosen time window. onCreate opens
 * the record named by the "ID" extra and fills a DurationController with the current time and the
 * mode's duration and unit. With the "ALERT" extra, the window can also show over the lock screen.
 * The action button runs setActions, which rejects windows that have already ended and calls
 * PhoneModes.setPhoneMode. If any silence flag is set, it also schedules a silent mode through
 * Alarm_Receiver. Close and back simply finish.
 */
package main.java.com.selvavia._new_ui.module_phonemodes;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.johnnysapp.R;

import java.util.Date;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DurationController;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

public class Activity_PhoneModesSet extends ActivityEx implements View.OnClickListener {

	PhoneModes phoneModes;
	DurationController mDurationController;

	TextView tvTitle;
	Button btnAction1, btnAction2;
	ImageButton imgBtnClose;

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These window flags let the screen appear over the lock screen, wake the display and keep
		// it on.
		if (getIntent().getBooleanExtra("ALERT", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			// When PermissionManager.is27() holds, the activity-level setters are called as well
			// as the window flags.
			if (PermissionManager.is27()) {
				setShowWhenLocked(true);
				setTurnScreenOn(true);
			}
		}
		setContentView(R.layout.__activity_phone_modes_set);
		// Width is 95% of the screen (for example 1080 px becomes 1026), and height wraps the
		// content.
		this.getWindow().setLayout((int) (getResources().getDisplayMetrics().widthPixels * 0.95), ViewGroup.LayoutParams.WRAP_CONTENT);

		imgBtnClose = findViewById(R.id.imgBtnClose);
		btnAction1 = findViewById(R.id.btnAction1);
		btnAction2 = findViewById(R.id.btnAction2);
		tvTitle = findViewById(R.id.tvTitle);

		int ID = this.getIntent().getIntExtra("ID", 0);

		phoneModes = new PhoneModes(context, Db);
		// When the record fails to open, the controller stays null, which onDestroy checks for.
		if (phoneModes.open(ID)) {
			mDurationController = new DurationController(this, null);
			preparePhoneMode();
		} else {
			finish();
		}
	}

	private void preparePhoneMode () {
		PermissionManager.getInstance(this).set(new PermissionManager.AfterPermissions() {
			@Override
			public void afterResult (int requestCode) {
			}
		});
		PermissionManager.hasSelfPermission(this, PermissionManager.PERMISSION_TELEPHONE_CONTACT_SMS);

		tvTitle.setText(phoneModes.record.MODE_NAME);
		mDurationController.setTimingsVisibility(View.VISIBLE);
		mDurationController.setDurationHint(R.string.label_duration);
		// The start defaults to now, duration and unit come from the record, and the end is
		// derived from them.
		mDurationController.setFromTime(DateUtils.getLocalTime())
			.setDuration(phoneModes.record.MODE_DURN)
			.setDurnType(phoneModes.record.MODE_DURN_TYPE)
			.calculateToTime().delayFocus(true);
	}

	@Override
	protected void onDestroy () {
		// The controller is missing when the mode could not be opened
		if (mDurationController != null) {
			hideFocus(mDurationController.edDuration);
		}
		super.onDestroy();
	}

	@Override
	public void onClick (View view) {
		// The controller handles clicks on its own views first; only the remaining ones reach the
		// switch below.
		if (mDurationController.handleClick(view)) {
			return;
		}
		switch (view.getId()) {
			case R.id.btnAction1:
			case R.id.imgBtnClose:
				onBackPressed();
				break;
			case R.id.btnAction2:
				setActions();
				break;
		}
	}

	public void setActions () {
		try {
			Date dateNow = DateUtils.getDateTime();
			Date dateTo = DateUtils.addDateTime(mDurationController.getFromTime(), mDurationController.getDuration(),
				mDurationController.getDurnType());
			// Only the end must be in the future, so a start in the past is accepted as long as
			// the window has not yet ended.
			if (dateTo.before(dateNow)) {
				mDurationController.edFrom.setError(Lang.getString(context, R.string.msg_time_is_already_expired));
				MsgHelper.ToastIt(Lang.getString(context, R.string.msg_time_is_already_expired));
				return;
			}
			PhoneModes.setPhoneMode(context, phoneModes.record.ID, mDurationController.getDuration(),
				mDurationController.getDurnType(), DateUtils.localToTime(mDurationController.edFrom.getText().toString()), true);
			// Builds the silence code from the flags. JA_SILENCE_A or JA_SILENCE_Q together with
			// SC_SILENCE gives "BOTH", JA flags alone give "JA", and SC_SILENCE alone gives "SC".
			// "Q" is appended after "BOTH" or "JA" when JA_SILENCE_Q is set.
			if ("T".equals(phoneModes.record.JA_SILENCE_A) || "T".equals(phoneModes.record.JA_SILENCE_Q) ||
				"T".equals(phoneModes.record.SC_SILENCE)) {
				String silentOn;
				if ("T".equals(phoneModes.record.JA_SILENCE_A) || "T".equals(phoneModes.record.JA_SILENCE_Q)) {
					if ("T".equals(phoneModes.record.SC_SILENCE)) {
						silentOn = "BOTH" + ("T".equals(phoneModes.record.JA_SILENCE_Q) ? "Q" : "");
					} else {
						silentOn = "JA" + ("T".equals(phoneModes.record.JA_SILENCE_Q) ? "Q" : "");
					}
				} else {
					if ("T".equals(phoneModes.record.SC_SILENCE)) {
						silentOn = "SC";
					} else {
						silentOn = "BOTH" + ("T".equals(phoneModes.record.JA_SILENCE_Q) ? "Q" : "");
					}
				}
				// Uses the same start, duration and unit that were passed to setPhoneMode.
				Alarm_Receiver.setSilentMode(context, mDurationController.getDuration(), mDurationController.getDurnType(),
					DateUtils.localToTime(mDurationController.edFrom.getText().toString()), silentOn, true, false);
			}
			hideFocus(mDurationController.edDuration);
			finish();
		} catch (Exception e) {
			Log.e("setActions", e.toString());
		}
	}

	@Override
	public void onBackPressed () {
		hideFocus(mDurationController.edDuration);
		finish();
	}

}
