/*
 * Simulates several phones inside one Robolectric app by swapping the live database file. phone()
 * saves the current number's database under that number, then restores the next number's database
 * or creates a new one and signs it in. A scribble, prescription or shopping list is marked for
 * sharing and uploaded by that module's processAllPending. The other phone fetches it when
 * pushed() delivers a message to the Firebase messaging service. The tests follow each share
 * through SQL on the shared tables (SENT state, global id, copied records) using text() and
 * count().
 */
package com.johnnysapp.jobs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.ViewGroup;

import com.google.firebase.messaging.RemoteMessage;
import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_MedicineList;
import main.java.com.selvavia._new_ui.database.Table_MedicinePattern;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.database.Table_SharedMedicationContacts;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbleContacts;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingListContacts;
import main.java.com.selvavia._new_ui.firebase.Firebase_MessagingService;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.synced_sharing.Medication_Share;
import main.java.com.selvavia._new_ui.synced_sharing.Medication_ShareReceiver;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_Activity_ShareHelper;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_Activity_ShareSync;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_Share;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_Share;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_ShareReceiver;

/**
 * Synced sharing of scribbles, prescriptions and shopping lists between two numbers through
 * the stand-in server (stubs/server). The two phones take turns in this one app: each keeps its
 * own database. The server lives as long as the test JVM: each test has numbers of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncedSharingJobTest {

	private Application app;
	/**
	 * The database of the phone now in use; phone() replaces it, so the helpers read this field at
	 * call time.
	 */
	private SQLiteDatabase db;
	/** The number whose phone the app is now. */
	private String current;

	@Before
	public void setUp() {
		// freshApp supplies the first database; current stays null, so the first phone() call
		// doesn't file it under any number.
		db = Screens.freshApp();
		app = Screens.app();
	}

	@Test
	public void aScribbleSharedWithARegisteredNumberReachesThatPhonesDatabase() throws Exception {
		// Every number is registered before any phone signs in, so the sender's account check on
		// the recipient can succeed.
		Screens.register("Ravi", "+919876510001");
		Screens.register("Anna", "+919876510002");
		phone("Ravi", "+919876510001");
		int id = Screens.scribble("Trip", "passport, tickets");
		// The group's only member carries the receiver's number, in the ALL_NUMBERS form that
		// group() writes.
		group("Hikers", "Anna", "+919876510002");

		// The scribble's "synced sharing", a contact group, and Save: the number is checked, the share kept and sent.
		Intent viewIntent = new Intent(app, Modules.getActivity(Modules.SCRIBBLE_VIEW));
		viewIntent.putExtra("ID", id);
		Screens.Screen view = Screens.open(viewIntent);
		Screens.menu(view, R.id.action_synched_sharing);
		Intent helperIntent = shadowOf(view.activity).getNextStartedActivity();
		assertEquals(Scribble_Activity_ShareHelper.class.getName(), helperIntent.getComponent().getClassName());
		Screens.Screen helper = Screens.open(helperIntent, view, -1);
		// Picking the group in the contact groups screen and closing it returns the choice to the
		// helper before Save.
		Screens.Screen groups = Screens.openNext(helper, Activity_ContactGroups.class);
		Screens.tapRow((ViewGroup) groups.activity.findViewById(R.id.llItems), "Hikers");
		Screens.close(groups);
		Screens.menu(helper, R.id.action_save);
		// The share is saved and sent asynchronously, so SENT and the global id are checked only
		// once waitFor sees the helper finishing.
		assertTrue(Screens.waitFor(helper.activity::isFinishing));
		assertEquals("S", text("SELECT SENT FROM scribbles_shared WHERE SCRIBBLE_ID=?", id));
		// count() parses the first column as an int, so it also reads single ids; a positive
		// GLOBAL_ID means the server assigned one.
		int globalId = count("SELECT GLOBAL_ID FROM scribbles_shared WHERE SCRIBBLE_ID=?", id);
		assertTrue(globalId > 0);

		// Anna's phone is told by a push and fetches what waits for her number.
		phone("Anna", "+919876510002");
		// After the push, the receiver's row is looked up by GLOBAL_ID because local scribble ids
		// differ from phone to phone.
		pushed("share_scribble", "Ravi shared a scribble", "Trip");
		assertEquals("R", text("SELECT SENT FROM scribbles_shared WHERE GLOBAL_ID=?", globalId));
		assertEquals("+919876510001", text("SELECT SENT_BY FROM scribbles_shared WHERE GLOBAL_ID=?", globalId));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).size());

		// The notification opens the received scribble by its server id.
		Intent fromNotification = new Intent(app, Activity_Scribble_View.class);
		fromNotification.putExtra("ID", 0);
		fromNotification.putExtra("global_ids", new int[]{globalId});
		Screens.Screen received = Screens.open(fromNotification);
		assertTrue(Screens.texts(received.activity).toString(), Screens.texts(received.activity).contains("passport, tickets"));

		// Taken once: the next push finds nothing new.
		pushed("share_scribble", "Ravi shared a scribble", "Trip");
		// Exactly one scribble titled Trip shows that the second fetch added no copy.
		assertEquals(1, count("SELECT COUNT(*) FROM scribble WHERE TITLE='Trip'"));
	}

	@Test
	public void aReceivedScribbleEditedHereWaitsForTheUserWhenTheSenderSendsANewerOne() throws Exception {
		Screens.register("Anna", "+919876510011");
		Screens.register("Ravi", "+919876510012");
		phone("Anna", "+919876510011");
		// theirs is the sender's local id, and send() returns the server id that both phones
		// share.
		int theirs = Screens.scribble("Groceries", "eggs, flour");
		int globalId = send(theirs, "Ravi", "+919876510012");

		phone("Ravi", "+919876510012");
		pushed("share_scribble", "Anna shared a scribble", "Groceries");
		Table_SharedScribbles received = new Table_SharedScribbles(app, db);
		assertTrue(received.getByGID(globalId));
		assertEquals("R", received.ISSENT);
		int mine = received.SCRIBBLE_ID;
		// With sendNow false the send prompt is answered No, so the receiver's change stays local
		// and unsent.
		edit(mine, "eggs, flour, sugar", false);
		assertEquals("D", text("SELECT SENT FROM scribbles_shared WHERE GLOBAL_ID=?", globalId));

		// Anna changes it and sends it again; the newer version is parked beside the unsent edit.
		phone("Anna", "+919876510011");
		// The sender's change is sent at once, and upload() must bring its row back to S.
		edit(theirs, "eggs, flour, milk", true);
		upload();
		assertEquals("S", text("SELECT SENT FROM scribbles_shared WHERE SCRIBBLE_ID=?", theirs));
		phone("Ravi", "+919876510012");
		pushed("share_scribble", "Anna shared a scribble", "Groceries");
		// A newer version that arrives over an unsent local edit doesn't overwrite the memo; the
		// row moves to U and the local text remains.
		assertEquals("U", text("SELECT SENT FROM scribbles_shared WHERE GLOBAL_ID=?", globalId));
		assertEquals("eggs, flour, sugar", text("SELECT MEMO FROM scribble WHERE ID=?", mine));

		// Opening the scribble asks the user; taking the new version replaces the local one.
		Intent open = new Intent(app, Activity_Scribble_View.class);
		open.putExtra("ID", mine);
		Screens.Screen view = Screens.open(open);
		// Opening the scribble while its row is in U goes straight to the sync screen, which shows
		// the local text for comparison.
		Intent syncIntent = shadowOf(view.activity).getNextStartedActivity();
		assertEquals(Scribble_Activity_ShareSync.class.getName(), syncIntent.getComponent().getClassName());
		Screens.Screen sync = Screens.open(syncIntent, view, -1);
		assertTrue(Screens.texts(sync.activity).contains("eggs, flour, sugar"));
		// Taking the newer version and confirming it replaces the memo, marks the row received
		// again and finishes the sync screen.
		Screens.click(sync.activity.findViewById(R.id.btnUpdateLocal));
		Screens.answer(sync, DialogInterface.BUTTON_POSITIVE);
		assertEquals("eggs, flour, milk", text("SELECT MEMO FROM scribble WHERE ID=?", mine));
		assertEquals("R", text("SELECT SENT FROM scribbles_shared WHERE GLOBAL_ID=?", globalId));
		assertTrue(sync.activity.isFinishing());
	}

	@Test
	public void aNumberWithoutAnAccountStopsTheShareAndAMemberDroppedByTheSenderLosesIt() throws Exception {
		Screens.register("Ravi", "+919876510021");
		Screens.register("Anna", "+919876510022");
		Screens.register("Meera", "+919876510023");
		phone("Ravi", "+919876510021");
		int id = Screens.scribble("Plan", "Sunday walk");
		// The group's only member has a number that was never registered, so Save must fail the
		// account check.
		group("Walkers", "Nobody", "+919876510029");
		Intent helperIntent = new Intent(app, Scribble_Activity_ShareHelper.class);
		helperIntent.putExtra("ID", id);
		Screens.Screen helper = Screens.open(helperIntent);
		Screens.Screen groups = Screens.openNext(helper, Activity_ContactGroups.class);
		Screens.tapRow((ViewGroup) groups.activity.findViewById(R.id.llItems), "Walkers");
		Screens.close(groups);
		Screens.menu(helper, R.id.action_save);
		assertTrue(Screens.waitFor(() -> Screens.shownDialog(helper.activity) != null));
		assertTrue(Screens.texts(Screens.shownDialog(helper.activity)).toString(),
				Screens.texts(Screens.shownDialog(helper.activity)).contains("Numbers without JohnnysApp account found. Remove them and try again..."));
		// The number check comes before the share row is written, so the table is still empty
		// while the message shows.
		assertEquals(0, count("SELECT COUNT(*) FROM scribbles_shared"));
		// Dismissing the message leaves the helper open on the unsaved share.
		Screens.answer(helper, DialogInterface.BUTTON_POSITIVE);
		// Leaving keeps the share for later, when asked.
		helper.activity.onBackPressed();
		// Confirming the leave prompt finishes the helper and keeps the share pending.
		Screens.answer(helper, DialogInterface.BUTTON_POSITIVE);
		assertTrue(helper.activity.isFinishing());
		assertEquals("P", text("SELECT SENT FROM scribbles_shared WHERE SCRIBBLE_ID=?", id));
		// Both share tables are emptied, so the next part starts with no pending row for this
		// scribble.
		db.delete("scribbles_shared", null, null);
		db.delete("scribbles_shared_contacts", null, null);

		// Shared with Anna and Meera, then sent to Meera alone: Anna is no longer a member.
		int globalId = send(id, "Anna", "+919876510022", "Meera", "+919876510023");
		phone("Anna", "+919876510022");
		pushed("share_scribble", "Ravi shared a scribble", "Plan");
		// The removed member's local id for the shared scribble is read from her received row.
		int annas = count("SELECT SCRIBBLE_ID FROM scribbles_shared WHERE GLOBAL_ID=?", globalId);
		phone("Ravi", "+919876510021");
		// Clearing SELECTED for her number drops her from the recipients of the sender's next
		// upload.
		db.execSQL("UPDATE scribbles_shared_contacts SET SELECTED='F' WHERE NUMBER='+919876510022'");
		edit(id, "Sunday walk at 7", true);
		upload();

		// Anna's edit is refused as "removed": her phone drops the share and keeps its copy.
		phone("Anna", "+919876510022");
		pushed("share_scribble", "Ravi shared a scribble", "Plan");
		// The sender's newer text never reaches the removed member; her copy still has the first
		// memo.
		assertEquals("Sunday walk", text("SELECT MEMO FROM scribble WHERE ID=?", annas));
		edit(annas, "Sunday walk, bring water", true);
		upload();
		// Once her upload is refused, her share row for that global id is gone and the scribble
		// keeps her own edit.
		assertEquals(0, count("SELECT COUNT(*) FROM scribbles_shared WHERE GLOBAL_ID=?", globalId));
		assertEquals("Sunday walk, bring water", text("SELECT MEMO FROM scribble WHERE ID=?", annas));
		phone("Meera", "+919876510023");
		pushed("share_scribble", "Ravi shared a scribble", "Plan");
		// The remaining member receives the newer text; the join finds her local scribble through
		// the share row's global id.
		assertEquals("Sunday walk at 7", text("SELECT s.MEMO FROM scribble s JOIN scribbles_shared h ON h.SCRIBBLE_ID=s.ID WHERE h.GLOBAL_ID=?", globalId));
	}

	@Test
	public void aSharedPrescriptionAndShoppingListArriveWholeAtTheOtherNumber() throws Exception {
		Screens.register("Anna", "+919876510031");
		Screens.register("Ravi", "+919876510032");
		phone("Anna", "+919876510031");
		// The records and their share rows are written directly, as send() does for scribbles,
		// leaving the share pending with the receiver selected.
		int mid = prescription();
		Table_SharedMedications medication = new Table_SharedMedications(app, db);
		medication.set(mid, 0, "+919876510031", "Anna", "2024-05-01 10:00:00", "+919876510031", "Anna", "2024-05-01 10:00:00", false, "P", 1);
		// The share row's ID, set by the set() call above, links the contact row to that share.
		new Table_SharedMedicationContacts(app, db).set(mid, medication.ID, "Ravi", "+919876510032", "", "T");
		int list = shoppingList();
		Table_SharedShoppingList shopping = new Table_SharedShoppingList(app, db);
		shopping.set(list, 0, "+919876510031", "Anna", "2024-05-01 10:00:00", "+919876510031", "Anna", "2024-05-01 10:00:00", false, "P", 1);
		new Table_SharedShoppingListContacts(app, db).set(list, shopping.ID, "Ravi", "+919876510032", "", "T");
		// Each upload writes its own slot, so the wait below needs both to report, whether success
		// or error.
		String[] outcome = new String[2];
		new Medication_Share().processAllPending(app, db, false, new Medication_Share.AfterUpdate() {
			@Override
			public void onSuccess(int globalId) {
				outcome[0] = "sent " + globalId;
			}

			@Override
			public void onError(String error) {
				outcome[0] = error;
			}
		});
		new ShoppingList_Share().processAllPending(app, db, false, new ShoppingList_Share.AfterUpdate() {
			@Override
			public void onSuccess(int globalId) {
				outcome[1] = "sent " + globalId;
			}

			@Override
			public void onError(String error) {
				outcome[1] = error;
			}
		});
		assertTrue(Screens.waitFor(() -> outcome[0] != null && outcome[1] != null));
		// Success results start with "sent"; an error's text appears in the failure message
		// instead.
		assertTrue(outcome[0] + " " + outcome[1], outcome[0].startsWith("sent") && outcome[1].startsWith("sent"));
		int medicationId = count("SELECT GLOBAL_ID FROM medicines_shared WHERE MID=?", mid);
		int listId = count("SELECT GLOBAL_ID FROM shopping_list_shared WHERE SHOPPING_ID=?", list);

		phone("Ravi", "+919876510032");
		pushed("share_medication", "Anna shared a prescription", "cough");
		// The two pushes differ in their "what" value, one for each kind of share.
		pushed("share_shopping_list", "Anna shared a shopping list", "Weekend");
		Table_SharedMedications received = new Table_SharedMedications(app, db);
		assertTrue(received.getByGID(medicationId));
		int copy = received.MID;
		// The received prescription is a new local record with its own id; its fields, its
		// medicine and both schedule rows are copied.
		assertEquals("Grandpa", Table_MedicinePrescription.get(db, copy).getField("medicine_for"));
		assertEquals("Syrup", text("SELECT medicine_name FROM medicines_list WHERE pid=?", copy));
		assertEquals(2, count("SELECT COUNT(*) FROM medicines_schedules WHERE pid=?", copy));
		// Only the later dose has a reminder, and the join finds it by schedule id with TYPE C,
		// the pair dose() saved it under.
		assertEquals("2099-05-01 20:00:00", text("SELECT r.REMIND_ON FROM reminders r JOIN medicines_schedules s ON s.id=r.PID AND r.TYPE='C'"
				+ " WHERE s.pid=? AND s.medicine_on='2099-05-01 20:00:00'", copy));
		int copyList = count("SELECT SHOPPING_ID FROM shopping_list_shared WHERE GLOBAL_ID=?", listId);
		assertEquals("Weekend", text("SELECT LIST_NAME FROM shopping_list WHERE ID=?", copyList));
		// Items come back in ITEM_ORDER with quantities read as reals and names in upper case, so
		// Milk with 2 reads "MILK:2.0".
		assertEquals("MILK:2.0,RICE:5.0", text("SELECT GROUP_CONCAT(item) FROM (SELECT i.ITEM_NAME || ':' || l.QTY item FROM shopping_list_items l"
				+ " JOIN shopping_items i ON i.ID=l.ITEM_ID WHERE l.SHOPPING_ID=? ORDER BY l.ITEM_ORDER)", copyList));
	}

	// ------------------------------------------------------------------ the two phones

	/**
	 * The app becomes the phone of that number: each phone keeps its own database, and one not met
	 * before starts as a new install, signed in with that number.
	 */
	private void phone(String name, String number) throws Exception {
		// Settling first lets pending work finish before the database file is moved.
		Screens.settle();
		Screens.reset();
		// database.db is the live file that ActivityEx.createDb opens; the other phones' databases
		// sit beside it as <number>.db.
		File live = app.getDatabasePath("database.db");
		// The live file is stored under the current number, replacing any older copy; on the first
		// call current is null and nothing is moved.
		if (current != null) Files.move(live.toPath(), app.getDatabasePath(current + ".db").toPath(), StandardCopyOption.REPLACE_EXISTING);
		File kept = app.getDatabasePath(number + ".db");
		boolean known = kept.exists();
		// A known number's file becomes live again; otherwise the live file is deleted so that
		// createDb builds a new install.
		if (known) Files.move(kept.toPath(), live.toPath(), StandardCopyOption.REPLACE_EXISTING);
		else app.deleteDatabase("database.db");
		db = ActivityEx.createDb(app);
		current = number;
		// A returning phone keeps its stored settings, and only a new one is signed in.
		if (known) return;
		Settings settings = new Settings(app, db);
		settings.setSetting("P_PHONE", number);
		settings.setSetting("P_FULLNAME", name);
		// The email address is built from the number without its first character.
		settings.setSetting("P_EMAIL", number.substring(1) + "@example.com");
		settings.setSetting("P_STATUS", "IN");
	}

	/** The push the server keeps for this phone arrives: the app fetches what waits for its number. */
	private void pushed(String what, String title, String body) {
		// The bundle stands for a push; "what" names the kind of share the app should fetch.
		Bundle push = new Bundle();
		push.putString("from", "server");
		push.putString("what", what);
		push.putString("title", title);
		push.putString("body", body);
		push.putString("body_info", "");
		// A new service is built and created for each push, and the test settles before it reads
		// the database.
		Robolectric.buildService(Firebase_MessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
		Screens.settle();
	}

	/** Shares the scribble with those contacts (names and numbers) and sends it; gives its server id. */
	private int send(int scribble, String... contacts) throws Exception {
		// The sender's number and name come from the settings that phone() stored.
		String number = new Settings(app, db).getSetting("P_PHONE"), name = new Settings(app, db).getSetting("P_FULLNAME");
		Table_SharedScribbles share = new Table_SharedScribbles(app, db);
		// The share row is written pending with the same fixed values for every send; its ID links
		// the contact rows.
		share.set(scribble, 0, number, name, "2024-05-01 10:00:00", number, name, "2024-05-01 10:00:00", false, "P", 1);
		// Contacts alternate name and number, so the loop steps by two; the varargs must come in
		// pairs.
		for (int i = 0; i < contacts.length; i += 2)
			new Table_SharedScribbleContacts(app, db).set(scribble, share.ID, contacts[i], contacts[i + 1], "", "T");
		upload();
		assertEquals("S", text("SELECT SENT FROM scribbles_shared WHERE SCRIBBLE_ID=?", scribble));
		// The server id is read back from the row that upload() updated.
		return count("SELECT GLOBAL_ID FROM scribbles_shared WHERE SCRIBBLE_ID=?", scribble);
	}

	/** Sends the scribbles waiting to be sent, as the background pass does. */
	private void upload() {
		// A one-slot array lets the anonymous callback record the outcome; waitFor waits for
		// either callback, and any error text fails the equality check.
		String[] outcome = {null};
		// processAllPending sends every pending scribble share in this database, not just the one
		// the test created.
		new Scribble_Share().processAllPending(app, db, false, new Scribble_Share.AfterUpdate() {
			@Override
			public void onSuccess(int globalId) {
				outcome[0] = "sent";
			}

			@Override
			public void onError(String error) {
				outcome[0] = error;
			}
		});
		assertTrue(Screens.waitFor(() -> outcome[0] != null));
		assertEquals("sent", outcome[0]);
	}

	/** Changes the scribble's text as its entry screen saves it; "Send now" when asked, or later. */
	private void edit(int scribble, String memo, boolean sendNow) throws Exception {
		Intent open = new Intent(app, Activity_Scribble_View.class);
		open.putExtra("ID", scribble);
		// The view screen is opened so the save has an activity on which to show the send prompt
		// answered below.
		Screens.Screen view = Screens.open(open);
		ContentValues edit = new ContentValues();
		// The title is read back unchanged, so only the memo differs.
		edit.put("TITLE", text("SELECT TITLE FROM scribble WHERE ID=?", scribble));
		edit.put("MEMO", memo);
		edit.put("CATEGORY", "");
		new Scribbles(view.activity, db, "S").saveScribble(scribble, edit, true, null);
		Screens.answer(view, sendNow ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
		Screens.close(view);
	}

	private void group(String name, String member, String number) {
		// Writes a contact group and one member row directly, with fixed CONTACT_ID and LOOKUP_KEY
		// and the number in the ALL_NUMBERS text form.
		ContentValues row = new ContentValues();
		row.put("GRP_NAME", name);
		row.put("GRP_ORDER", 100);
		row.put("PID", 0);
		row.put("READONLY", "F");
		// insert returns the new row id, which becomes the member's GRP_ID.
		int id = (int) db.insert("contact_groups", null, row);
		row = new ContentValues();
		row.put("GRP_ID", id);
		row.put("CONTACT_ID", 1);
		row.put("LOOKUP_KEY", "key1");
		row.put("DISPLAY_NAME", member);
		row.put("ALL_NUMBERS", number + " - Mobile-x-");
		row.put("FCM_TOKEN", "");
		db.insert("contact_group_members", null, row);
	}

	// ------------------------------------------------------------------ what is shared

	/** Grandpa's cough syrup, twice a day: a past dose and a reminded one. */
	private int prescription() {
		// Builds what the medication share copies: a prescription, a daily pattern of two doses,
		// one medicine and two schedule rows.
		Table_MedicinePrescription prescription = new Table_MedicinePrescription();
		prescription.setField("medicine_for", "Grandpa");
		prescription.setField("medicine_symptom", "cough");
		prescription.setField("dr_name", "Dr. Rao");
		prescription.setField("dr_number", "");
		prescription.setField("description", "");
		prescription.setField("medication_completed", "F");
		prescription.save(db);
		int mid = prescription.getFieldInt("id");
		Table_MedicinePattern pattern = new Table_MedicinePattern();
		pattern.setFieldInt("pid", mid);
		pattern.setFieldInt("cycle_type", 0);
		pattern.setFieldInt("cycle_count", 5);
		pattern.setField("cycle_interval", "1");
		pattern.setFieldInt("medicate_when", 0);
		pattern.setField("start_time", "08:00");
		pattern.setField("end_time", "20:00");
		pattern.setField("schedule_type", "D");
		pattern.setFieldInt("schedule_count", 2);
		pattern.setFieldInt("schedule_interval", 1);
		pattern.setField("schedule_days", "");
		pattern.setField("start_from", "2024-05-01");
		pattern.save(db);
		Table_MedicineList medicine = new Table_MedicineList();
		medicine.setFieldInt("pid", mid);
		medicine.setFieldInt("pattern_id", pattern.getFieldInt("id"));
		medicine.setFieldInt("primary_medicine", 0);
		medicine.setField("medicine_name", "Syrup");
		medicine.setField("medicine_dosage", "5 ml");
		medicine.setField("medicine_stock", "100");
		medicine.setFieldDouble("medicine_stock_needed", 10.0);
		medicine.setField("medication_completed", "F");
		medicine.save(db);
		// The past dose gets no reminder; the far-future one does, so its reminder is still ahead
		// when checked on the receiving phone.
		dose(mid, pattern.getFieldInt("id"), 1, "2024-05-01 08:00:00", false);
		dose(mid, pattern.getFieldInt("id"), 2, "2099-05-01 20:00:00", true);
		return mid;
	}

	private void dose(int mid, int patternId, int no, String on, boolean remind) {
		// Saves one schedule row and, when asked, a reminder keyed by that row's id with type C.
		Table_MedicineSchedules schedule = new Table_MedicineSchedules();
		schedule.setFieldInt("pid", mid);
		schedule.setFieldInt("pattern_id", patternId);
		schedule.setFieldInt("medicine_no", no);
		schedule.setField("medicine_on", on);
		schedule.save(db);
		if (!remind) return;
		Reminder reminder = new Reminder(app, db);
		reminder.enabled = true;
		reminder.changed = true;
		reminder.PID = schedule.getFieldInt("id");
		reminder.type = "C";
		reminder.remindOn = on;
		reminder.repeatFrq = "N";
		reminder.msgMode = "JAM";
		reminder.msgAlt = "JAM";
		reminder.frqDays = 1;
		reminder.save(schedule.getFieldInt("id"), "C");
	}

	/** The weekend list: milk and rice. */
	private int shoppingList() {
		// The list is inserted with raw SQL, and its id is taken as MAX(ID) right after the
		// insert.
		db.execSQL("INSERT INTO shopping_list(LIST_NAME, LIST_DATE, LIST_NOTES, SHOPPING_STATUS, SHOPPING_DATE, SHOPPING_ORDER)"
				+ " VALUES('Weekend', '2024-05-04 09:00:00', '', 'P', '', 1)");
		int list = count("SELECT MAX(ID) FROM shopping_list");
		String[] items = {"Milk", "Rice"};
		for (int i = 0; i < items.length; i++) {
			// Each item gets a new shopping_items row and a list row that links it through
			// MAX(ID); the quantities are 2 and 5, with ITEM_ORDER 0 and 1.
			db.execSQL("INSERT INTO shopping_items(ITEM_NAME) VALUES(?)", new Object[]{items[i]});
			db.execSQL("INSERT INTO shopping_list_items(SHOPPING_ID, ITEM_ID, QTY, RATE, ITEM_DATE, ITEM_STATUS, ITEM_REMARK, ITEM_COLOR, ITEM_ORDER, ITEM_EDITED)"
					+ " VALUES(?, (SELECT MAX(ID) FROM shopping_items), ?, 0, '', 'P', '', 0, ?, 0)", new Object[]{list, i == 0 ? 2 : 5, i});
		}
		return list;
	}

	private int count(String sql, Object... args) {
		// Parses the text of the first cell, so a non-numeric result throws NumberFormatException.
		return Integer.parseInt(text(sql, args));
	}

	/** The first column of the query's first row; the arguments as text. */
	private String text(String sql, Object... args) {
		// Each argument is converted with String.valueOf because the query takes string arguments;
		// a null becomes the text "null".
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		return Screens.text(db, sql, a);
	}
}
