/*
 * Tests the festivals and greetings screens, the message templates, and the editor that saves a
 * contact's wish for a festival or greeting. setUp seeds one festival three days ahead and one
 * greeting so the offline tests have rows. The online test instead waits for the server's lists
 * and checks the reminders saved with them. Dialog choices go through the latest alert dialog and
 * contact picks are answered as activity results, each followed by settle so the screen has
 * handled them. The wish tests check the contact_events row and its reminder, which points at the
 * wish by PID.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.module_festivals.Activity_ContactGreetingEdit;
import main.java.com.selvavia._new_ui.module_festivals.Activity_FestivalsGreetingsContacts;
import main.java.com.selvavia._new_ui.module_festivals.Activity_Templates;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_KeepInTouch;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/**
 * The festivals and greetings (downloaded for the places chosen from the server, the stand-in
 * in stubs/server), the message templates, and a contact's wish for one of them with its reminder.
 */
@RunWith(RobolectricTestRunner.class)
public class FestivalsModuleTest {

	private SQLiteDatabase db;
	/**
	 * The festival's day as a date string, reused to check extras and saved dates.
	 */
	private String festivalDate;

	@Before
	public void setUp() {
		db = Screens.freshApp();
		festivalDate = DateUtils.getDateStr(DateUtils.getDateTime(3, "D"));
		ContentValues festival = new ContentValues();
		// sid 12 is the id that the options pass as festgreet_id and the saved wish stores as
		// event_id.
		festival.put("sid", 12);
		festival.put("event_title", "Diwali");
		festival.put("event_from", festivalDate);
		festival.put("event_time_from", "06:00:00");
		db.insert("festivals", null, festival);
		ContentValues greeting = new ContentValues();
		// The greeting's sid 5 is what the greeting wish test passes as GID.
		greeting.put("sid", 5);
		greeting.put("name", "Birthday");
		greeting.put("description", "");
		db.insert("greetings", null, greeting);
	}

	/**
	 * Clicks item which in the most recent alert dialog and settles so its handler has run.
	 */
	private static void chooseItem(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		Screens.settle();
	}

	/** Answers the contact picker the wish screen opened with a picked call-log entry. */
	private static void pickContact(Screens.Screen edit, String name, String number) {
		edit.activity.findViewById(R.id.edContact).performClick();
		// Clicking the contact field must start the picker for a result; the test answers it with
		// name and number extras.
		ShadowActivity.IntentForResult pick = Screens.started(edit, Activity_CallLogSMSContactPick.class);
		shadowOf(edit.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("number", number).putExtra("name", name));
		Screens.settle();
	}

	@Test
	public void theFestivalsAndGreetingsAreListedOnTheirPages() throws Exception {
		Screens.Screen festivals = Screens.open(Screens.intent(Modules.getActivity(Modules.FESTIVALS)));
		// Page 0 of the festivals module lists festivals.
		assertTrue(Screens.rows(Screens.page(festivals, 0).findViewById(R.id.rvItems)).contains("Diwali"));

		Intent greetings = Screens.intent(Modules.getActivity(Modules.GREETINGS));
		greetings.putExtra("TAB", 1);
		Screens.Screen screen = Screens.open(greetings);
		// TAB 1 on the greetings intent must land the pager on page 1, the greetings list.
		assertEquals(1, ((Activity_Base) screen.activity).mViewPager.getCurrentItem());
		assertTrue(Screens.rows(Screens.page(screen, 1).findViewById(R.id.rvItems)).contains("Birthday"));
	}


	@Test
	public void openingThemDownloadsTheFestivalsOfTheChosenPlacesTheGreetingsAndTheTemplates() throws Exception {
		Screens.online();
		// Kerala (s1) chosen among the festival places.
		new Settings(Screens.app(), db).setSetting("CAL_PREF", "s1");
		Screens.Screen festivals = Screens.open(Screens.intent(Modules.getActivity(Modules.FESTIVALS)));
		RecyclerView list = Screens.page(festivals, 0).findViewById(R.id.rvItems);
		// waitFor polls until the downloaded list shows Vishu, so the later checks read a finished
		// list.
		assertTrue(Screens.waitFor(() -> Screens.rows(list).contains("Vishu")));
		String rows = Screens.rows(list);
		assertTrue(rows, rows.contains("New Year") && rows.contains("Holi") && rows.contains("Diwali"));
		// Only festivals of the chosen place are kept.
		assertFalse("another place's festival", rows.contains("Pongal"));
		// Each gets its reminder; one at midnight is moved to 08:00.
		String reminder = "SELECT R.REMIND_ON FROM reminders R JOIN festivals F ON R.TYPE='F' AND R.PID=F.id WHERE F.sid=?";
		assertEquals("2027-04-15 05:00:00", Screens.text(db, reminder, "104"));
		assertEquals("2027-01-01 08:00:00", Screens.text(db, reminder, "101"));
		// The greetings are the server's.
		((Activity_Base) festivals.activity).mViewPager.setCurrentItem(1);
		// Settles after switching to the greetings page of the same screen so its list is drawn.
		Screens.settle();
		String greetings = Screens.rows(Screens.page(festivals, 1).findViewById(R.id.rvItems));
		assertTrue(greetings, greetings.contains("Get well soon") && greetings.contains("Wedding anniversary"));

		// Opening templates downloads them too; both a festival template and the birthday wish
		// text must show.
		Screens.Screen templates = Screens.open(Screens.intent(Activity_Templates.class));
		RecyclerView shown = templates.activity.findViewById(R.id.rvTemplates);
		assertTrue(Screens.waitFor(() -> Screens.rows(shown).contains("Holi wish")));
		assertTrue(Screens.rows(shown).contains("Many happy returns of the day!"));
	}

	@Test
	public void aWishTypedForAContactIsSavedWithItsReminderAndListed() throws Exception {
		Intent intent = Screens.intent(Activity_KeepInTouch.class);
		intent.putExtra("TAB", 1);
		Screens.Screen keepInTouch = Screens.open(intent);
		// Adding from the festivals page of keep-in-touch opens the wish editor.
		Screens.page(keepInTouch, 1).findViewById(R.id.btnAddFestival).performClick();
		Screens.Screen edit = Screens.openNext(keepInTouch, Activity_ContactGreetingEdit.class);

		edit.activity.findViewById(R.id.edEvent).performClick();
		// Item 0 of the event chooser is taken; with the seeded data that is Diwali, as the listed
		// row shows below.
		chooseItem(0);
		pickContact(edit, "Asha", "9845012345");
		// The rbMsgWA option is stored as msg_type 2, which the query below expects.
		edit.activity.findViewById(R.id.rbMsgWA).performClick();
		Screens.menu(edit, R.id.action_save);
		assertEquals(Activity.RESULT_OK, shadowOf(edit.activity).getResultCode());
		Screens.close(edit);

		String rows = Screens.rows(Screens.page(keepInTouch, 1).findViewById(R.id.rvItems));
		assertTrue(rows, rows.contains("Asha") && rows.contains("Diwali"));

		// The number is matched in the form PhoneNumberCleaner.format gives it, and event_id is
		// the festival's sid 12.
		String id = Screens.text(db, "SELECT id FROM contact_events WHERE event_type='F' AND event_id=12 AND contact_name='Asha' AND msg_type=2 AND contact_number=?", PhoneNumberCleaner.format("9845012345"));
		assertEquals(festivalDate + " 06:00:00", Screens.text(db, "SELECT event_date FROM contact_events WHERE id=?", id));
		// The reminder, type G and switched on, falls on the festival's date at its 06:00 start
		// and points at the wish by PID.
		assertEquals(festivalDate + " 06:00:00", Screens.text(db, "SELECT REMIND_ON FROM reminders WHERE TYPE='G' AND REMINDER='T' AND PID=?", id));
	}

	@Test
	public void theOptionsOfAFestivalPassItOnToTheContactsTheWishAndTheTemplates() throws Exception {
		Screens.Screen festivals = Screens.open(Screens.intent(Modules.getActivity(Modules.FESTIVALS)));
		RecyclerView list = Screens.page(festivals, 0).findViewById(R.id.rvItems);

		Screens.tapRow(list, "Diwali");
		// The options dialog lists contacts (0), wish (1) and templates (2); each choice needs a
		// fresh tap on the row to reopen it.
		chooseItem(0);
		Intent contacts = Screens.started(festivals, Activity_FestivalsGreetingsContacts.class).intent;
		// The contacts screen gets the festival's sid, type F and date.
		assertEquals(12, contacts.getIntExtra("festgreet_id", 0));
		assertEquals("F", contacts.getStringExtra("festgreet_tye"));
		assertEquals(festivalDate, contacts.getStringExtra("festgreet_date"));

		Screens.tapRow(list, "Diwali");
		chooseItem(2);
		// Templates are filtered by the festival's sid.
		assertEquals(12, Screens.started(festivals, Activity_Templates.class).intent.getIntExtra("FILTER_F", 0));

		Screens.tapRow(list, "Diwali");
		chooseItem(1);
		Screens.Screen edit = Screens.openNext(festivals, Activity_ContactGreetingEdit.class);
		// The wish editor opens with the festival's name and its date in local form already
		// filled.
		assertEquals("Diwali", ((EditText) edit.activity.findViewById(R.id.edEvent)).getText().toString());
		assertEquals(DateUtils.getLocalDate(festivalDate), ((EditText) edit.activity.findViewById(R.id.edEventDate)).getText().toString());
	}

	@Test
	public void withoutAContactNothingIsSavedAndAReminderTurnedOffIsRemoved() throws Exception {
		Intent intent = Screens.intent(Activity_ContactGreetingEdit.class);
		// Opens the editor straight on the Birthday greeting by type G and GID 5, with no contact.
		intent.putExtra("TYPE", "G");
		intent.putExtra("GID", 5);
		intent.putExtra("GNAME", "Birthday");
		Screens.Screen edit = Screens.open(intent);
		((EditText) edit.activity.findViewById(R.id.edEventDate)).setText(DateUtils.getLocalDate(new Date()));
		Screens.menu(edit, R.id.action_save);
		// Saving without a contact keeps the screen open and writes nothing.
		assertFalse(edit.activity.isFinishing());
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM contact_events"));

		pickContact(edit, "Bala", "9845067890");
		Screens.menu(edit, R.id.action_save);
		String id = Screens.text(db, "SELECT id FROM contact_events WHERE event_type='G' AND event_id=5");
		// Once a contact is picked, the save writes the wish and one reminder for it.
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='G' AND PID=?", id));

		Intent again = Screens.intent(Activity_ContactGreetingEdit.class);
		again.putExtra("ID", Integer.parseInt(id));
		Screens.Screen reopened = Screens.open(again);
		CheckBox remind = reopened.activity.findViewById(R.id.cbReminder);
		// The reopened wish shows its reminder ticked; unticking and saving must delete the
		// reminder row and leave the alert date empty.
		assertTrue(remind.isChecked());
		remind.performClick();
		Screens.menu(reopened, R.id.action_save);
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='G' AND PID=?", id));
		assertEquals("", Screens.text(db, "SELECT event_alert_date FROM contact_events WHERE id=?", id));
	}
}
