/*
 * Robolectric tests of quick reminders. The first reaches the set screen from Home through the
 * plus view, picks a stored note in the dialog the screen shows, saves, then checks the
 * QuickReminders store, the note's usage row and the service's ongoing notification. The second
 * saves a recent-call reminder whose duration unit is switched; it comes out as a to-do and needs
 * a contact. The third seeds due reminders directly, lets the service open the alert list, then
 * stops one and resets another. Services are driven by a ServiceController and destroyed in a
 * finally block, so a failed assertion still tears the service down.
 */
package com.johnnysapp.jobs.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import main.java.com.selvavia._new_ui.alarm_manager.Service_QuickReminder;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base_PlusView;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_quick_reminder.Activity_QuickReminderList;
import main.java.com.selvavia._new_ui.module_quick_reminder.Activity_QuickReminderSet;
import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminders;

/**
 * A quick reminder set from the quick-add screen is kept, counted down in an ongoing
 * notification by its service, and rings in the alert list when due.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickRemindersJobTest {

	/**
	 * Set in setUp from the reset app and used to build QuickReminders, look up strings and reach
	 * system services.
	 */
	private Context context;

	@Before
	public void setUp() {
		// Each test starts from a fresh app, so saved reminders, notes and preferences don't carry
		// over.
		Screens.freshApp();
		context = Screens.app();
	}

	/** Plus, then quick reminder: with none set, the list hands over to the set screen. */
	private Screens.Screen setScreen() throws Exception {
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		Screens.click(home.activity.findViewById(R.id.fabActions));
		Screens.Screen plus = Screens.openNext(home, Activity_Base_PlusView.class);
		Screens.click(plus.activity.findViewById(R.id.btnQuickReminder));
		Screens.Screen list = Screens.openNext(plus, Activity_QuickReminderList.class);
		// The list screen has finished itself, and the set screen is built from the intent the
		// list started, with list passed as the screen it was opened from.
		assertTrue(list.activity.isFinishing());
		// The battery-optimisation request (a system screen) comes first.
		return Screens.open(Screens.started(list, Activity_QuickReminderSet.class), list);
	}

	/** The note picker the set screen opens by itself; picks the note with this text. */
	private static void pickNote(Screens.Screen set, String note) {
		// The dialog on screen is cast to AlertDialog to reach its ListView.
		AlertDialog picker = (AlertDialog) Screens.shownDialog(set.activity);
		assertNotNull("no note picker", picker);
		ListView notes = picker.getListView();
		for (int i = 0; i < notes.getAdapter().getCount(); i++) {
			// getView with a null recycled view builds a fresh row for each position, so the text
			// can be read even for rows not laid out. The row is clicked with its position as the
			// id, and settle lets the click's effects run before returning.
			View row = notes.getAdapter().getView(i, null, notes);
			if (note.equals(((TextView) row.findViewById(R.id.tvItem)).getText().toString())) {
				notes.performItemClick(row, i, i);
				Screens.settle();
				return;
			}
		}
		// Fails with the note asked for when no row matches.
		throw new AssertionError("no note " + note);
	}

	@Test
	public void aQuickReminderSetFromQuickAddIsKeptAndCountedDownInItsNotification() throws Exception {
		Screens.Screen set = setScreen();
		pickNote(set, "Stove On");
		assertEquals("Stove On", ((EditText) set.activity.findViewById(R.id.edReminderNote)).getText().toString());
		assertEquals("5", ((EditText) set.activity.findViewById(R.id.edDuration)).getText().toString());
		// Example: the note's stored duration is 5, and one press of btnPlus makes it 6, the value
		// asserted below.
		Screens.click(set.activity.findViewById(R.id.btnPlus));
		Screens.click(set.activity.findViewById(R.id.btnAction2));
		assertTrue(set.activity.isFinishing());

		QuickReminders saved = new QuickReminders(context);
		saved.loadAllReminders();
		assertEquals(1, saved.alRemindersList.size());
		QuickReminders.QuickReminder reminder = saved.alRemindersList.get(0);
		assertEquals("Stove On", reminder.mReminderNote);
		assertEquals(6, reminder.mReminderDuration);
		// Screens.query joins a row's columns with | and ends each row with a newline.
		assertTrue(reminder.isPending());
		// The note is used once more and remembers the last duration.
		assertEquals("1|6\n", Screens.query(ActivityEx.Db, "SELECT USAGE,DURN FROM quick_reminder_notes WHERE NOTE='Stove On'"));

		// The app starts its service, which keeps an ongoing notification with the time left.
		Intent service = shadowOf(Screens.app()).getNextStartedService();
		// The save itself started the service. Its intent is taken from the shadow and used to
		// build the controller, with start flags 0 and start id 1.
		assertNotNull(service);
		assertEquals(Service_QuickReminder.class.getName(), service.getComponent().getClassName());
		ServiceController<Service_QuickReminder> controller = Robolectric.buildService(Service_QuickReminder.class, service).create().startCommand(0, 1);
		try {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			Notification ongoing = shadowOf(nm).getNotification(Service_QuickReminder.ServiceNID);
			assertNotNull("no ongoing notification", ongoing);
			// The ongoing bit is tested with a mask, since the flags word may hold other bits.
			assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
			// The text starts with the note and a comma; the time left follows.
			assertTrue(shadowOf(ongoing).getContentText().toString(), shadowOf(ongoing).getContentText().toString().startsWith("Stove On, "));
		} finally {
			controller.destroy();
		}
	}

	@Test
	public void moreThanAnHourIsSavedAsAToDoAndARecentCallNeedsANumber() throws Exception {
		Screens.Screen set = setScreen();
		pickNote(set, QuickReminders._QUICK_REMINDER_RECENT_CALL);
		// The recent call needs the caller: the call log picker comes first (here it is left).
		View contact = set.activity.findViewById(R.id.llContactInfo);
		assertEquals(View.VISIBLE, contact.getVisibility());
		// Cleared so the toast read next comes from this click only.
		ShadowToast.reset();
		Screens.click(set.activity.findViewById(R.id.btnAction2));
		assertEquals(Lang.getString(context, R.string.msg_field_required), ShadowToast.getTextOfLatestToast());
		// With the contact left empty, the save is refused and the screen stays open.
		assertFalse(set.activity.isFinishing());

		Screens.type(set, R.id.edContactName, "Bob");
		Screens.type(set, R.id.edContactNumber, "9876543210");
		Screens.type(set, R.id.edDuration, "2");
		// With the unit button pressed, a duration of 2 is saved as a to-do, not a quick reminder,
		// as the toast and rows below show.
		Screens.click(set.activity.findViewById(R.id.btnDurnType));
		Screens.click(set.activity.findViewById(R.id.btnAction2));
		assertEquals(Lang.getString(context, R.string.msg_saved_to_todos), ShadowToast.getTextOfLatestToast());
		assertTrue(set.activity.isFinishing());

		// PREF_COUNT stays at 0, so no quick reminder was counted.
		assertEquals(0, Pref.init(context).getInt(QuickReminders.PREF_COUNT, 0));
		// Name and number are joined with a space into TASK_NAME. The row is matched to its
		// reminder through TYPE 'T' and PID.
		assertEquals("Bob 9876543210|CALL|" + QuickReminders._QUICK_REMINDER_RECENT_CALL + "|T\n",
				Screens.query(ActivityEx.Db, "SELECT T.TASK_NAME,T.TASK_TYPE,T.TASK_NOTE,R.REMINDER FROM todo_list T JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID"));
	}

	@Test
	public void dueQuickRemindersRingInTheAlertListWhereOneIsStoppedAndOneReset() throws Exception {
		QuickReminders reminders = new QuickReminders(context);
		// Two set minutes ago, so due now, and one to come. (Each takes the clock's milliseconds as its id.)
		reminders.addReminder("Geyser On", -2, "", "");
		Thread.sleep(5);
		reminders.addReminder("Stove On", -1, "", "");
		Thread.sleep(5);
		reminders.addReminder("Just a Timer", 15, "", "");
		// Any started-service record from the adds is cleared before the service is driven by hand
		// below.
		shadowOf(Screens.app()).clearStartedServices();

		// The service's minute check finds the due one and opens the alert list.
		ServiceController<Service_QuickReminder> controller = Robolectric.buildService(Service_QuickReminder.class).create().startCommand(0, 1);
		// The lambda can only capture effectively final locals, so it stores the intent in this
		// one-element array.
		Intent[] started = {null};
		try {
			Screens.waitFor(() -> (started[0] = shadowOf(Screens.app()).getNextStartedActivity()) != null);
		} finally {
			controller.destroy();
		}
		Intent alert = started[0];
		assertNotNull("the alert list was not opened", alert);
		assertEquals(Activity_QuickReminderList.class.getName(), alert.getComponent().getClassName());
		assertTrue(alert.getBooleanExtra(Activity_QuickReminderList._IS_ALERT, false));

		Screens.Screen list = Screens.open(alert);
		RecyclerView rows = Screens.laidOut(list.activity.findViewById(R.id.rvQuickReminders));
		// All three reminders are listed, including the one not yet due, with the earliest first.
		assertEquals(3, rows.getAdapter().getItemCount());
		View due = rows.getChildAt(0);
		assertEquals("Geyser On", ((TextView) due.findViewById(R.id.tvDescription1)).getText().toString());
		TextView stop = due.findViewById(R.id.btnCancelReminder);
		// A due row offers the stop action.
		assertEquals(Lang.getString(context, R.string.action_stop_quick_reminder), stop.getText().toString());
		// It rings with the alarm animation the app ships.
		WebView alarm = due.findViewById(R.id.wvGIF);
		assertEquals(View.VISIBLE, alarm.getVisibility());
		String animation = shadowOf(alarm).getLastLoadedUrl();
		assertTrue(animation, animation.startsWith("file:///android_asset/"));
		// The prefix is stripped to get the asset path. open throws if the file is missing, which
		// fails the test, and close releases the stream.
		Screens.app().getAssets().open(animation.substring("file:///android_asset/".length())).close();
		assertEquals(1, Screens.count(ActivityEx.Db, "SELECT COUNT(*) FROM notification_history WHERE SRC='Q'"));

		Screens.click(stop);
		// Stopping removed Geyser On, so the first row is now Stove On.
		View stove = rows.getChildAt(0);
		assertEquals("Stove On", ((TextView) stove.findViewById(R.id.tvDescription1)).getText().toString());
		Screens.click(stove.findViewById(R.id.btnReset));
		Screens.Screen reset = Screens.openNext(list, Activity_QuickReminderSet.class);
		assertEquals("Stove On", ((EditText) reset.activity.findViewById(R.id.edReminderNote)).getText().toString());
		// The reset screen comes prefilled with the note; only the duration is changed, to 10.
		Screens.type(reset, R.id.edDuration, "10");
		Screens.click(reset.activity.findViewById(R.id.btnAction2));
		Screens.close(reset);

		reminders.loadAllReminders();
		// Geyser On is gone, Stove On is pending again with the new 10, and the timer that was
		// never due is untouched.
		assertEquals(2, reminders.alRemindersList.size());
		assertEquals("Stove On|10|true", reminders.alRemindersList.get(0).mReminderNote + "|" + reminders.alRemindersList.get(0).mReminderDuration + "|" + reminders.alRemindersList.get(0).isPending());
		assertEquals("Just a Timer", reminders.alRemindersList.get(1).mReminderNote);
		Screens.close(list);
	}
}
