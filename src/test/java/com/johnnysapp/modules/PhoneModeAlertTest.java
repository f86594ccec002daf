/*
 * Robolectric tests for the alert shown ahead of a scheduled phone mode. scheduledMode saves a
 * "Meeting" record through PhoneModes.save and returns its id, alert opens
 * Activity_PhoneModesAlert for an id, and field reads one column of that row back from
 * phone_modes. The tests cover OK keeping the schedule while marking the alert shown, the reset
 * panel leading either to the set screen or to cancelling the mode, and the alert closing itself
 * for an unknown or cancelled id.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModesAlert;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModesSet;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;

/** The alert ahead of a scheduled phone mode. */
@RunWith(RobolectricTestRunner.class)
public class PhoneModeAlertTest {

	/**
	 * Handle from Screens.freshApp, shared by PhoneModes and the column reads.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	/** "Meeting" scheduled to start in 30 minutes for an hour, alerting 15 minutes ahead. */
	private int scheduledMode() {
		PhoneModes modes = new PhoneModes(Screens.app(), db);
		PhoneModes.Record r = new PhoneModes.Record();
		r.MODE_NAME = "Meeting";
		r.MODE_DURN = 60;
		r.ALERT_BEFORE = 15;
		r.FORCE_ACTIVE = "T";
		r.FORCE_DURN = 60;
		// Start and end are 30 and 90 minutes from now, a 60-minute window matching MODE_DURN and
		// FORCE_DURN; ALERT_SHOWN 'F' means the alert has not been shown yet.
		r.FORCE_FROM = DateUtils.getDateTimeStr(30);
		r.FORCE_TO = DateUtils.getDateTimeStr(90);
		r.ALERT_SHOWN = "F";
		// save returns the id the alert screen is opened with.
		return modes.save(r);
	}

	private Screens.Screen alert(int id) throws Exception {
		Intent intent = Screens.intent(Activity_PhoneModesAlert.class);
		intent.putExtra("ID", id);
		return Screens.open(intent);
	}

	private String field(int id, String column) {
		// The column name goes into the SQL text because placeholders bind only values; the id is
		// bound as a parameter.
		return Screens.text(db, "SELECT " + column + " FROM phone_modes WHERE ID=?", String.valueOf(id));
	}

	@Test
	public void theAlertShowsTheComingModeAndOkLetsItStartAsScheduled() throws Exception {
		int id = scheduledMode();
		// The stored start is kept to check that OK leaves it unchanged.
		String from = field(id, "FORCE_FROM");

		Screens.Screen alert = alert(id);
		assertEquals("Meeting", ((TextView) alert.activity.findViewById(R.id.tvTitle)).getText().toString());
		String message = ((TextView) alert.activity.findViewById(R.id.tvMessage)).getText().toString();
		// The message starts with the start time in local form, e.g. "Meeting activates at "
		// followed by the time 30 minutes ahead.
		assertTrue(message, message.startsWith("Meeting activates at " + DateUtils.getLocalTime(DateUtils.getDateTime(from))));

		// btnAction2 closes the alert, sets ALERT_SHOWN to 'T' and keeps FORCE_FROM, so the mode
		// still starts as scheduled.
		Screens.click(alert, R.id.btnAction2);
		assertTrue(alert.activity.isFinishing());
		assertEquals("T", field(id, "ALERT_SHOWN"));
		assertEquals(from, field(id, "FORCE_FROM"));
	}

	@Test
	public void resetCancelsTheModeOrSetsItAgain() throws Exception {
		int id = scheduledMode();
		Screens.Screen alert = alert(id);
		((Activity_PhoneModesAlert) alert.activity).showReset();
		assertEquals(View.VISIBLE, alert.activity.findViewById(R.id.llReset).getVisibility());
		assertEquals(View.GONE, alert.activity.findViewById(R.id.llActions).getVisibility());

		// Changing the mode starts the set screen for the same id and closes the alert.
		Screens.click(alert, R.id.btnChangeMode);
		Intent set = shadowOf(alert.activity).getNextStartedActivity();
		assertEquals(Activity_PhoneModesSet.class.getName(), set.getComponent().getClassName());
		assertEquals(id, set.getIntExtra("ID", 0));
		assertTrue(alert.activity.isFinishing());

		Screens.Screen again = alert(id);
		// btnAction1 brings up the reset panel, whose cancel clears FORCE_FROM to an empty string
		// and sets FORCE_ACTIVE to 'F'.
		Screens.click(again, R.id.btnAction1);
		Screens.click(again, R.id.btnCancelMode);
		assertTrue(again.activity.isFinishing());
		assertEquals("", field(id, "FORCE_FROM"));
		assertEquals("F", field(id, "FORCE_ACTIVE"));
	}

	@Test
	public void anUnknownOrCancelledModeRaisesNoAlert() throws Exception {
		// No row has id 999, so the alert finishes at once.
		assertTrue(alert(999).activity.isFinishing());

		int id = scheduledMode();
		// A cancelled mode also makes the alert finish as soon as it opens.
		new PhoneModes(Screens.app(), db).cancelMode(id);
		assertTrue(alert(id).activity.isFinishing());
	}
}
