package com.johnnysapp.jobs.notices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.activities.common.Activity_NotificationHistory;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.Table_NotificationHistory;

/**
 * The notification history lists past alerts newest first and marks those that came since it
 * was last viewed. Nothing in this code opens it (its caller is not in the first commit), so the
 * test opens it as that caller would.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	private void row(String src, String content, String on) {
		db.execSQL("INSERT INTO notification_history(SRC,SRC_ID,CONTENT,STATUS,NOTIFICATION_ON) VALUES(?,0,?,'A',?)", new Object[]{src, content, on});
	}

	private static Screens.Screen open() throws Exception {
		return Screens.open(Screens.intent(Activity_NotificationHistory.class));
	}

	/** Per shown row: its text, source label and whether it is marked new. */
	private static List<String> rows(Screens.Screen screen) {
		RecyclerView list = Screens.laidOut(screen.activity.findViewById(R.id.rvHistory));
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.tvContent)).getText() + " | " + ((TextView) row.findViewById(R.id.tvName)).getText()
					+ (row.findViewById(R.id.new_indicator).getVisibility() == View.VISIBLE ? " | new" : ""));
		}
		return rows;
	}

	@Test
	public void theHistoryListsPastAlertsAndMarksOnlyThoseSinceTheLastView() throws Exception {
		Screens.Screen empty = open();
		assertEquals(View.VISIBLE, empty.activity.findViewById(R.id.tvNoResult).getVisibility());
		Screens.close(empty);

		// A battery alert, as the battery alert screen records it, and a reminder from earlier today.
		new Table_NotificationHistory(Screens.app(), db).set("B", 0, "Battery low: 15%");
		row("R", "Pay the rent", DateUtils.getDateTimeStr(-2, "H"));

		Screens.Screen history = open();
		String battery = Lang.getString(history.activity, R.string.msg_pref_battery_alert);
		String reminders = Lang.getString(history.activity, R.string.title_activity_reminders);
		List<String> shown = rows(history);
		assertEquals(2, shown.size());
		assertEquals("Battery low: 15% | " + battery + " | new", shown.get(0));
		assertEquals("Pay the rent | " + reminders + " | new", shown.get(1));

		// Shown for three seconds, the list counts as seen: next time nothing older is new.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(Pref.init(history.activity).getString("NHOSTORY_LAST_SEEN", "").isEmpty());
		Screens.close(history);
		row("Q", "Call the bank", DateUtils.getDateTimeStr(1, "H"));
		history = open();
		shown = rows(history);
		assertEquals(3, shown.size());
		assertTrue(shown.get(0), shown.get(0).startsWith("Call the bank | ") && shown.get(0).endsWith(" | new"));
		assertFalse(shown.get(1), shown.get(1).endsWith(" | new"));
		assertFalse(shown.get(2), shown.get(2).endsWith(" | new"));
	}

	@Test
	public void oldEntriesArePrunedOnlyOnceSeenAndBatteryAlertsSoonerThanOthers() throws Exception {
		row("B", "Battery full", DateUtils.getDateTimeStr(-2, "D"));
		row("R", "Dentist", DateUtils.getDateTimeStr(-2, "D"));
		row("R", "Passport", DateUtils.getDateTimeStr(-9, "D"));

		// Never viewed: nothing is pruned.
		Screens.Screen history = open();
		assertEquals(3, rows(history).size());
		Screens.close(history);

		// Viewed today: battery alerts from before today go, others after a week.
		Pref.init(Screens.app()).setString("NHOSTORY_LAST_SEEN", DateUtils.getDateTimeStr());
		history = open();
		List<String> shown = rows(history);
		assertEquals(1, shown.size());
		assertTrue(shown.get(0), shown.get(0).startsWith("Dentist | "));
	}
}
