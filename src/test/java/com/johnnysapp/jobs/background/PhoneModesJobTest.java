/*
 * Covers phone modes and silent mode, driving the list, edit, set and silent-mode screens through
 * their widgets and checking the phone_modes table and Alarm_Receiver's silent-mode state. Other
 * tests insert phone_modes rows directly with storedMode, then call Alarm_Receiver.onReceive or
 * Alarm_Service.executePhoneMode. They check what those calls do with the rows: ending a forced
 * mode, promoting an auto mode, and raising a coming mode's alert as a notification or a started
 * screen. Times go through DateUtils as strings and back to Date. Several checks use clearSec, a
 * tolerance or a small range so they do not depend on the second the test runs.
 */
package com.johnnysapp.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.Date;

import main.java.com.a4e.overlay.phonemode.Phonemode_Service;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Service;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModes;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModesAlert;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModesEdit;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModesSet;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_SilentMode;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;

/** Defining and setting a phone mode, silent mode, and what the alarm does when a mode comes due. */
@RunWith(RobolectricTestRunner.class)
public class PhoneModesJobTest {

	private Application app;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
		app = Screens.app();
	}

	/**
	 * The column name is pasted into the SQL, so it must be a real column. The ID goes in as a
	 * bound argument and comes back as text.
	 */
	private String field(int id, String column) {
		return Screens.text(db, "SELECT " + column + " FROM phone_modes WHERE ID=?", String.valueOf(id));
	}

	/** A stored mode as the scheduler finds it (inserted as it stands, without save's own scheduling). */
	private int storedMode(String name, String autoFrom, String autoTo, String forceFrom, String forceTo, int alertBefore) {
		// All other columns get fixed values: a 60-minute mode with BLOCK_OR_SILENT 'S' and
		// JA_SILENCE 'T', and ALERT_SHOWN 'F', so the alert has not yet been shown.
		ContentValues cv = new ContentValues();
		cv.put("MODE_NAME", name);
		cv.put("MODE_DURN", 60);
		cv.put("MODE_DURN_TYPE", "M");
		cv.put("BLOCK_OR_SILENT", "S");
		cv.put("AUTO_SMS", "F");
		cv.put("SMS_MESSAGE", "");
		cv.put("SPEAK_CALLER", "F");
		cv.put("JA_SILENCE", "T");
		cv.put("JA_SILENCE_Q", "F");
		cv.put("SC_SILENCE", "F");
		// Both flags follow from whether their from-times are empty. For example,
		// storedMode("Lunch", "", "", from, to, 0) gives AUTO_ACTIVATION F and FORCE_ACTIVE T.
		cv.put("AUTO_ACTIVATION", autoFrom.isEmpty() ? "F" : "T");
		cv.put("AUTO_ACTIVATION_FROM", autoFrom);
		cv.put("AUTO_ACTIVATION_TO", autoTo);
		cv.put("ALERT_BEFORE", alertBefore);
		cv.put("FORCE_ACTIVE", forceFrom.isEmpty() ? "F" : "T");
		cv.put("FORCE_DURN", 60);
		cv.put("FORCE_DURNTYPE", "M");
		cv.put("FORCE_FROM", forceFrom);
		cv.put("FORCE_TO", forceTo);
		cv.put("USAGE", 0);
		cv.put("ALERT_SHOWN", "F");
		// insert returns the new row id as a long, and it is narrowed to int for the tests.
		return (int) db.insert("phone_modes", "ID", cv);
	}

	@Test
	public void aModeDefinedInTheListIsSetNowAndSilencesTheAppsAlertsTillItEnds() throws Exception {
		// Options 3003 opens the list as Fragment_Home_Options does.
		Intent intent = new Intent(app, Activity_PhoneModes.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		ShadowSettings.setCanDrawOverlays(true);
		Screens.Screen list = Screens.open(intent);

		Screens.menu(list, R.id.action_add);
		Screens.Screen edit = Screens.openNext(list, Activity_PhoneModesEdit.class);
		Screens.type(edit, R.id.edModeName, "Exam");
		Screens.type(edit, R.id.edDuration, "30");
		edit.activity.findViewById(R.id.rbSilence).performClick();
		edit.activity.findViewById(R.id.swJASilent).performClick();
		// Auto activation without a From and To time is not kept.
		edit.activity.findViewById(R.id.swAutoActivate).performClick();
		Screens.menu(edit, R.id.action_save);
		assertTrue("saved and closed", edit.activity.isFinishing());
		Screens.close(edit);

		// A mode that is only defined is stored with FORCE_ACTIVE F. The typed 30 and the silence
		// choice both land as shown.
		assertEquals("30|S|T|F|F\n", Screens.query(db, "SELECT MODE_DURN,BLOCK_OR_SILENT,JA_SILENCE,FORCE_ACTIVE,AUTO_ACTIVATION FROM phone_modes WHERE MODE_NAME='Exam'"));
		// Screens.count is used here to read the single ID value as an int.
		int id = Screens.count(db, "SELECT ID FROM phone_modes WHERE MODE_NAME='Exam'");

		View row = Screens.row(list.activity.findViewById(R.id.rvPhoneModes), "Exam");
		Screens.click(row.findViewById(R.id.btnActivate));
		Screens.Screen set = Screens.openNext(list, Activity_PhoneModesSet.class);
		assertEquals(id, set.intent.getIntExtra("ID", 0));
		// The set screen is prefilled with the saved duration of 30.
		assertEquals("30", ((EditText) set.activity.findViewById(R.id.edDuration)).getText().toString());
		Screens.click(set.activity.findViewById(R.id.btnAction2));
		assertTrue(set.activity.isFinishing());

		assertEquals("T", field(id, "FORCE_ACTIVE"));
		// Setting the mode counts one use and turns FORCE_ACTIVE on.
		assertEquals("1", field(id, "USAGE"));
		Date from = DateUtils.getDateTime(field(id, "FORCE_FROM"));
		Date to = DateUtils.getDateTime(field(id, "FORCE_TO"));
		// The span must be exactly 30 minutes, 1,800,000 ms, while its start need only be within
		// two minutes of now.
		assertEquals(30 * 60 * 1000L, to.getTime() - from.getTime());
		assertTrue(Math.abs(new Date().getTime() - from.getTime()) < 2 * 60 * 1000L);
		assertTrue(PhoneModes.isPhoneModeActive(app));
		// JA silence alone silences the app's own alerts (reminders), not the speaking clock.
		assertEquals("JA", Alarm_Receiver.silentWhat(app));
		assertTrue(Alarm_Receiver.isSilentModeActiveAJA(app));
		assertFalse(Alarm_Receiver.isSilentModeActiveSC(app));
		// With the app's alerts silenced, no reminder wake-up time is produced.
		assertNull("no reminder wake-up while silenced", Alarm_Receiver.getTime_Reminders(app));
		// The floating badge shows the mode, and the mode's next event is its end.
		Intent badge = Screens.startedService(Phonemode_Service.class);
		assertNotNull(badge);
		Robolectric.buildService(Phonemode_Service.class, badge).create().startCommand(0, 1);
		View label = Screens.window(R.id.tvLabel);
		assertNotNull("badge window", label);
		assertEquals("Exam", ((TextView) label).getText().toString());

		// Pausing all modes from the list: the mode stops counting as active till the pause ends; Resume lifts it.
		Screens.close(set);
		Screens.click(list.activity.findViewById(R.id.btnModePause));
		// The pause applies only after the confirmation dialog is answered with the positive
		// button.
		Screens.answer(list, AlertDialog.BUTTON_POSITIVE);
		assertTrue(PhoneModes.isPhoneModePaused(app, false, false));
		assertTrue(DateUtils.getDateTime(Pref.init(app).getString(PhoneModes.PHONEMODE_PAUSED_TILL, "")).after(new Date()));
		assertFalse(PhoneModes.isPhoneModeActive(app));
		assertEquals(View.VISIBLE, list.activity.findViewById(R.id.btnModePauseResume).getVisibility());
		Screens.click(list.activity.findViewById(R.id.btnModePauseResume));
		assertTrue(PhoneModes.isPhoneModeActive(app));
		// The comparison is on Date values, so the alarm time must equal FORCE_TO exactly as
		// parsed from the stored string.
		assertEquals(to, Alarm_Receiver.getTime_PhoneMode(app));
	}

	@Test
	public void backAfterOnlyTogglingAJASilenceSwitchAsksToSaveTheChange() throws Exception {
		// Empty times give a mode with neither auto activation nor a forced period.
		int id = storedMode("Exam", "", "", "", "", 0);
		Screens.Screen edit = Screens.open(Screens.intent(Activity_PhoneModesEdit.class).putExtra("ID", id));
		Screens.click(edit.activity.findViewById(R.id.swJASilentQ));
		edit.activity.onBackPressed();
		Screens.settle();

		// Toggling one switch alone is enough to count as a change, so back is held for the prompt
		// instead of closing.
		assertFalse("the edit is not dropped", edit.activity.isFinishing());
		assertNotNull("save-changes prompt", Screens.shownDialog(edit.activity));
	}

	@Test
	public void silentModeIsSetForAWhileThenShownAndDisabled() throws Exception {
		// Options 3004 goes through Alarm_Receiver.silentMode.
		Alarm_Receiver.silentMode(app);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_SilentMode.class.getName(), started.getComponent().getClassName());
		Screens.Screen silent = Screens.open(started);
		assertEquals(View.VISIBLE, silent.activity.findViewById(R.id.llEdit).getVisibility());
		Screens.type(silent, R.id.edDuration, "20");
		Screens.click(silent.activity.findViewById(R.id.btnDurnType));
		Screens.click(silent.activity.findViewById(R.id.btnDurnType));
		// After two clicks the unit tag is M, so the typed 20 means minutes, matching the
		// 1,200,000 ms span checked below.
		assertEquals("M", silent.activity.findViewById(R.id.btnDurnType).getTag());
		Screens.click(silent.activity.findViewById(R.id.swJASilentQ));
		Screens.click(silent.activity.findViewById(R.id.btnAction2));
		assertTrue(silent.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(silent.activity).getResultCode());
		Screens.close(silent);

		// With swJASilentQ on, the stored kind is BOTHQ. Under it, QJA and SC report active and
		// AJA does not.
		assertEquals("BOTHQ", Alarm_Receiver.silentWhat(app));
		assertEquals(20, Alarm_Receiver.silentDurn(app));
		assertEquals(20 * 60 * 1000L, Alarm_Receiver.getSilentTill(app).getTime() - Alarm_Receiver.getSilentFrom(app).getTime());
		assertTrue(Alarm_Receiver.isSilentModeActiveQJA(app));
		assertTrue(Alarm_Receiver.isSilentModeActiveSC(app));
		assertFalse(Alarm_Receiver.isSilentModeActiveAJA(app));

		// Opened again it shows the running mode; Reset brings the editor back as it was saved.
		Screens.Screen view = Screens.open(Screens.intent(Activity_SilentMode.class));
		assertEquals(View.VISIBLE, view.activity.findViewById(R.id.llView).getVisibility());
		assertEquals("Active", ((TextView) view.activity.findViewById(R.id.tvDescription1)).getText().toString());
		// The activity is still in view mode here; btnAction1 switches it back to the editor
		// filled from the saved values.
		Screens.click(view.activity.findViewById(R.id.btnAction1));
		assertEquals(View.VISIBLE, view.activity.findViewById(R.id.llEdit).getVisibility());
		assertEquals("20", ((EditText) view.activity.findViewById(R.id.edDuration)).getText().toString());
		assertTrue(((Switch) view.activity.findViewById(R.id.swJASilentQ)).isChecked());
		Screens.close(view);

		Screens.Screen again = Screens.open(Screens.intent(Activity_SilentMode.class));
		Screens.click(again.activity.findViewById(R.id.btnAction2));
		assertTrue(again.activity.isFinishing());
		// In view mode, btnAction2 ends the running silent mode and closes the screen.
		assertFalse(Alarm_Receiver.isSilentModeActive(app));
		assertFalse(Alarm_Receiver.isSilentModeActiveSC(app));
	}

	@Test
	public void whenTheAlarmComesDueAnEndedModeIsCancelledAndAnAutoModeStarts() throws Exception {
		Date now = new Date();
		Date minute = DateUtils.clearSec(now);
		// Lunch was forced from 70 to 10 minutes ago, so it has already ended when the alarm
		// fires.
		int ended = storedMode("Lunch", "", "", DateUtils.getDateTimeStr(DateUtils.addDateTime(now, -70, "M")),
				DateUtils.getDateTimeStr(DateUtils.addDateTime(now, -10, "M")), 0);
		// A 60-minute JA silence started 70 minutes ago, so it ended 10 minutes ago as well.
		Alarm_Receiver.setSilentMode(app, 60, "M", DateUtils.getDateTimeStr(DateUtils.addDateTime(now, -70, "M")), "JA", false, false);
		// Night auto-activates from the current minute for one hour and is not forced yet.
		int auto = storedMode("Night", DateUtils.getTimeStr(minute), DateUtils.getTimeStr(DateUtils.addDateTime(minute, 60, "M")), "", "", 0);

		Intent wake = new Intent(app, Alarm_Receiver.class).setAction(Alarm_Receiver.ACTION_ALARMS)
				.putExtra("from", "test").putExtra("event", "PHONE");
		new Alarm_Receiver().onReceive(app, wake);
		Screens.settle();

		// The ended mode is switched off and its forced start is cleared.
		assertEquals("F", field(ended, "FORCE_ACTIVE"));
		assertEquals("", field(ended, "FORCE_FROM"));
		assertEquals("T", field(auto, "FORCE_ACTIVE"));
		// The promoted mode starts at the minute its auto window opens.
		assertEquals(DateUtils.getDateTimeStr(minute), field(auto, "FORCE_FROM"));
		assertEquals(60 + "", field(auto, "FORCE_DURN"));
		assertEquals("Night", PhoneModes.getActiveMode(app).MODE_NAME);
		// The promoted mode silences the app's alerts again, till its own end.
		assertTrue(Alarm_Receiver.isSilentModeActiveAJA(app));
		// The silence end is set to the promoted mode's own FORCE_TO.
		assertEquals(field(auto, "FORCE_TO"), DateUtils.getDateTimeStr(Alarm_Receiver.getSilentTill(app)));

		// The wake-up hands its extras to the background pass and re-arms the alarm.
		Intent service = Screens.startedService(Alarm_Service.class);
		assertNotNull(service);
		assertEquals("test", service.getStringExtra("from"));
		// A next alarm must be scheduled after the wake-up.
		assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
	}

	@Test
	public void aComingModeRaisesItsAlertOnlyOnceItIsDue() throws Exception {
		Date now = new Date();
		int later = storedMode("Gym", "", "", DateUtils.getDateTimeStr(DateUtils.clearSec(DateUtils.addDateTime(now, 40, "M"))),
				DateUtils.getDateTimeStr(DateUtils.clearSec(DateUtils.addDateTime(now, 100, "M"))), 15);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// Not due yet: the alarm is set for 15 minutes before the start, no alert.
		Alarm_Service.executePhoneMode(app);
		assertNull(shadowOf(nm).getNotification(9696));
		// The start is 40 minutes away and the alert comes 15 before it, so the alarm is at now
		// plus 25 minutes. That is past now, so no notification yet.
		assertEquals(DateUtils.addDateTime(field(later, "FORCE_FROM"), -15, "M"), Alarm_Receiver.getTime_PhoneMode(app));

		// Due: without the overlay permission the alert goes out as a notification that opens the alert screen.
		db.execSQL("UPDATE phone_modes SET FORCE_FROM=?, FORCE_TO=? WHERE ID=?", new Object[]{
				DateUtils.getDateTimeStr(DateUtils.addDateTime(now, 10, "M")), DateUtils.getDateTimeStr(DateUtils.addDateTime(now, 70, "M")), later});
		// The start is moved to now plus 10, inside the 15-minute alert window, so this pass
		// raises the alert.
		Alarm_Service.executePhoneMode(app);
		Notification n = shadowOf(nm).getNotification(9696);
		assertNotNull(n);
		// The notification's content intent opens the alert screen for this mode's ID.
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Activity_PhoneModesAlert.class.getName(), open.getComponent().getClassName());
		assertEquals(later, open.getIntExtra("ID", 0));

		// With the overlay permission the alert screen is started at once.
		ShadowSettings.setCanDrawOverlays(true);
		Alarm_Service.executePhoneMode(app);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(Activity_PhoneModesAlert.class.getName(), screen.getComponent().getClassName());
		assertEquals(later, screen.getIntExtra("ID", 0));

		// Once shown it is not raised again.
		new PhoneModes(app, db).notifyAlert(later);
		// The only change since the previous pass is the notifyAlert call, with the overlay
		// permission still granted.
		Alarm_Service.executePhoneMode(app);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void theAlertNotificationTellsTheModesStartAndTheTimeLeftToIt() throws Exception {
		// Clearing seconds puts the start between 9 and 10 minutes from now.
		Date from = DateUtils.clearSec(DateUtils.addDateTime(new Date(), 10, "M"));
		storedMode("Gym", "", "", DateUtils.getDateTimeStr(from), DateUtils.getDateTimeStr(DateUtils.addDateTime(from, 60, "M")), 15);
		Alarm_Service.executePhoneMode(app);
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9696);
		String text = n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
		assertTrue(text, text.startsWith("Gym activates at " + DateUtils.getLocalTime(from) + ", "));
		// Because of the cleared seconds, the time left reads 9 or 10 minutes. Counting to the
		// mode's end would give about 70 instead.
		assertTrue("about 10 minutes left, not the 70 to its end: " + text, text.matches(".*, (9|10) mins remaining"));
	}
}
