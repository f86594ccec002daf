/*
 * Tests drive the app's scheduling receivers and services directly under Robolectric and check
 * what they leave behind: the one pending AlarmManager alarm, the services started, the
 * JobScheduler job and the rows of the app's database. Every test starts from Screens.freshApp,
 * whose database setUp keeps in db. Backups and the speaking clock are switched off, so only the
 * test's own events can be the soonest. Receivers are called through onReceive on the test thread.
 * Work that runs later is waited out with Screens.settle or Screens.waitFor before any rows are
 * counted.
 */
package com.johnnysapp.jobs.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Date;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Service;
import main.java.com.selvavia._new_ui.alarm_manager.MyJobService;
import main.java.com.selvavia._new_ui.alarm_manager.Service_Indexing;
import main.java.com.selvavia._new_ui.alarm_manager.Service_Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_AppChanges;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BootComplete;

/** The one alarm the app keeps armed, what a wake-up hands on, boot, and app indexing. */
@RunWith(RobolectricTestRunner.class)
public class SchedulerJobTest {

	/**
	 * Both fields are set afresh before each test, so no test sees another's alarms, jobs or rows.
	 */
	private Application app;
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		// freshApp must run before app(), and the settings below are written through this database
		// before any test body runs.
		db = Screens.freshApp();
		app = Screens.app();
		// Local backups (daily) and the speaking clock (each full hour) are due on a fresh install;
		// these tests look at other events.
		Settings settings = new Settings(app, db);
		settings.setSetting("BACKUP_MODE", "N");
		settings.setSetting("CONTACT_BACKUP_MODE", "N");
		settings.setSettingBoolean(Settings.CLOCK_SPEAK, false);
	}

	/**
	 * Reads the shadow AlarmManager's next alarm; Robolectric gives null when none is pending.
	 */
	private ShadowAlarmManager.ScheduledAlarm alarm() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	@Test
	public void bootArmsTheAlarmForTheSoonestEventAndAnEventCloseByAsAnAlarmClock() {
		// getDateTime(30) is taken as thirty minutes on, as the 12-minute check below reads it;
		// clearing the seconds lets the trigger equal inHalfAnHour.getTime() exactly.
		Date inHalfAnHour = DateUtils.clearSec(DateUtils.getDateTime(30));
		Screens.toDo("Water the plants", "GNRL", inHalfAnHour);

		// The boot receiver is expected both to start Service_Reminder tagged with the boot action
		// and to arm the alarm for the to-do just saved.
		new Receiver_BootComplete().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		Intent service = Screens.startedService(Service_Reminder.class);
		assertNotNull(service);
		assertEquals(Intent.ACTION_BOOT_COMPLETED, service.getStringExtra("from"));
		ShadowAlarmManager.ScheduledAlarm alarm = alarm();
		assertNotNull(alarm);
		assertEquals(inHalfAnHour.getTime(), alarm.getTriggerAtMs());
		// The alarm's PendingIntent is unwrapped to the Intent it would deliver: an ACTION_ALARMS
		// broadcast to Alarm_Receiver, labelled with its source and the kind of event due.
		Intent wake = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(Alarm_Receiver.ACTION_ALARMS, wake.getAction());
		assertEquals(Alarm_Receiver.class.getName(), wake.getComponent().getClassName());
		assertEquals("BootComplete", wake.getStringExtra("from"));
		assertEquals("REMINDER", wake.getStringExtra("event"));
		assertNull("more than 12 minutes away: a plain exact alarm", alarm.getAlarmClockInfo());

		// A sooner event replaces the one pending alarm, and within 12 minutes it is an alarm clock that shows the app.
		Date inFive = DateUtils.clearSec(DateUtils.getDateTime(5));
		Screens.toDo("Water the plants", "GNRL", inFive);
		alarm = alarm();
		// Exactly one alarm stays scheduled: saving the five-minute to-do re-arms it instead of
		// adding a second.
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());
		assertEquals(inFive.getTime(), alarm.getTriggerAtMs());
		assertNotNull(alarm.getAlarmClockInfo());
		assertEquals(Activity_Begin.class.getName(),
				shadowOf(alarm.getAlarmClockInfo().getShowIntent()).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void aWakeUpQueuesTheJobAndTheBackgroundPassWithItsExtras() throws Exception {
		// The test builds the same kind of intent the alarm delivers; its from and event extras
		// must reach the started service unchanged.
		Intent wake = new Intent(app, Alarm_Receiver.class).setAction(Alarm_Receiver.ACTION_ALARMS)
				.putExtra("from", "setPhoneMode").putExtra("event", "PHONE");
		new Alarm_Receiver().onReceive(app, wake);

		Intent pass = Screens.startedService(Alarm_Service.class);
		assertNotNull(pass);
		assertEquals("setPhoneMode", pass.getStringExtra("from"));
		assertEquals("PHONE", pass.getStringExtra("event"));
		// The job with id 2 is looked up directly. It targets MyJobService, waits at least 20000
		// ms, is persisted across reboots and carries the wake-up intent as a string under the
		// INTENT extra.
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(2);
		assertNotNull(job);
		assertEquals(new ComponentName(app, MyJobService.class), job.getService());
		assertEquals(20000, job.getMinLatencyMillis());
		assertTrue(job.isPersisted());
		// The string must be an intent: URI for parseUri to succeed; reading it back shows the
		// wake-up's extras travel with the job.
		Intent carried = Intent.parseUri(job.getExtras().getString("INTENT"), Intent.URI_INTENT_SCHEME);
		assertEquals("setPhoneMode", carried.getStringExtra("from"));
		// Handling the wake-up also re-arms the next alarm, now tagged as coming from
		// Alarm_Receiver.
		assertEquals("Alarm_Receiver", shadowOf(alarm().operation).getSavedIntent().getStringExtra("from"));

		// The background pass starts indexing when it is forced (or due at 03:00) and stamps its run.
		long before = System.currentTimeMillis();
		// The time taken just before the pass shows that lastJobDoneOn was stamped by this call
		// and not left from earlier.
		Alarm_Service.executeAll(app, new Intent().putExtra("FORCE", true));
		Intent indexing = Screens.startedService(Service_Indexing.class);
		assertNotNull(indexing);
		assertEquals(Service_Indexing.INDEX_ALL, indexing.getIntExtra(Service_Indexing.INDEX_WHAT, -1));
		assertTrue(MyJobService.lastJobDoneOn >= before);
	}

	@Test
	public void anInstalledOrRemovedAppIsIndexedButAnUpdateIsNot() throws Exception {
		// A package with a launcher activity is registered in the shadow PackageManager, so
		// getLaunchIntentForPackage finds it and app indexing has something to add.
		PackageManager pm = app.getPackageManager();
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.applicationInfo = new android.content.pm.ApplicationInfo();
		notes.applicationInfo.packageName = "com.example.notes";
		notes.applicationInfo.name = "Notes";
		shadowOf(pm).installPackage(notes);
		ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
		shadowOf(pm).addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(pm).addIntentFilterForActivity(main, launcher);
		assertNotNull(pm.getLaunchIntentForPackage("com.example.notes"));
		// This app row names a package the PackageManager does not know; the indexing pass is
		// expected to delete it.
		ContentValues gone = new ContentValues();
		gone.put("MEDIA_NAME", "Gone");
		gone.put("MEDIA_TYPE", "A");
		gone.put("MEDIA_PATH", "com.example.gone");
		db.insert("media_documents", "ID", gone);

		// EXTRA_REPLACING marks an update of an installed package, which starts no indexing. The
		// same broadcast without it starts Service_Indexing for apps only.
		Intent updated = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")).putExtra(Intent.EXTRA_REPLACING, true);
		new Receiver_AppChanges().onReceive(app, updated);
		assertNull(Screens.startedService(Service_Indexing.class));
		new Receiver_AppChanges().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")));
		Intent indexing = Screens.startedService(Service_Indexing.class);
		assertNotNull(indexing);
		assertEquals(Service_Indexing.INDEX_APPS, indexing.getIntExtra(Service_Indexing.INDEX_WHAT, -1));

		// The service's start is behind the licence check, which refuses an expired build; its work is run behind it.
		Service_Indexing service = Robolectric.buildService(Service_Indexing.class, indexing).create().get();
		// Going through onStartCommand, the stale row is still there after settle, so this start
		// did no indexing.
		service.onStartCommand(indexing, 0, 1);
		Screens.settle();
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM media_documents WHERE MEDIA_TYPE='A' AND MEDIA_PATH='com.example.gone'"));
		// onStart runs the indexing, whose effect shows up later, so waitFor polls until the stale
		// row is gone; then the installed package has exactly one row.
		service.onStart(indexing, 2);
		assertTrue(Screens.waitFor(() -> Screens.count(db, "SELECT COUNT(*) FROM media_documents WHERE MEDIA_TYPE='A' AND MEDIA_PATH='com.example.gone'") == 0));
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM media_documents WHERE MEDIA_TYPE='A' AND MEDIA_PATH='com.example.notes'"));
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM media_documents WHERE MEDIA_TYPE='A' AND MEDIA_PATH='com.example.gone'"));
	}

	@Test
	public void anEventBeyondTheAlarmClockLimitStillWakesTheDevice() {
		Screens.toDo("Water the plants", "GNRL", DateUtils.clearSec(DateUtils.getDateTime(30)));
		// A to-do thirty minutes off lies beyond the 12-minute limit, so no alarm clock info is
		// set, yet the alarm type is RTC_WAKEUP and still wakes the device.
		Alarm_Receiver.setAlarmClock(app, "test", null);
		assertNull(alarm().getAlarmClockInfo());
		assertEquals(AlarmManager.RTC_WAKEUP, alarm().getType());
	}

	/** The phone's contacts, unreadable (the permission was taken back). */
	public static class RefusingContacts extends Screens.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query throws, so each contacts read routed here fails with a
			// SecurityException.
			throw new SecurityException("Permission Denial: READ_CONTACTS");
		}
	}

	@Test
	public void aContactsReadThatFailsKeepsTheContactsIndex() {
		// A contact already in the app's tmp_contacts table; the failed read must leave it in
		// place.
		ContentValues contact = new ContentValues();
		contact.put("TYPE", "C");
		contact.put("CONTACT_ID", 4);
		contact.put("DISPLAY_NAME", "Chitra");
		db.insert("tmp_contacts", null, contact);
		// Registering the refusing provider under ContactsContract.AUTHORITY routes the service's
		// contacts queries to it.
		Robolectric.setupContentProvider(RefusingContacts.class, ContactsContract.AUTHORITY);

		// indexContacts is called on a created service directly; settle waits out any work it
		// queued before the row is counted.
		Robolectric.buildService(Service_Indexing.class).create().get().indexContacts(app, false);
		Screens.settle();
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM tmp_contacts WHERE DISPLAY_NAME='Chitra'"));
	}
}
