/*
 * Robolectric tests for the call log, SMS and contacts screens, the picker other screens open to
 * choose a number, and the rule deciding whether call log and SMS follow the Play policy.
 * TableProvider and its two subclasses are registered as content providers under the call log and
 * sms authorities, each backed by its own in-memory SQLite table, so the app's queries read the
 * rows the test inserts through the content resolver. setUp grants every permission these screens
 * ask for, and the list tests poll the adapter count with waitFor before reading rows. The
 * contacts tests check the tab layout and how the index refresh's spinner and scheduled polls end.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import main.java.com.selvavia._new_ui.alarm_manager.Service_Indexing;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.module_phone.CallLogSMSPermissions;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_GNRL;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The phone's call log, SMS and contacts inside the app, and the picker other screens use. */
@RunWith(RobolectricTestRunner.class)
public class PhoneModuleTest {

	/**
	 * Handle from Screens.freshApp, used to count the to-do saved from a call.
	 */
	private SQLiteDatabase db;

	/** A provider over an in-memory table named after its authority's last path segment. */
	public abstract static class TableProvider extends Screens.Provider {
		/**
		 * Private to each provider instance and created in onCreate; SQLiteDatabase.create(null)
		 * keeps it in memory only.
		 */
		private SQLiteDatabase mTable;

		/**
		 * Returns the CREATE TABLE statement run once in onCreate.
		 */
		abstract String create();

		@Override
		public boolean onCreate() {
			mTable = SQLiteDatabase.create(null);
			mTable.execSQL(create());
			return true;
		}

		private static String table(Uri uri) {
			// The call log authority maps to "calls" and any other authority to "sms", so only
			// these two tables are served.
			return uri.getAuthority().equals(CallLog.AUTHORITY) ? "calls" : "sms";
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// An empty projection is passed as null, which returns every column; no grouping is
			// used.
			return mTable.query(table(uri), projection == null || projection.length == 0 ? null : projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The returned URI ends with the new row id, or -1 if the insert failed.
			return Uri.withAppendedPath(uri, String.valueOf(mTable.insert(table(uri), null, values)));
		}
	}

	public static class CallLogProvider extends TableProvider {
		@Override
		String create() {
			// Column names match the CallLog.Calls constants that call() fills, e.g. CACHED_NAME
			// is the column "name".
			return "CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, date INTEGER, duration INTEGER, type INTEGER, new INTEGER)";
		}
	}

	public static class SmsProvider extends TableProvider {
		@Override
		String create() {
			return "CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, person INTEGER, date INTEGER, read INTEGER, type INTEGER, body TEXT)";
		}
	}

	@Before
	public void setUp() {
		db = Screens.freshApp();
		// Granted up front so no screen stops at a permission request.
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.CALL_PHONE, Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS);
	}

	/**
	 * Adds one incoming 65-second call dated now through the resolver, which reaches
	 * CallLogProvider once it is registered.
	 */
	private static void call(String number, String name) {
		ContentValues cv = new ContentValues();
		cv.put(CallLog.Calls.NUMBER, number);
		cv.put(CallLog.Calls.CACHED_NAME, name);
		cv.put(CallLog.Calls.DATE, System.currentTimeMillis());
		cv.put(CallLog.Calls.DURATION, 65);
		cv.put(CallLog.Calls.TYPE, CallLog.Calls.INCOMING_TYPE);
		Screens.app().getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
	}

	@Test
	public void callLogAndSmsScreensListThePhonesProviders() throws Exception {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		call("+919876543210", "Asha");
		ContentValues sms = new ContentValues();
		sms.put("address", "+919812345678");
		sms.put("date", System.currentTimeMillis());
		sms.put("type", 1);
		sms.put("read", 1);
		sms.put("body", "Parcel delivered at the gate");
		Screens.app().getContentResolver().insert(Uri.parse("content://sms"), sms);

		Screens.Screen calls = Screens.open(Screens.intent(Modules.getActivity(Modules.CALL_LOG)));
		RecyclerView callList = calls.activity.findViewById(R.id.rvCallLogList);
		// The list fills after the screen opens, so its adapter count is polled before rows are
		// read.
		assertTrue(Screens.waitFor(() -> callList.getAdapter().getItemCount() > 0));
		String rows = Screens.rows(callList);
		assertTrue(rows, rows.contains("Asha"));

		Screens.Screen messages = Screens.open(Screens.intent(Modules.getActivity(Modules.SMS)));
		RecyclerView smsList = messages.activity.findViewById(R.id.rvSMSList);
		assertTrue(Screens.waitFor(() -> smsList.getAdapter().getItemCount() > 0));
		rows = Screens.rows(smsList);
		assertTrue(rows, rows.contains("Parcel delivered at the gate"));
	}

	@Test
	public void aToDoMadeFromACallShowsTheCallerAndSaves() throws Exception {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		call("+919876543210", "Asha");
		Screens.Screen calls = Screens.open(Screens.intent(Modules.getActivity(Modules.CALL_LOG)));
		RecyclerView callList = calls.activity.findViewById(R.id.rvCallLogList);
		assertTrue(Screens.waitFor(() -> callList.getAdapter().getItemCount() > 0));
		// The reminder icon on Asha's row starts the general to-do entry.
		Screens.click(Screens.row(Screens.laidOut(callList), "Asha").findViewById(R.id.imgReminder));

		Screens.Screen entry = Screens.open(Screens.started(calls, Activity_ToDoEntry_GNRL.class), calls);
		// The task name is prefilled with the caller's name, a space and the number.
		assertEquals("Asha +919876543210", ((EditText) entry.activity.findViewById(R.id.edName)).getText().toString());
		Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM todo_list WHERE TASK_NAME='Asha +919876543210'"));
	}

	/*
	 * The contacts pages' lists (tmp_contacts) are not read here: Fragment_Contacts shows its
	 * index snackbar in snackHolderIndex and casts its layout params to CoordinatorLayout's, which
	 * __fragment_contacts.xml does not give it yet.
	 */
	@Test
	public void contactsScreenHasPhoneAndWhatsAppContactsAsTabs() throws Exception {
		// Both modules open the same activity; TAB 1 picks the WhatsApp page.
		assertEquals(Modules.getActivity(Modules.CONTACTS), Modules.getActivity(Modules.CONTACTS_WA));
		Intent whatsAppTab = Screens.intent(Modules.getActivity(Modules.CONTACTS_WA));
		whatsAppTab.putExtra("TAB", 1);
		Screens.Screen contacts = Screens.open(whatsAppTab);
		Activity_Base host = (Activity_Base) contacts.activity;
		assertEquals(2, host.mSectionsPagerAdapter.getCount());
		assertEquals(1, host.mViewPager.getCurrentItem());
		// The "what" argument, 0 or 1, tells the two contacts pages apart.
		assertEquals(0, host.mSectionsPagerAdapter.getLocalItem(0).getArgumentInt("what", -1));
		assertEquals(1, host.mSectionsPagerAdapter.getLocalItem(1).getArgumentInt("what", -1));
	}

	@Test
	public void refreshingTheContactsIndexEndsItsSpinnerAndItsPollsEndWithTheScreen() throws Exception {
		// The index run is refused by the licence here; on a phone a quick one ends before the first poll.
		View spinner = Screens.page(tapRefreshIndex(), 0).findViewById(R.id.progressBarLoading);
		assertEquals(View.VISIBLE, spinner.getVisibility());
		// Five seconds of main looper time pass, after which the spinner must be gone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(View.GONE, spinner.getVisibility());

		// A long run: the screen closed meanwhile polls no more.
		Service_Indexing.CONTACTS_INDEXING = true;
		Screens.close(tapRefreshIndex());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Service_Indexing.CONTACTS_INDEXING = false;
		// Duration.ZERO as the next scheduled time means no poll is left queued on the main
		// looper.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	private static Screens.Screen tapRefreshIndex() throws Exception {
		Screens.Screen contacts = Screens.open(Screens.intent(Modules.getActivity(Modules.CONTACTS)));
		// Show all brings up the index snackbar, whose action starts the refresh.
		Screens.click(Screens.page(contacts, 0).findViewById(R.id.btnShowAll));
		Screens.click(Screens.page(contacts, 0).findViewById(android.support.design.R.id.snackbar_action));
		return contacts;
	}

	@Test
	public void thePickerReturnsTheTappedCallsNumberAndName() throws Exception {
		Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
		call("+919876543210", "Asha");

		// As the quick reminder and to-do screens open it: no extras, the call log first.
		Screens.Screen picker = Screens.open(Screens.intent(Activity_CallLogSMSContactPick.class));
		Activity_Base host = (Activity_Base) picker.activity;
		// With no extras the picker has three pages and opens on the first, the call log.
		assertEquals(3, host.mSectionsPagerAdapter.getCount());
		assertEquals(0, host.mViewPager.getCurrentItem());
		RecyclerView list = host.mSectionsPagerAdapter.getLocalItem(0).getView().findViewById(R.id.rvCallLogList);
		assertTrue(Screens.waitFor(() -> list.getAdapter().getItemCount() > 0));
		Screens.tapRow(list, "Asha");

		assertTrue(picker.activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker.activity).getResultCode());
		Intent result = shadowOf(picker.activity).getResultIntent();
		// Only the ending is compared, so any prefix in front of the ten digits is accepted.
		assertTrue(result.getStringExtra("number"), result.getStringExtra("number").endsWith("9876543210"));
		assertEquals("Asha", result.getStringExtra("name"));
	}

	@Test
	public void thePickerShowsOnlyTheAskedPageWithHide() throws Exception {
		Intent intent = Screens.intent(Activity_CallLogSMSContactPick.class);
		// TYPE 2 with HIDE leaves a single page, the contacts list, and hides the tabs.
		intent.putExtra("TYPE", 2);
		intent.putExtra("HIDE", true);
		Screens.Screen picker = Screens.open(intent);
		Activity_Base host = (Activity_Base) picker.activity;
		assertEquals(1, host.mSectionsPagerAdapter.getCount());
		assertEquals(View.GONE, host.tabLayout.getVisibility());
		assertTrue(host.mSectionsPagerAdapter.getLocalItem(0).getView().findViewById(R.id.rvContactList) != null);
	}

	@Test
	public void callLogAndSmsFollowThePlayPolicyUnlessTheSettingSays() {
		// Installed from anywhere but the Play Store: the app reads and sends itself.
		assertTrue(CallLogSMSPermissions.ignoreSettings(Screens.app()));

		PackageManager pm = Screens.app().getPackageManager();
		// Once the installer is the Play Store package, the app follows the Play policy by
		// default.
		pm.setInstallerPackageName(Screens.app().getPackageName(), "com.android.vending");
		assertFalse(CallLogSMSPermissions.ignoreSettings(Screens.app()));

		// The setting turns the app's own reading and sending back on even for a Play Store
		// install.
		new Settings(Screens.app(), db).setSettingBoolean(Settings.IGNORE_CALL_LOG_SMS_PERMISSIONS, true);
		assertTrue(CallLogSMSPermissions.ignoreSettings(Screens.app()));
	}
}
