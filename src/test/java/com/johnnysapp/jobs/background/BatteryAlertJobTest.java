/*
 * Checks the battery alerts by planting a sticky ACTION_BATTERY_CHANGED intent as the battery
 * state, then calling Receiver_BatteryInfo or Alarm_Receiver directly and reading back which
 * activities were started. The low-battery test follows one alert through its screen, its
 * notification_history row and its stored preferences. It then checks that repeats stay quiet and
 * that a charger clears the state. The full-battery test checks that the alert replaces the
 * Alarm_Service start on one wake-up only.
 */
package com.johnnysapp.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.BatteryManager;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.com.selvavia._new_ui.activities.common.Activity_BatteryAlert;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Service;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BatteryInfo;

/** The battery alerts raised from the battery broadcasts and from the alarm's wake-ups. */
@RunWith(RobolectricTestRunner.class)
public class BatteryAlertJobTest {

	private Application app;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
		app = Screens.app();
	}

	/** The sticky battery state the app reads. */
	private void battery(int percent, boolean charging) {
		// The scale is fixed at 100 so the level is the percentage: battery(20, false) gives 20 of
		// 100, shown as "20%". Each call replaces the earlier sticky intent, which is how a test
		// moves the battery from 20 to 8 and then onto the charger.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, charging ? BatteryManager.BATTERY_STATUS_CHARGING : BatteryManager.BATTERY_STATUS_DISCHARGING)
				.putExtra(BatteryManager.EXTRA_PLUGGED, charging ? BatteryManager.BATTERY_PLUGGED_AC : 0));
	}

	/**
	 * Drains every started activity from the shadow and keeps the last one aimed at
	 * Activity_BatteryAlert, or null if there is none. Because the queue is emptied, the next call
	 * sees only activities started after this one.
	 */
	private Intent alertStarted() {
		Intent found = null;
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity())
			if (Activity_BatteryAlert.class.getName().equals(i.getComponent().getClassName())) found = i;
		return found;
	}

	/**
	 * The intent carries no extras, so the figures on the alert must come from the sticky state
	 * set by battery.
	 */
	private void broadcast(String action) {
		new Receiver_BatteryInfo().onReceive(app, new Intent(action));
	}

	@Test
	public void aLowBatteryIsShownOnceAndRecordedTillTheChargerIsConnected() throws Exception {
		battery(20, false);
		broadcast(Intent.ACTION_BATTERY_LOW);
		Intent alert = alertStarted();
		assertNotNull(alert);
		assertEquals("BAT_ALERT_XX", alert.getStringExtra("ALERT_WHAT"));

		Screens.Screen screen = Screens.open(alert);
		assertEquals("20%", ((TextView) screen.activity.findViewById(R.id.tvPercentage)).getText().toString());
		assertEquals("The battery is low", ((TextView) screen.activity.findViewById(R.id.tvBatteryStatus)).getText().toString());
		assertEquals("Battery is 20%.\n", Screens.text(db, "SELECT CONTENT FROM notification_history WHERE SRC='B'"));
		assertTrue(!Pref.init(app).getString("LAST_BATTERY", "").isEmpty());
		Screens.click(screen.activity.findViewById(R.id.btnClose));
		assertTrue(screen.activity.isFinishing());
		Screens.close(screen);

		// Not again at this level, nor lower within ten minutes of the last alert.
		broadcast(Intent.ACTION_BATTERY_LOW);
		assertNull(alertStarted());
		battery(8, false);
		broadcast(Intent.ACTION_BATTERY_LOW);
		assertNull(alertStarted());

		// Connecting the charger clears the alert state; an alert already on its way closes itself.
		battery(8, true);
		broadcast(Intent.ACTION_POWER_CONNECTED);
		assertNull(alertStarted());
		// The flag is read with a default of true, so this passes only if it was stored as false,
		// not merely left unset.
		assertTrue(!Pref.init(app).getBoolean("BAT_ALERT_XX", true));
		Screens.Screen late = Screens.open(alert);
		assertTrue(late.activity.isFinishing());
	}

	@Test
	public void aFullBatteryAlertTakesOneWakeUpAndLetsTheNextOnesRun() throws Exception {
		battery(100, true);
		Intent wake = new Intent(app, Alarm_Receiver.class).setAction(Alarm_Receiver.ACTION_ALARMS).putExtra("from", "test");
		new Alarm_Receiver().onReceive(app, wake);
		Intent alert = alertStarted();
		assertNotNull(alert);
		assertEquals("BAT_ALERT_100", alert.getStringExtra("ALERT_WHAT"));
		// The battery is unchanged for the second wake-up below, yet that one must start
		// Alarm_Service.
		assertNull("this wake-up is taken by the alert", Screens.startedService(Alarm_Service.class));
		Screens.Screen screen = Screens.open(alert);
		assertEquals("The battery is full", ((TextView) screen.activity.findViewById(R.id.tvBatteryStatus)).getText().toString());
		Screens.close(screen);

		// Still full and charging a minute later: no alert, and the background pass runs (reminders, clock, backups ...).
		new Alarm_Receiver().onReceive(app, wake);
		assertNull(alertStarted());
		assertNotNull(Screens.startedService(Alarm_Service.class));
	}
}
