/*
 * Robolectric tests of the reminders module screen and the missed-reminders warning, each run on a
 * fresh app database. The scribbleReminder helper saves a scribble, attaches an enabled reminder
 * at a given date-time string and returns the reminder's id, which the tests then look for on
 * screen or pass to the warning. The warning test reaches the live activity through the static
 * Activity_ReminderWarning.mActivityReminderWarning. It changes that activity's REMINDER_IDS extra
 * and then calls showReminders to reload, so the extra must be changed before the call.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.module_reminders.Activity_ReminderWarning;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The upcoming reminders, staged by date, and the missed-reminders warning. */
@RunWith(RobolectricTestRunner.class)
public class RemindersModuleTest {

	/**
	 * Set anew before every test; the helper writes through it.
	 */
	private SQLiteDatabase db;
	private Context context;

	@Before
	public void setUp() {
		db = Screens.freshApp();
		context = Screens.app();
	}

	/** A scribble with a reminder at the given time; returns the reminder's id. */
	private int scribbleReminder(String title, String remindOn) {
		ContentValues row = new ContentValues();
		row.put("TITLE", title);
		row.put("MEMO", title + " memo");
		row.put("CATEGORY", "");
		// The id returned for the saved scribble is the parent id the reminder is saved against,
		// under the same "S" type string passed to Scribbles.
		int pid = new Scribbles(context, db, "S").saveOrUpdateScribble(0, row);
		Reminder reminder = new Reminder(context, db);
		reminder.enabled = true;
		reminder.changed = true;
		reminder.remindOn = remindOn;
		reminder.save(pid, "S");
		// Read after save, which is where the reminder gets its id.
		return reminder.ID;
	}

	/**
	 * Formats the current time moved forward by the given number of years, far enough to fall
	 * outside today's group.
	 */
	private static String remindOnInYears(int years) {
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.YEAR, years);
		return DateUtils.getDateTimeStr(cal.getTime());
	}

	@Test
	public void moduleScreenListsTodaysRemindersAndOpensLaterStagesOnRequest() throws Exception {
		scribbleReminder("Call the plumber", DateUtils.getDateTimeStr(DateUtils.getDateTime(-60)));
		scribbleReminder("Renew the passport", remindOnInYears(2));

		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.REMINDERS)));
		View page = Screens.page(screen, 0);
		RecyclerView list = page.findViewById(R.id.rvReminders);
		String rows = Screens.rows(list);
		String others = Lang.getString(context, R.string.label_others);
		assertTrue(rows, rows.contains("Call the plumber") && rows.contains(Lang.getString(context, R.string.label_today)));
		// The two-year reminder is not listed; only the others label with its count of one is.
		assertTrue(rows, !rows.contains("Renew the passport") && rows.contains(others + " (1)"));

		// The last row holds the button that reveals the next stage; settle lets the list rebuild
		// before the rows are read again.
		list.getChildAt(list.getChildCount() - 1).findViewById(R.id.btnShowNextSetReminders).performClick();
		Screens.settle();
		rows = Screens.rows(list);
		assertTrue(rows, rows.contains("Call the plumber") && rows.contains("Renew the passport"));
		assertEquals(2, list.getAdapter().getItemCount());
	}

	@Test
	public void missedRemindersWarningListsTheMissedIdsAndTakesANewList() throws Exception {
		int first = scribbleReminder("Water the plants", DateUtils.getDateTimeStr(DateUtils.getDateTime(-120)));
		Intent intent = Screens.intent(Activity_ReminderWarning.class);
		// The ids go in as one string; a comma-separated pair is used below for two.
		intent.putExtra("REMINDER_IDS", String.valueOf(first));
		Screens.Screen warning = Screens.open(intent);

		assertSame(warning.activity, Activity_ReminderWarning.mActivityReminderWarning);
		assertEquals(Lang.getString(context, R.string.missed_reminders), ((TextView) warning.activity.findViewById(R.id.tvTitle)).getText().toString());
		RecyclerView list = warning.activity.findViewById(R.id.rvReminders);
		assertEquals(1, list.getAdapter().getItemCount());

		int second = scribbleReminder("Pay the rent", DateUtils.getDateTimeStr(DateUtils.getDateTime(-90)));
		// Both ids are now in the extra, and showReminders is called on the same activity rather
		// than on a new one, so the same list view shows two items.
		warning.activity.getIntent().putExtra("REMINDER_IDS", first + "," + second);
		Activity_ReminderWarning.mActivityReminderWarning.showReminders();
		Screens.settle();
		assertEquals(2, list.getAdapter().getItemCount());

		warning.controller.pause().stop().destroy();
		// Destroying the activity clears the static reference.
		assertNull(Activity_ReminderWarning.mActivityReminderWarning);
	}
}
