package com.johnnysapp.modules2;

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
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Date;

import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.module_festivals.Activity_ContactGreetingEdit;
import main.java.com.selvavia._new_ui.module_festivals.Activity_FestivalsGreetingsContacts;
import main.java.com.selvavia._new_ui.module_festivals.Activity_Templates;
import main.java.com.selvavia._new_ui.module_keep_in_touch.Activity_KeepInTouch;
import main.java.com.selvavia._new_ui.module_phone.Activity_CallLogSMSContactPick;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** J17: the festivals and greetings, and a contact's wish for one of them with its reminder. */
@RunWith(RobolectricTestRunner.class)
public class FestivalsModuleTest {

	private SQLiteDatabase db;
	private String festivalDate;

	@Before
	public void setUp() {
		db = Part2aScreens.reset();
		festivalDate = DateUtils.getDateStr(DateUtils.getDateTime(3, "D"));
		ContentValues festival = new ContentValues();
		festival.put("sid", 12);
		festival.put("event_title", "Diwali");
		festival.put("event_from", festivalDate);
		festival.put("event_time_from", "06:00:00");
		db.insert("festivals", null, festival);
		ContentValues greeting = new ContentValues();
		greeting.put("sid", 5);
		greeting.put("name", "Birthday");
		greeting.put("description", "");
		db.insert("greetings", null, greeting);
	}

	private static View page(Part2aScreens.Screen screen, int position) {
		return ((Activity_Base) screen.activity).mSectionsPagerAdapter.getLocalItem(position).getView();
	}

	private static void chooseItem(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
		Part2aScreens.settle();
	}

	/** Answers the contact picker the wish screen opened with a picked call-log entry. */
	private static void pickContact(Part2aScreens.Screen edit, String name, String number) {
		edit.activity.findViewById(R.id.edContact).performClick();
		ShadowActivity.IntentForResult pick = Part2aScreens.started(edit, Activity_CallLogSMSContactPick.class);
		shadowOf(edit.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("number", number).putExtra("name", name));
		Part2aScreens.settle();
	}

	@Test
	public void theFestivalsAndGreetingsAreListedOnTheirPages() throws Exception {
		Part2aScreens.Screen festivals = Part2aScreens.open(Part2aScreens.intent(Modules.getActivity(Modules.FESTIVALS)), null, -1);
		assertTrue(Part2aScreens.rows((RecyclerView) page(festivals, 0).findViewById(R.id.rvItems)).contains("Diwali"));

		Intent greetings = Part2aScreens.intent(Modules.getActivity(Modules.GREETINGS));
		greetings.putExtra("TAB", 1);
		Part2aScreens.Screen screen = Part2aScreens.open(greetings, null, -1);
		assertEquals(1, ((Activity_Base) screen.activity).mViewPager.getCurrentItem());
		assertTrue(Part2aScreens.rows((RecyclerView) page(screen, 1).findViewById(R.id.rvItems)).contains("Birthday"));
	}

	@Test
	public void aWishTypedForAContactIsSavedWithItsReminderAndListed() throws Exception {
		Intent intent = Part2aScreens.intent(Activity_KeepInTouch.class);
		intent.putExtra("TAB", 1);
		Part2aScreens.Screen keepInTouch = Part2aScreens.open(intent, null, -1);
		page(keepInTouch, 1).findViewById(R.id.btnAddFestival).performClick();
		Part2aScreens.Screen edit = Part2aScreens.openNext(keepInTouch, Activity_ContactGreetingEdit.class);

		edit.activity.findViewById(R.id.edEvent).performClick();
		chooseItem(0);
		pickContact(edit, "Asha", "9845012345");
		edit.activity.findViewById(R.id.rbMsgWA).performClick();
		Part2aScreens.menu(edit, R.id.action_save);
		assertEquals(Activity.RESULT_OK, shadowOf(edit.activity).getResultCode());
		Part2aScreens.close(edit);

		String rows = Part2aScreens.rows((RecyclerView) page(keepInTouch, 1).findViewById(R.id.rvItems));
		assertTrue(rows, rows.contains("Asha") && rows.contains("Diwali"));

		String id = Part2aScreens.text(db, "SELECT id FROM contact_events WHERE event_type='F' AND event_id=12 AND contact_name='Asha' AND msg_type=2 AND contact_number=?", PhoneNumberCleaner.format("9845012345"));
		assertEquals(festivalDate + " 06:00:00", Part2aScreens.text(db, "SELECT event_date FROM contact_events WHERE id=?", id));
		assertEquals(festivalDate + " 06:00:00", Part2aScreens.text(db, "SELECT REMIND_ON FROM reminders WHERE TYPE='G' AND REMINDER='T' AND PID=?", id));
	}

	@Test
	public void theOptionsOfAFestivalPassItOnToTheContactsTheWishAndTheTemplates() throws Exception {
		Part2aScreens.Screen festivals = Part2aScreens.open(Part2aScreens.intent(Modules.getActivity(Modules.FESTIVALS)), null, -1);
		RecyclerView list = page(festivals, 0).findViewById(R.id.rvItems);

		Part2aScreens.tapRow(list, "Diwali");
		chooseItem(0);
		Intent contacts = Part2aScreens.started(festivals, Activity_FestivalsGreetingsContacts.class).intent;
		assertEquals(12, contacts.getIntExtra("festgreet_id", 0));
		assertEquals("F", contacts.getStringExtra("festgreet_tye"));
		assertEquals(festivalDate, contacts.getStringExtra("festgreet_date"));

		Part2aScreens.tapRow(list, "Diwali");
		chooseItem(2);
		assertEquals(12, Part2aScreens.started(festivals, Activity_Templates.class).intent.getIntExtra("FILTER_F", 0));

		Part2aScreens.tapRow(list, "Diwali");
		chooseItem(1);
		Part2aScreens.Screen edit = Part2aScreens.openNext(festivals, Activity_ContactGreetingEdit.class);
		assertEquals("Diwali", ((EditText) edit.activity.findViewById(R.id.edEvent)).getText().toString());
		assertEquals(DateUtils.getLocalDate(festivalDate), ((EditText) edit.activity.findViewById(R.id.edEventDate)).getText().toString());
	}

	@Test
	public void withoutAContactNothingIsSavedAndAReminderTurnedOffIsRemoved() throws Exception {
		Intent intent = Part2aScreens.intent(Activity_ContactGreetingEdit.class);
		intent.putExtra("TYPE", "G");
		intent.putExtra("GID", 5);
		intent.putExtra("GNAME", "Birthday");
		Part2aScreens.Screen edit = Part2aScreens.open(intent, null, -1);
		((EditText) edit.activity.findViewById(R.id.edEventDate)).setText(DateUtils.getLocalDate(new Date()));
		Part2aScreens.menu(edit, R.id.action_save);
		assertFalse(edit.activity.isFinishing());
		assertEquals(0, Part2aScreens.count(db, "SELECT COUNT(*) FROM contact_events"));

		pickContact(edit, "Bala", "9845067890");
		Part2aScreens.menu(edit, R.id.action_save);
		String id = Part2aScreens.text(db, "SELECT id FROM contact_events WHERE event_type='G' AND event_id=5");
		assertEquals(1, Part2aScreens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='G' AND PID=?", id));

		Intent again = Part2aScreens.intent(Activity_ContactGreetingEdit.class);
		again.putExtra("ID", Integer.parseInt(id));
		Part2aScreens.Screen reopened = Part2aScreens.open(again, null, -1);
		CheckBox remind = reopened.activity.findViewById(R.id.cbReminder);
		assertTrue(remind.isChecked());
		remind.performClick();
		Part2aScreens.menu(reopened, R.id.action_save);
		assertEquals(0, Part2aScreens.count(db, "SELECT COUNT(*) FROM reminders WHERE TYPE='G' AND PID=?", id));
		assertEquals("", Part2aScreens.text(db, "SELECT event_alert_date FROM contact_events WHERE id=?", id));
	}
}
