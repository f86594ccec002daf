package com.johnnysapp.jobs.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_home.Fragment_Home_Calendar;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mylogs.Activity_MyLog;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.module_reminders.Activity_Reminders;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;

/** J3: the Home calendar tab marks and lists a day's reminders and log entries and opens them. */
@RunWith(RobolectricTestRunner.class)
public class HomeCalendarJobTest {

	private Context context;

	@Before
	public void setUp() {
		Screens.reset();
		Screens.offline();
		DBHandler.updateComplete = false;
		DatabaseMM.updateComplete = false;
		context = RuntimeEnvironment.getApplication();
		ActivityEx.createDb(context);
	}

	/** A moment earlier today (later today just after midnight). */
	private static Date todayNearNow() {
		Calendar now = Calendar.getInstance();
		return DateUtils.getDateTime(now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) < 10 ? 5 : -5);
	}

	/** A to-do as its entry screen stores it; PLAN rows are daily plans without an alert. */
	private int toDo(String name, String type, Date when) {
		ToDo toDo = new ToDo(context, ActivityEx.Db);
		ContentValues row = new ContentValues();
		row.put("LAST_TIME", DateUtils.getDateTimeStr());
		row.put("TASK_NAME", type.equals("PLAN") ? "" : name);
		row.put("TASK_TYPE", type);
		row.put("TASK_TIME", DateUtils.getDateTimeStr(when));
		row.put("TASK_NOTE", type.equals("PLAN") ? name : "");
		row.put("CONTACT_URI", "");
		row.put("ASSET_ID", "0");
		toDo.reminder.changed = true;
		toDo.reminder.enabled = !type.equals("PLAN");
		toDo.reminder.remindOn = DateUtils.getDateTimeStr(when);
		toDo.reminder.repeatFrq = type.equals("PLAN") ? "D" : "N";
		assertTrue(toDo.saveOrUpdate(0, row));
		return toDo.ID;
	}

	private Screens.Screen calendarTab() throws Exception {
		Screens.Screen home = Screens.open(new Intent(context, Activity_Home.class), null, -1);
		ViewGroup bottomBar = home.activity.findViewById(R.id.llBottomActionBar);
		Screens.click(bottomBar.getChildAt(3));
		assertTrue(((Activity_Home) home.activity).getSupportFragmentManager().findFragmentById(R.id.flContent) instanceof Fragment_Home_Calendar);
		return home;
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
	}

	private static RecyclerView dayList(Screens.Screen home) {
		RecyclerView list = home.activity.findViewById(R.id.rvReminders);
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 3000);
		return list;
	}

	private static ShadowActivity.IntentForResult started(Screens.Screen screen, Class<?> expected) {
		ShadowActivity.IntentForResult next = Screens.nextStarted(screen.activity);
		assertNotNull("nothing started", next);
		assertEquals(expected.getName(), next.intent.getComponent().getClassName());
		return next;
	}

	@Test
	public void todaysToDoPlansAndLogEntriesAreShownAndEachOpensItsScreen() throws Exception {
		Date today = todayNearNow();
		int todo = toDo("Pick up the parcel", "GNRL", today);
		toDo("Tidy the desk", "PLAN", today);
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
		assertTrue(texts(row).toString(), texts(row).contains("Pick up the parcel"));
		Button plans = home.activity.findViewById(R.id.btnOpenPlans);
		Button logs = home.activity.findViewById(R.id.btnOpenMyLog);
		assertEquals("Day's toDOs: 1", plans.getText().toString());
		assertEquals("My Logs: 1", logs.getText().toString());

		// A tap on the to-do shows its actions; "view" opens it, as seen from the calendar.
		Screens.click(row);
		assertEquals(View.VISIBLE, row.findViewById(R.id.llMoreActions).getVisibility());
		Screens.click(row.findViewById(R.id.btnViewItem));
		Intent entry = started(home, Activity_ToDoEntry_GNRL.class).intent;
		assertEquals(todo, entry.getIntExtra("ID", 0));
		assertFalse(entry.getBooleanExtra("FROM_REMINDER", true));

		// The day's plans open the Reminders module on its plans tab for today.
		Screens.click(plans);
		Intent reminders = started(home, Activity_Reminders.class).intent;
		assertEquals(1, reminders.getIntExtra("TAB", 0));
		assertEquals("D", reminders.getBundleExtra("FILTER_OBJECT").getString("REMINDER_PLAN_ID"));

		// The day's log entries open My log, filtered to that day.
		Screens.click(logs);
		Intent myLog = started(home, Activity_MyLog.class).intent;
		Bundle filter = myLog.getBundleExtra("FILTER_OBJECT");
		assertEquals(1, myLog.getIntExtra("TAB", 0));
		assertEquals(DateUtils.getDateStr(today), filter.getString("COMMON_DATE_FROM"));
		assertEquals(DateUtils.getDateStr(today), filter.getString("COMMON_DATE_TO"));
	}

	@Test
	public void anotherMonthsToDoIsListedAfterMovingToItsMonthAndDay() throws Exception {
		Calendar next = Calendar.getInstance();
		next.add(Calendar.MONTH, 1);
		next.set(Calendar.DAY_OF_MONTH, 15);
		next.set(Calendar.HOUR_OF_DAY, 10);
		next.set(Calendar.MINUTE, 0);
		toDo("Service the boiler", "GNRL", next.getTime());

		Screens.Screen home = calendarTab();
		assertEquals(View.VISIBLE, home.activity.findViewById(R.id.tvNoReminders).getVisibility());

		RobotoCalendarView calendar = home.activity.findViewById(R.id.rcMyCalendar);
		ViewGroup header = (ViewGroup) calendar.getChildAt(0);
		Screens.click(header.getChildAt(header.getChildCount() - 1));
		Screens.click(dayCell(calendar, "15"));
		RecyclerView list = dayList(home);
		assertEquals(1, list.getAdapter().getItemCount());
		assertTrue(texts(list).toString(), texts(list).contains("Service the boiler"));
	}

	/** The day cell of the shown month with this day number. */
	private static View dayCell(RobotoCalendarView calendar, String day) {
		for (int r = 2; r < calendar.getChildCount(); r++) {
			ViewGroup week = (ViewGroup) calendar.getChildAt(r);
			for (int d = 0; d < week.getChildCount(); d++) {
				ViewGroup cell = (ViewGroup) week.getChildAt(d);
				if (day.equals(((TextView) cell.getChildAt(0)).getText().toString())) return cell;
			}
		}
		throw new AssertionError("no day " + day);
	}

	@Test
	public void movingTheDaysRemindersToTheQueueLeavesQueuedOnesOut() throws Exception {
		int todo = toDo("Return the library books", "GNRL", todayNearNow());
		Screens.Screen home = calendarTab();

		for (int round = 0; round < 2; round++) {
			ShadowToast.reset();
			Screens.click(home.activity.findViewById(R.id.btnMoveAll));
			AlertDialog dialog = (AlertDialog) Screens.shownDialog(home.activity);
			assertNotNull("no move-to-queue dialog", dialog);
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			Screens.settle();
			// The first round queues the due reminder; the second finds it queued already.
			assertEquals(Lang.getString(context, R.string.msg_reminders_moved_to_q, 1 - round), ShadowToast.getTextOfLatestToast());
		}
		try (Cursor c = ActivityEx.Db.rawQuery("SELECT Q.ID FROM reminder_q Q JOIN reminders R ON R.ID=Q.REMINDER_ID WHERE R.PID=" + todo, null)) {
			assertEquals(1, c.getCount());
		}
		List<String> row = texts(dayList(home).getChildAt(0));
		assertTrue(row.toString(), row.get(0).startsWith("(Q) Return the library books"));
	}
}
