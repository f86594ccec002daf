package com.johnnysapp.jobs.todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.Date;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Service;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.module_reminders.Activity_ReminderAlert;

/**
 * The reminder alert: a due to-do reminder found by the app's scheduler raises the reminder
 * popup (through its heads-up notification, or directly when the app may draw over other apps),
 * where the user snoozes it or moves it to the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderAlertJobTest {

	private Context context;

	@Before
	public void setUp() {
		Screens.freshApp();
		context = Screens.app();
	}

	/** A to-do as the entry screen stores it, with its reminder the given minutes from now; the reminder's id. */
	private static int dueToDo(String name, String type, int inMinutes) {
		return Screens.toDo(name, type, DateUtils.getDateTime(inMinutes)).reminder.ID;
	}

	private static String query(String sql) {
		return Screens.query(ActivityEx.Db, sql);
	}

	private static RecyclerView laidOut(Screens.Screen alert) {
		return Screens.laidOut(alert.activity.findViewById(R.id.rvReminders));
	}

	@Test
	public void aDueToDoRingsThroughItsNotificationAndTheUserSnoozesIt() throws Exception {
		int rid = dueToDo("Call Bob 9876543210", "CALL", -1);

		// The scheduler's reminder pass (what each wake-up alarm runs once the licence allows).
		Alarm_Service.executeReminder(context);
		Screens.settle();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification alertNotification = shadowOf(nm).getNotification(9999);
		assertNotNull("no reminder alert notification", alertNotification);
		Intent popup = shadowOf(alertNotification.contentIntent).getSavedIntent();
		assertEquals(Activity_ReminderAlert.class.getName(), popup.getComponent().getClassName());
		assertEquals(String.valueOf(rid), popup.getStringExtra("REMINDER_IDS"));

		Screens.Screen alert = Screens.open(popup);
		RecyclerView list = laidOut(alert);
		assertEquals(1, list.getAdapter().getItemCount());
		View row = list.getChildAt(0);
		assertTrue(Screens.texts(alert.activity).toString(), String.join(" ", Screens.texts(alert.activity)).contains("Call Bob 9876543210"));
		// The number in the to-do's name offers a call and a message from the popup.
		assertEquals(View.VISIBLE, row.findViewById(R.id.llForCall).getVisibility());

		// Handing the alert to the notification put the reminder off by the snooze time already.
		Date shown = DateUtils.getDateTime(query("SELECT REMIND_ON FROM reminders WHERE ID=" + rid).trim());
		assertEquals(10, DateUtils.diffInMinutes(shown, DateUtils.getDateTime()), 1);

		Screens.click(row.findViewById(R.id.btnReminderSnooze));
		Screens.answer(alert, DialogInterface.BUTTON_POSITIVE);

		// Snoozed by the default 10 minutes more, still to be reminded, and the popup is done.
		String[] saved = query("SELECT REMIND_ON,REMINDED FROM reminders WHERE ID=" + rid).trim().split("\\|");
		assertEquals("F", saved[1]);
		assertEquals(10, DateUtils.diffInMinutes(DateUtils.getDateTime(saved[0]), shown));
		assertTrue(alert.activity.isFinishing());
	}

	@Test
	public void theCallButtonOfAnAssetWhoseContactHoldsANumberDialsIt() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		ActivityEx.Db.execSQL("INSERT INTO assets(ASSET_NAME,CONTACT_NAME) VALUES(?,?)", new Object[]{"Water heater", "Plumber 9876543210"});
		String asset = query("SELECT ID FROM assets WHERE ASSET_NAME='Water heater'").trim();
		int toDo = Screens.toDo("Service the heater", "GNRL", DateUtils.getDateTime(-1)).ID;
		ActivityEx.Db.execSQL("UPDATE todo_list SET ASSET_ID=? WHERE ID=?", new Object[]{asset, toDo});

		Alarm_Service.executeReminder(context);
		Screens.settle();
		Screens.Screen alert = Screens.open(shadowOf(Screens.app()).getNextStartedActivity());
		View row = laidOut(alert).getChildAt(0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.llForAsset).getVisibility());
		Screens.click(row.findViewById(R.id.btnAssetCall));
		Intent call = Screens.nextStarted(alert.activity).intent;
		// The number is dialled with its country code.
		assertEquals("tel:+919876543210", call.getDataString());
	}

	@Test
	public void withOverlayPermissionThePopupOpensAndMovesAllToTheQueue() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		int first = dueToDo("Water the plants", "GNRL", -3);
		int second = dueToDo("Feed the cat", "GNRL", -2);

		Alarm_Service.executeReminder(context);
		Screens.settle();
		Intent popup = shadowOf(Screens.app()).getNextStartedActivity();
		assertNotNull("the popup was not started", popup);
		assertEquals(Activity_ReminderAlert.class.getName(), popup.getComponent().getClassName());

		Screens.Screen alert = Screens.open(popup);
		assertEquals(2, laidOut(alert).getAdapter().getItemCount());
		Screens.click(alert.activity.findViewById(R.id.btnMoveAllToQ));
		Screens.answer(alert, DialogInterface.BUTTON_POSITIVE);

		assertEquals(first + "|T\n" + second + "|T\n", query("SELECT REMINDER_ID,REMINDER_SRC FROM reminder_q ORDER BY REMINDER_ID"));
		assertTrue(alert.activity.isFinishing());
		Screens.close(alert);

		// Queued reminders don't ring again on the next pass.
		Alarm_Service.executeReminder(context);
		Screens.settle();
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());
	}

	@Test
	public void aReminderLeftUntouchedIsPutOffAsMissedAndTheNextOneIsCompleted() throws Exception {
		ShadowSettings.setCanDrawOverlays(true);
		int left = dueToDo("Check the mail", "GNRL", -2);
		Alarm_Service.executeReminder(context);
		Screens.settle();
		Screens.Screen alert = Screens.open(shadowOf(Screens.app()).getNextStartedActivity());
		// Closing the popup without acting on it puts the reminder off and notes it as missed.
		Screens.click(alert.activity.findViewById(R.id.imgBtnClose));
		Screens.close(alert);
		String[] put = query("SELECT REMIND_ON,REMINDED FROM reminders WHERE ID=" + left).trim().split("\\|");
		assertEquals("F", put[1]);
		assertTrue(put[0], DateUtils.getDateTime(put[0]).after(DateUtils.getDateTime()));
		String missed = NotificationAlert.getMissedRemindersList(context);
		assertTrue(missed, java.util.Arrays.asList(missed.split(",")).contains(String.valueOf(left)));

		// The next due one rings alone, and completing it ends it and the popup.
		int done = dueToDo("Take out the bins", "GNRL", -1);
		Alarm_Service.executeReminder(context);
		Screens.settle();
		alert = Screens.open(shadowOf(Screens.app()).getNextStartedActivity());
		assertEquals(1, laidOut(alert).getAdapter().getItemCount());
		Screens.click(laidOut(alert).getChildAt(0).findViewById(R.id.btnReminderStatus));
		Screens.answer(alert, DialogInterface.BUTTON_POSITIVE);
		assertEquals("T", query("SELECT REMINDED FROM reminders WHERE ID=" + done).trim());
		assertTrue(alert.activity.isFinishing());
	}
}
