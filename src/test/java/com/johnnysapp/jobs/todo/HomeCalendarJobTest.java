/*
 * Robolectric tests that seed the shared database with a dated to-do, a plan and a log record,
 * open the Home screen on tab index 3 and check the calendar fragment's day list, its two count
 * buttons and the intents each starts. Each test begins from Screens.freshApp(), and the helpers
 * build the rows and find the views: plan writes a plan as its entry screen does, calendarTab
 * asserts the fragment is really in place, dayList and dayCell reach the list and a day of the
 * month grid. Dates come from todayNearNow, so seeded items fall on the current day even just
 * after midnight.
 */
package com.johnnysapp.jobs.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;
import com.marcohc.robotocalendar.RobotoCalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Calendar;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.module_reminders.Activity_Reminders;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;

/** The Home calendar tab marks and lists a day's reminders and log entries and opens them. */
@RunWith(RobolectricTestRunner.class)
public class HomeCalendarJobTest {

	/**
	 * Set in setUp from the freshly reset app and passed to the data classes and to string
	 * lookups.
	 */
	private Context context;

	@Before
	public void setUp() {
		// The reset runs before the application is read, so context points at the app the test's
		// database helpers will use.
		Screens.freshApp();
		context = Screens.app();
	}

	/** A moment earlier today (later today just after midnight). */
	private static Date todayNearNow() {
		Calendar now = Calendar.getInstance();
		// Example: at 00:03 the hour is 0 and the minute is under 10, so the offset is +5 and the
		// result is 00:08 the same day. At 14:30 the offset is -5, giving 14:25. A plain -5 at
		// 00:03 would land on the day before and drop out of today's list.
		return DateUtils.getDateTime(now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) < 10 ? 5 : -5);
	}

	/** A day's plan as its entry screen stores it: the text in the note, without an alert, repeated daily. */
	private void plan(String note, Date when) {
		ToDo plan = new ToDo(context, ActivityEx.Db);
		ContentValues row = new ContentValues();
		row.put("LAST_TIME", DateUtils.getDateTimeStr());
		row.put("TASK_NAME", "");
		row.put("TASK_TYPE", "PLAN");
		row.put("TASK_TIME", DateUtils.getDateTimeStr(when));
		row.put("TASK_NOTE", note);
		row.put("CONTACT_URI", "");
		row.put("ASSET_ID", "0");
		// These reminder fields are set before saveOrUpdate runs. The repeat code "D" is the value
		// the first test later expects as REMINDER_PLAN_ID.
		plan.reminder.changed = true;
		plan.reminder.enabled = false;
		plan.reminder.remindOn = DateUtils.getDateTimeStr(when);
		plan.reminder.repeatFrq = "D";
		assertTrue(plan.saveOrUpdate(0, row));
	}

	private Screens.Screen calendarTab() throws Exception {
		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		// The assertion that flContent holds Fragment_Home_Calendar makes a change in tab order
		// fail here, not later in a view lookup that returns null.
		Screens.homeTab(home, 3);
		assertTrue(((Activity_Home) home.activity).getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof Fragment_Home_Calendar);
		return home;
	}

	private static RecyclerView dayList(Screens.Screen home) {
		// Callers read rows with getChildAt straight after this, so the list goes through
		// Screens.laidOut first.
		return Screens.laidOut(home.activity.findViewById(R.id.rvReminders));
	}

	@Test
	public void todaysToDoPlansAndLogEntriesAreShownAndEachOpensItsScreen() throws Exception {
		Date today = todayNearNow();
		// Three kinds of item are dated today. Only the to-do becomes a list row; the plan and the
		// log record show up only in the two button counts checked below.
		int todo = Screens.toDo("Pick up the parcel", "GNRL", today).ID;
		plan("Tidy the desk", today);
		MyLogs.Record log = new MyLogs.Record();
		log.PTYPE = "TODO";
		log.TRN_DATE = DateUtils.getDateTimeStr(today);
		log.TRN_NAME = "Blood pressure";
		log.TRN_DESC = "120/80";
		new MyLogs(context, ActivityEx.Db).save(log);

		Screens.Screen home = calendarTab();
		RecyclerView list = dayList(home);
		assertEquals(1, list.getAdapter().getItemCount());
		View row = list.getChildAt(0);
		assertTrue(Screens.texts(row).toString(), Screens.texts(row).contains("Pick up the parcel"));
		Button plans = home.activity.findViewById(R.id.btnOpenPlans);
		Button logs = home.activity.findViewById(R.id.btnOpenMyLog);
		assertEquals("Day's toDOs: 1", plans.getText().toString());
		assertEquals("My Logs: 1", logs.getText().toString());

		// A tap on the to-do shows its actions; "view" opens it, as seen from the calendar.
		Screens.click(row);
		assertEquals(View.VISIBLE, row.findViewById(R.id.llMoreActions).getVisibility());
		Screens.click(row.findViewById(R.id.btnViewItem));
		Intent entry = Screens.next(home, Activity_ToDoEntry_GNRL.class).intent;
		// getBooleanExtra defaults to true here, so the test passes only if FROM_REMINDER is
		// present and false.
		assertEquals(todo, entry.getIntExtra("ID", 0));
		assertFalse(entry.getBooleanExtra("FROM_REMINDER", true));

		// The day's plans open the Reminders module on its plans tab for today.
		Screens.click(plans);
		Intent reminders = Screens.next(home, Activity_Reminders.class).intent;
		// The default of 0 means the TAB value 1 must be set explicitly.
		assertEquals(1, reminders.getIntExtra("TAB", 0));
		assertEquals("D", reminders.getBundleExtra("FILTER_OBJECT").getString("REMINDER_PLAN_ID"));

		// The day's log entries open My log, filtered to that day.
		Screens.click(logs);
		Intent myLog = Screens.next(home, Activity_MyLog.class).intent;
		Bundle filter = myLog.getBundleExtra("FILTER_OBJECT");
		assertEquals(1, myLog.getIntExtra("TAB", 0));
		// From and to are both today's date string, a range of one day.
		assertEquals(DateUtils.getDateStr(today), filter.getString("COMMON_DATE_FROM"));
		assertEquals(DateUtils.getDateStr(today), filter.getString("COMMON_DATE_TO"));
	}

	@Test
	public void anotherMonthsToDoIsListedAfterMovingToItsMonthAndDay() throws Exception {
		Calendar next = Calendar.getInstance();
		// The month is added before the day is set, because Calendar.add clamps the day. From 31
		// January it gives 28 or 29 February, and setting the day to 15 still lands inside the
		// next month.
		next.add(Calendar.MONTH, 1);
		next.set(Calendar.DAY_OF_MONTH, 15);
		next.set(Calendar.HOUR_OF_DAY, 10);
		next.set(Calendar.MINUTE, 0);
		Screens.toDo("Service the boiler", "GNRL", next.getTime());

		Screens.Screen home = calendarTab();
		// Nothing is due today, so the empty-list text shows.
		assertEquals(View.VISIBLE, home.activity.findViewById(R.id.tvNoReminders).getVisibility());

		RobotoCalendarView calendar = home.activity.findViewById(R.id.rcMyCalendar);
		ViewGroup header = (ViewGroup) calendar.getChildAt(0);
		// The header is child 0, and its last child is clicked once to move on the one month added
		// above.
		Screens.click(header.getChildAt(header.getChildCount() - 1));
		Screens.click(dayCell(calendar, "15"));
		RecyclerView list = dayList(home);
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(Screens.texts(list).toString(), Screens.texts(list).contains("Service the boiler"));
	}

	/** The day cell of the shown month with this day number. */
	private static View dayCell(RobotoCalendarView calendar, String day) {
		// The search starts at child 2, past the header at child 0 and child 1. Each later child
		// is read as a week row whose cells hold their day number in their first child.
		for (int r = 2; r < calendar.getChildCount(); r++) {
			ViewGroup week = (ViewGroup) calendar.getChildAt(r);
			for (int d = 0; d < week.getChildCount(); d++) {
				ViewGroup cell = (ViewGroup) week.getChildAt(d);
				if (day.equals(((TextView) cell.getChildAt(0)).getText().toString())) return cell;
			}
		}
		// Fails with the day asked for, rather than with a null view in the click that follows.
		throw new AssertionError("no day " + day);
	}

	@Test
	public void movingTheDaysRemindersToTheQueueLeavesQueuedOnesOut() throws Exception {
		int todo = Screens.toDo("Return the library books", "GNRL", todayNearNow()).ID;
		Screens.Screen home = calendarTab();

		for (int round = 0; round < 2; round++) {
			// The toast shadow is cleared each round, so getTextOfLatestToast shows only this
			// round's message.
			ShadowToast.reset();
			Screens.click(home.activity.findViewById(R.id.btnMoveAll));
			Screens.answer(home, DialogInterface.BUTTON_POSITIVE);
			// The first round queues the due reminder; the second finds it queued already.
			assertEquals(Lang.getString(context, R.string.msg_reminders_moved_to_q, 1 - round), ShadowToast.getTextOfLatestToast());
		}
		// Exactly one queue row for the to-do's reminders proves the second round added no
		// duplicate.
		assertEquals(1, Screens.count(ActivityEx.Db, "SELECT COUNT(*) FROM reminder_q Q JOIN reminders R ON R.ID=Q.REMINDER_ID WHERE R.PID=?", String.valueOf(todo)));
		String name = ((TextView) dayList(home).getChildAt(0).findViewById(R.id.textName)).getText().toString();
		assertTrue(name, name.startsWith("(Q) Return the library books"));
	}
}
