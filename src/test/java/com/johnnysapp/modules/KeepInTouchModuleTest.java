/*
 * Tests the keep-in-touch list of contacts due for a call, and the profile editor reached from it
 * or from the phone's contacts. Profiles are written through Table_ContactProfile with a call
 * frequency and a last-call time set back by a number of days, so the due list is checked against
 * known gaps. The editor's settings are page 0 of its pager; tests type into it, save from the
 * menu, and read the profile back by id or number. One test rebuilds the editor before saving, and
 * the last calls getContactProfile directly to check its lookup order.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.abstracts.FragmentEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_ContactProfile;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_ContactProfileEdit;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The contacts due for a call, and the keep-in-touch profile of a phone contact. */
@RunWith(RobolectricTestRunner.class)
public class KeepInTouchModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	/**
	 * Saves a profile that calls every frequency days and was last called daysSinceCall days ago,
	 * and returns the id save gave it.
	 */
	private int profile(String name, String number, int frequency, int daysSinceCall) {
		Table_ContactProfile profile = new Table_ContactProfile();
		profile.setField(Table_ContactProfile.FIELD_CONTACT_NAME, name);
		profile.setField(Table_ContactProfile.FIELD_CONTACT_NUMBER, number);
		profile.setField(Table_ContactProfile.FIELD_CALL_ON_INTERVAL, "T");
		profile.setFieldInt(Table_ContactProfile.FIELD_CALL_FREQUENCY, frequency);
		profile.setField(Table_ContactProfile.FIELD_CALL_LAST_TIME, DateUtils.getDateTimeStr(-daysSinceCall, "D"));
		profile.save(db);
		return profile.getFieldInt(Table_ContactProfile.FIELD_ID);
	}

	@Test
	public void aContactDueForACallIsListedAndItsSettingsAreSaved() throws Exception {
		// Asha, last called 20 days ago on a 7-day interval, is due; Bala, 2 days into a 30-day
		// interval, is not.
		int id = profile("Asha", "+919845012345", 7, 20);
		profile("Bala", "+919845067890", 30, 2);

		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.KEEP_IN_TOUCH)));
		RecyclerView due = Screens.page(screen, 0).findViewById(R.id.rvItemList);
		String rows = Screens.rows(due);
		assertTrue(rows, rows.contains("Asha") && !rows.contains("Bala"));

		Screens.tapRow(due, "Asha");
		Screens.Screen edit = Screens.openNext(screen, Activity_ContactProfileEdit.class);
		// Page 0 of the editor holds the call settings.
		View settings = Screens.page(edit, 0);
		((CheckBox) settings.findViewById(R.id.cbSaveCallHistory)).performClick();
		((EditText) settings.findViewById(R.id.edCallHistoryDays)).setText("15");
		((EditText) settings.findViewById(R.id.edFrequency)).setText("3");
		// The ticked box, a 15-day history and a 3-day frequency are saved together, the box
		// stored as T.
		Screens.menu(edit, R.id.action_save);
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(edit.activity).getResultCode());
		Screens.close(edit);

		Table_ContactProfile saved = Table_ContactProfile.get(db, id);
		assertEquals(3, saved.getFieldInt(Table_ContactProfile.FIELD_CALL_FREQUENCY));
		assertEquals("T", saved.getField(Table_ContactProfile.FIELD_SAVE_CALL_LOG));
		assertEquals(15, saved.getFieldInt(Table_ContactProfile.FIELD_CALL_LOG_LIMIT));
		// Asha still shows after the refresh: 20 days since her last call is past a 3-day interval
		// too.
		assertTrue(Screens.rows(due).contains("Asha"));
	}

	@Test
	public void unsavedCallLogSettingsOutliveTheScreenBeingMadeAgain() throws Exception {
		Screens.Screen edit = Screens.open(Screens.intent(Activity_ContactProfileEdit.class).putExtra("ID", profile("Asha", "+919845012345", 7, 20)));
		View settings = Screens.page(edit, 0);
		((CheckBox) settings.findViewById(R.id.cbSaveCallHistory)).performClick();
		((EditText) settings.findViewById(R.id.edCallHistoryDays)).setText("15");
		((EditText) settings.findViewById(R.id.edFrequency)).setText("3");
		// Rebuilds the activity with the typed values never saved.
		edit.controller.recreate();
		Screens.settle();
		// The rebuilt page 0 must carry the 15-day limit in its argument bundle and show the
		// call-history section.
		FragmentEx page = ((Activity_Base) edit.controller.get()).mSectionsPagerAdapter.getLocalItem(0);
		assertEquals(15, page.getArgBundle().getInt("save_call_logs_limit"));
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.llSaveCallHistory).getVisibility());
	}

	@Test
	public void aPhoneContactPickedForAProfileGetsANewProfile() throws Exception {
		// Grants READ_CONTACTS so the contacts screen may read the phone's contacts.
		shadowOf(Screens.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		ContentValues contact = new ContentValues();
		contact.put("TYPE", "C");
		contact.put("CONTACT_ID", 4);
		contact.put("LOOKUP_KEY", "k4");
		contact.put("DISPLAY_NAME", "Chitra");
		// The contact and its number are joined by CONTACT_ID 4 across the two tables.
		db.insert("tmp_contacts", null, contact);
		ContentValues number = new ContentValues();
		number.put("CID", 1);
		number.put("CONTACT_ID", 4);
		number.put("NUMBER", "+919845011111");
		number.put("TYPE", "Mobile");
		number.put("ACCOUNT_TYPE", "com.google");
		number.put("ACCOUNT_NAME", "chitra@example.com");
		db.insert("tmp_contact_numbers", null, number);

		Screens.Screen contacts = Screens.open(Screens.intent(Modules.getActivity(Modules.CONTACT_PROFILE)));
		View list = Screens.content(contacts);
		// The phone's contacts show after "Show all" (or a search).
		list.findViewById(R.id.btnShowAll).performClick();
		Screens.settle();
		Screens.tapRow(list.findViewById(R.id.rvContactList), "Chitra");

		Screens.Screen edit = Screens.openNext(contacts, Activity_ContactProfileEdit.class);
		((EditText) Screens.page(edit, 0).findViewById(R.id.edFrequency)).setText("5");
		// Only the frequency is typed; the name, number, contact id and lookup key come from the
		// picked contact.
		Screens.menu(edit, R.id.action_save);

		// The new profile is found by the contact's number and must carry contact id 4, lookup key
		// k4 and interval calling.
		Table_ContactProfile saved = Table_ContactProfile.getByNumber(db, "+919845011111");
		assertEquals("Chitra", saved.getField(Table_ContactProfile.FIELD_CONTACT_NAME));
		assertEquals("T", saved.getField(Table_ContactProfile.FIELD_CALL_ON_INTERVAL));
		assertEquals(5, saved.getFieldInt(Table_ContactProfile.FIELD_CALL_FREQUENCY));
		assertEquals(4, saved.getFieldInt(Table_ContactProfile.FIELD_CONTACT_ID));
		assertEquals("k4", saved.getField(Table_ContactProfile.FIELD_CONTACT_LOOKUP_KEY));
	}

	@Test
	public void theProfileIsFoundByIdThenByNumberElseMadeFromTheContact() throws Exception {
		int id = profile("Asha", PhoneNumberCleaner.format("9845012345"), 7, 1);

		Bundle byId = new Bundle();
		byId.putInt("ID", id);
		assertEquals("Asha", Activity_ContactProfileEdit.getContactProfile(byId).getField(Table_ContactProfile.FIELD_CONTACT_NAME));

		Bundle byNumber = new Bundle();
		// A number typed with a space still finds the profile saved under the formatted number.
		byNumber.putString("contactNumber", "98450 12345");
		assertEquals(id, Activity_ContactProfileEdit.getContactProfile(byNumber).getFieldInt(Table_ContactProfile.FIELD_ID));

		Bundle other = new Bundle();
		other.putString("contactName", "Bala");
		other.putString("contactNumber", "9845067890");
		// An unknown number gives a new unsaved profile with id 0 and the name passed in; the
		// table still holds only Asha.
		Table_ContactProfile made = Activity_ContactProfileEdit.getContactProfile(other);
		assertEquals(0, made.getFieldInt(Table_ContactProfile.FIELD_ID));
		assertEquals("Bala", made.getField(Table_ContactProfile.FIELD_CONTACT_NAME));
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM contact_profile"));

		// An empty bundle gives null, and the editor opened with no extras finishes.
		assertNull(Activity_ContactProfileEdit.getContactProfile(new Bundle()));
		Screens.Screen none = Screens.open(Screens.intent(Activity_ContactProfileEdit.class));
		assertTrue(none.activity.isFinishing());
	}
}
