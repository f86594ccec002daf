/*
 * Exercises call handling by passing phone-state and outgoing-call intents straight to
 * Receiver_CallsInOut and inspecting the services and activities it starts. One test stores
 * scribbles linked to contacts through data_attached rows. It then follows the CallNotes_Service
 * window while the call rings, including deleting a note from it. Two tests take an outgoing call
 * through offhook to idle and check the Activity_Call_Reminder popup: once for a call tied to a
 * reminder through CallFromReminder, and once for a call the call log records with no talk time.
 * The last test opens the popup directly and checks the quick call-back reminder it saves and its
 * opt-out box.
 */
package com.johnnysapp.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.modules.PhoneModuleTest;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSettings;

import java.util.Date;

import main.java.com.a4e.overlay.callnotes.CallNotes_Service;
import main.java.com.selvavia._new_ui.activities.common.Activity_Call_Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminders;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;

/**
 * The notes shown during a call, and the popup after a call placed from a reminder or left
 * unanswered. The phone-mode block/silence path (ITelephony/TelecomManager while ringing under an
 * active mode) is not driven here.
 */
@RunWith(RobolectricTestRunner.class)
public class CallHandlingJobTest {

	/**
	 * Written with spaces and a country code, while the notes store 9876543210 and +919876543210.
	 * The first test expects both of those to match this number and the Bob note not to.
	 */
	private static final String NUMBER = "+91 98765 43210";

	private Application app;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
		app = Screens.app();
	}

	/**
	 * The number extra is added only when given. The outgoing-call tests pass null, because their
	 * number was already sent with ACTION_NEW_OUTGOING_CALL.
	 */
	private void phoneState(String state, String number) {
		Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
		new Receiver_CallsInOut().onReceive(app, intent);
	}

	/** A scribble with this contact attached, as the attachment picker stores it. */
	private int noteFor(String memo, String contact) {
		// The new scribble's ID is stored as the attachment's PID and inside ATTACH_ID, tying the
		// data_attached row to that scribble. The contact string is stored unchanged as
		// ATTACH_DATA.
		int id = Screens.scribble("", memo);
		ContentValues attach = new ContentValues();
		attach.put("TYPE", "S");
		attach.put("PID", id);
		attach.put("ATTACH_ID", "contact:" + id);
		attach.put("ATTACH_DATA", contact);
		db.insert("data_attached", "ID", attach);
		return id;
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	@Test
	public void aRingingCallerWithNotesGetsThemFloatedOverTheCall() {
		ShadowSettings.setCanDrawOverlays(true);
		int first = noteFor("bring the contract", "contact:Ann,9876543210");
		noteFor("ask about the visit", "contact:Ann,+919876543210");
		noteFor("unrelated", "contact:Bob,1234567890");

		phoneState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
		assertTrue(Receiver_CallsInOut.isCallActive(app));
		Intent start = Screens.startedService(CallNotes_Service.class);
		assertNotNull("the notes overlay is started", start);
		assertTrue(start.getBooleanExtra("NOTES", false));

		// Replays the captured start intent into a real service (create, then onStartCommand with
		// flags 0 and start id 1) so that the window views read below exist.
		ServiceController<CallNotes_Service> notes = Robolectric.buildService(CallNotes_Service.class, start).create().startCommand(0, 1);
		assertEquals("Calling " + NUMBER + " - Ann", text(Screens.window(R.id.tvCallInfo)));
		// Two of the three notes match, so the counter reads 1/2. Their order is not fixed, which
		// is why both texts are gathered and checked together.
		assertEquals("1/2", text(Screens.window(R.id.tvNavInfo)));
		assertEquals(View.VISIBLE, Screens.window(R.id.llNav).getVisibility());
		String shown = text(Screens.window(R.id.tvNoteInfo));
		Screens.click(Screens.window(R.id.btnNext));
		assertEquals("2/2", text(Screens.window(R.id.tvNavInfo)));
		String other = text(Screens.window(R.id.tvNoteInfo));
		assertTrue(shown + " / " + other, (shown + other).contains("bring the contract") && (shown + other).contains("ask about the visit"));

		// Deleting the only link of a note deletes the note; the window then shows the other one.
		if (!other.contains("bring the contract")) Screens.click(Screens.window(R.id.btnNext));
		// The click above moves on only when the second note is not the contract. The window
		// therefore shows "bring the contract" here, and the delete removes the scribble whose ID
		// is first.
		Screens.click(Screens.window(R.id.btnDelete));
		assertEquals(View.VISIBLE, Screens.window(R.id.llConfirm).getVisibility());
		Screens.click(Screens.window(R.id.btnDeleteYes));
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM scribble WHERE ID=?", String.valueOf(first)));
		assertEquals("ask about the visit", text(Screens.window(R.id.tvNoteInfo)));
		// With one note left, the counter row is hidden.
		assertEquals(View.GONE, Screens.window(R.id.llNav).getVisibility());

		Screens.click(Screens.window(R.id.btnClose));
		assertNull("the window is gone", Screens.window(R.id.tvNoteInfo));
		notes.destroy();

		phoneState(TelephonyManager.EXTRA_STATE_IDLE, NUMBER);
		assertFalse(Receiver_CallsInOut.isCallActive(app));
		// Nothing queued a started activity during the ringing call, so an empty queue here means
		// idle started no popup.
		assertNull("a plain call ends without a popup", shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void aCallPlacedFromAReminderEndsInThePopupThatSnoozesIt() throws Exception {
		// A to-do due five minutes ago. Its reminder ID is what the call is tied to below.
		int reminder = Screens.toDo("Call the plumber", "GNRL", DateUtils.getDateTime(-5)).reminder.ID;
		assertTrue(reminder > 0);
		// A recent-call quick reminder for this number, left by an earlier missed call.
		new QuickReminders(app).addReminder(QuickReminders._QUICK_REMINDER_RECENT_CALL, 5, "Plumber", NUMBER);

		// The reminder alert's call button ties the call to the reminder before dialling.
		Receiver_CallsInOut.CallFromReminder.set(reminder, PhoneNumberCleaner.format(NUMBER));
		// The outgoing-call intent supplies the dialled number; the offhook broadcast that follows
		// carries none.
		new Receiver_CallsInOut().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		QuickReminders quick = new QuickReminders(app);
		quick.loadAllReminders();
		assertEquals("calling back clears the recent-call reminder", 0, quick.alRemindersList.size());

		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		Screens.settle();
		Intent popup = shadowOf(app).getNextStartedActivity();
		assertNotNull("the after-call popup", popup);
		assertEquals(Activity_Call_Reminder.class.getName(), popup.getComponent().getClassName());
		assertEquals(NUMBER, popup.getStringExtra("number"));
		assertEquals("OUT", popup.getStringExtra("mode"));
		assertTrue(popup.getBooleanExtra("reminderCall", false));
		assertEquals(reminder, popup.getIntExtra("reminderCallID", 0));
		// After the popup is started, the CALLING flag of CallFromReminder is back to false.
		assertFalse(Receiver_CallsInOut.CallFromReminder.CALLING);

		Screens.Screen screen = Screens.open(popup);
		assertTrue(text(screen.activity.findViewById(R.id.tvInfoTitle)).contains("Call the plumber"));
		assertTrue(screen.activity.findViewById(R.id.btnCompleted).isShown());
		assertFalse(screen.activity.findViewById(R.id.cbDisable).isShown());
		assertTrue(screen.activity.findViewById(R.id.edMinutes).isShown());
		Screens.type(screen, R.id.edMinutes, "10");
		Screens.click(screen.activity.findViewById(R.id.btnOK));
		assertTrue(screen.activity.isFinishing());
		// The query joins columns with '|' and ends each row with a newline. Trim plus split
		// therefore gives REMIND_ON, then REMINDED.
		String[] snoozed = Screens.query(db, "SELECT REMIND_ON,REMINDED FROM reminders WHERE TYPE='T' AND PID=(SELECT ID FROM todo_list WHERE TASK_NAME='Call the plumber')").trim().split("\\|");
		Date on = DateUtils.getDateTime(snoozed[0]);
		// The tolerance is two minutes either way. If now plus ten minutes is 10:10, any stored
		// time strictly between 10:08 and 10:12 passes.
		assertTrue("snoozed ten minutes: " + snoozed[0], Math.abs(on.getTime() - DateUtils.getDateTime(10).getTime()) < 2 * 60 * 1000L);
		// REMINDED is back to F, so the snoozed reminder counts as not yet reminded.
		assertEquals("F", snoozed[1]);
	}

	@Test
	public void aShortUnansweredCallEndsInTheMissedCallPopup() {
		// Registers the test's call-log provider under CallLog.AUTHORITY, so the rows written by
		// logCall are stored in it.
		Robolectric.setupContentProvider(PhoneModuleTest.CallLogProvider.class, CallLog.AUTHORITY);
		// An earlier 65-second call, logged before this outgoing call starts.
		logCall(65);
		new Receiver_CallsInOut().onReceive(app, new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, NUMBER));
		phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
		// Nobody answered: the call log gets the call with no talk time.
		logCall(0);
		phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		Screens.settle();

		Intent popup = shadowOf(app).getNextStartedActivity();
		assertNotNull("the missed-call popup", popup);
		assertEquals(Activity_Call_Reminder.class.getName(), popup.getComponent().getClassName());
		assertEquals(NUMBER, popup.getStringExtra("number"));
		assertTrue(popup.getBooleanExtra("missedCall", false));
		// Read with a default of true, so the extra must be present and false.
		assertFalse(popup.getBooleanExtra("reminderCall", true));
	}

	/** An outgoing call of this many seconds that ends now, as the phone logs it. */
	private void logCall(int seconds) {
		ContentValues cv = new ContentValues();
		cv.put(CallLog.Calls.NUMBER, NUMBER);
		// Start time is seconds before now, so the call ends now. For example, 65 gives now minus
		// 65000 ms. The 1000L keeps the product in long arithmetic.
		cv.put(CallLog.Calls.DATE, System.currentTimeMillis() - seconds * 1000L);
		cv.put(CallLog.Calls.DURATION, seconds);
		cv.put(CallLog.Calls.TYPE, CallLog.Calls.OUTGOING_TYPE);
		app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
	}

	@Test
	public void afterAPlainCallThePopupSetsAQuickCallBackReminderOrTurnsItselfOff() throws Exception {
		// As the receiver builds the popup for a missed call that is not tied to a reminder.
		Intent intent = new Intent(app, Activity_Call_Reminder.class)
				.putExtra("number", NUMBER).putExtra("mode", "IN").putExtra("missedCall", true)
				.putExtra("reminderCall", false).putExtra("reminderCallID", 7);
		Screens.Screen screen = Screens.open(intent);
		// A plain missed call shows the opt-out box and hides Completed, the reverse of the
		// reminder-call popup.
		assertTrue(screen.activity.findViewById(R.id.cbDisable).isShown());
		assertFalse(screen.activity.findViewById(R.id.btnCompleted).isShown());
		assertTrue(screen.activity.findViewById(R.id.edMinutes).isShown());
		assertEquals(NUMBER, text(screen.activity.findViewById(R.id.tvInfo)));
		assertEquals("5", ((EditText) screen.activity.findViewById(R.id.edMinutes)).getText().toString());
		// Starts from the default of 5 minutes; one plus click makes it 6 before OK saves the
		// quick reminder.
		Screens.click(screen.activity.findViewById(R.id.btnPlus));
		Screens.click(screen.activity.findViewById(R.id.btnOK));
		assertTrue(screen.activity.isFinishing());
		QuickReminders quick = new QuickReminders(app);
		quick.loadAllReminders();
		assertEquals(1, quick.alRemindersList.size());
		assertEquals(NUMBER, quick.alRemindersList.get(0).mContactNumber);
		assertEquals(QuickReminders._QUICK_REMINDER_RECENT_CALL, quick.alRemindersList.get(0).mReminderNote);
		Screens.close(screen);

		// The next popup starts from the minutes used last; ticking the box turns these popups off.
		Screens.Screen next = Screens.open(intent);
		// The second popup opens at 6, the value saved by the first.
		assertEquals("6", ((EditText) next.activity.findViewById(R.id.edMinutes)).getText().toString());
		Screens.click(next.activity.findViewById(R.id.cbDisable));
		// The default of true means this passes only if the box stored false.
		assertFalse(Pref.init(app).getBoolean("QREMINDER_MISSEDCALLS", true));
	}
}
