package com.johnnysapp.jobs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_MedicineList;
import main.java.com.selvavia._new_ui.database.Table_MedicinePattern;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.firebase.Firebase_MessagingService;
import main.java.com.selvavia._new_ui.module_contact_groups.Activity_ContactGroups;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.synced_sharing.Medication_Share;
import main.java.com.selvavia._new_ui.synced_sharing.Medication_ShareReceiver;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_Activity_ShareHelper;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_Activity_ShareSync;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_Share;
import main.java.com.selvavia._new_ui.synced_sharing.Scribble_ShareReceiver;

/**
 * J39: synced sharing of scribbles and prescriptions. The sharing server is an example host: a
 * stand-in on this machine's loopback records what the app sends and fails every request, so the
 * tests reach the requests the app builds and its handling of a failed upload; what the server
 * would hand out is given to the receiving side directly.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncedSharingJobTest {

	private Context app;
	private SQLiteDatabase db;
	private Screens.LocalServer server;
	private String serverAddress;

	@Before
	public void setUp() throws Exception {
		db = Screens.freshApp();
		app = Screens.app();
		server = new Screens.LocalServer();
		server.status = 503;
		serverAddress = Http.HTTP_ADDRESS;
		Http.HTTP_ADDRESS = server.url("/mobile.html");
	}

	@After
	public void tearDown() {
		Http.HTTP_ADDRESS = serverAddress;
		server.close();
	}

	private int group(String name, String member, String number) {
		ContentValues row = new ContentValues();
		row.put("GRP_NAME", name);
		row.put("GRP_ORDER", 100);
		row.put("PID", 0);
		row.put("READONLY", "F");
		int id = (int) db.insert("contact_groups", null, row);
		row = new ContentValues();
		row.put("GRP_ID", id);
		row.put("CONTACT_ID", 1);
		row.put("LOOKUP_KEY", "key1");
		row.put("DISPLAY_NAME", member);
		row.put("ALL_NUMBERS", number + " - Mobile-x-");
		row.put("FCM_TOKEN", "token1");
		db.insert("contact_group_members", null, row);
		return id;
	}

	private int count(String sql, Object... args) {
		return Integer.parseInt(text(sql, args));
	}

	/** The first column of the query's first row; the arguments as text. */
	private String text(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++) a[i] = String.valueOf(args[i]);
		return Screens.text(db, sql, a);
	}

	@Test
	public void aScribbleSharedWithAGroupIsCheckedWithTheServerKeptAndUploaded() throws Exception {
		int id = Screens.scribble("Trip", "passport, tickets");
		new Settings(app, db).setSetting("P_PHONE", "+911234567890");
		new Settings(app, db).setSetting("P_FULLNAME", "Ravi");
		group("Hikers", "Anna", "+919876543210");

		Intent viewIntent = new Intent(app, Modules.getActivity(Modules.SCRIBBLE_VIEW));
		viewIntent.putExtra("ID", id);
		Screens.Screen view = Screens.open(viewIntent);
		Screens.menu(view, R.id.action_synched_sharing);
		Intent helperIntent = shadowOf(view.activity).getNextStartedActivity();
		assertEquals(Scribble_Activity_ShareHelper.class.getName(), helperIntent.getComponent().getClassName());
		assertEquals(id, helperIntent.getIntExtra("ID", 0));

		// A new share asks for a contact group first.
		Screens.Screen helper = Screens.open(helperIntent, view, -1);
		Screens.Screen groups = Screens.openNext(helper, Activity_ContactGroups.class);
		Screens.tapRow((ViewGroup) groups.activity.findViewById(R.id.llItems), "Hikers");
		Screens.close(groups);
		assertTrue(Screens.texts(helper.activity).contains("Anna"));

		// Share: the server is asked whether each number has an account; it fails, so nothing
		// is kept and the user is told.
		Screens.menu(helper, R.id.action_save);
		server.await(1);
		Screens.settle();
		String check = server.requests.get(0);
		assertTrue(check, check.contains("action=scribble") && check.contains("subAction=validateAccounts") && check.contains("919876543210"));
		assertTrue(Screens.texts(helper.activity).toString(), Screens.texts(helper.activity).contains("Validation Failed: Error:"));
		assertEquals(0, count("SELECT COUNT(*) FROM scribbles_shared"));
		Screens.answer(helper, DialogInterface.BUTTON_POSITIVE);

		// Leaving keeps the share for later, when asked.
		helper.activity.onBackPressed();
		Screens.answer(helper, DialogInterface.BUTTON_POSITIVE);
		assertTrue(helper.activity.isFinishing());
		assertEquals("P", text("SELECT SENT FROM scribbles_shared WHERE SCRIBBLE_ID=?", id));
		assertEquals("+919876543210", text("SELECT NUMBER FROM scribbles_shared_contacts WHERE SCRIBBLE_ID=?", id));

		// The pending share is uploaded as a JSON file; the upload fails and the share stays pending.
		String[] outcome = {null};
		new Scribble_Share().processAllPending(app, db, false, new Scribble_Share.AfterUpdate() {
			@Override
			public void onSuccess(int globalId) {
				outcome[0] = "sent " + globalId;
			}

			@Override
			public void onError(String error) {
				outcome[0] = error;
			}
		});
		server.await(2);
		Screens.waitFor(() -> outcome[0] != null);
		String upload = server.requests.get(1);
		assertTrue(upload, upload.contains("uploadjson") && upload.contains("\"memo\":\"passport, tickets\"")
				&& upload.contains("\"sent_by\":\"+911234567890\"") && upload.contains("\"number\":\"+919876543210\""));
		assertTrue(outcome[0], outcome[0].startsWith("Error"));
		assertEquals("P", text("SELECT SENT FROM scribbles_shared WHERE SCRIBBLE_ID=?", id));
		assertEquals(0, count("SELECT GLOBAL_ID FROM scribbles_shared WHERE SCRIBBLE_ID=?", id));
	}

	/** What the server hands on: the sender's file, under the server's id and last sender. */
	private JSONObject passedOn(File sent, int globalId, int version) throws Exception {
		JSONObject json = new JSONObject(Log.read(sent));
		json.put("global_id", globalId);
		json.put("data_version", version);
		json.put("last_sent_by", json.getString("sent_by"));
		json.put("last_sent_by_name", json.getString("sent_by_name"));
		json.put("last_sent", json.getString("sent_on"));
		return json;
	}

	private File written(String prefix) {
		File[] files = app.getExternalCacheDir().listFiles((dir, n) -> n.startsWith(prefix) && n.endsWith(".json"));
		assertEquals(1, files.length);
		File f = files[0];
		File kept = new File(app.getCacheDir(), f.getName());
		assertTrue(f.renameTo(kept));
		return kept;
	}

	@Test
	public void aReceivedScribbleIsKeptAndANewerVersionWaitsForTheUserWhileLocalEditsAreUnsent() throws Exception {
		// A push tells of a share: the app asks the server what waits for its number. The
		// server fails, so nothing is stored or shown.
		new Settings(app, db).setSetting("P_PHONE", "+911234567890");
		Bundle push = new Bundle();
		push.putString("from", "server");
		push.putString("what", "share_scribble");
		push.putString("title", "Anna shared a scribble");
		push.putString("body", "Groceries");
		push.putString("body_info", "");
		Robolectric.buildService(Firebase_MessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
		server.await(1);
		Screens.settle();
		String fetch = server.requests.get(0);
		assertTrue(fetch, fetch.contains("action=scribble") && fetch.contains("subAction=getPendingFor") && fetch.contains("911234567890"));
		assertEquals(0, count("SELECT COUNT(*) FROM scribbles_shared"));
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notifications).size());

		// The other phone's scribble, as its sender writes it.
		int theirs = Screens.scribble("Groceries", "eggs, flour");
		Table_SharedScribbles sent = new Table_SharedScribbles(app, db);
		sent.set(theirs, 0, "+919876543210", "Anna", "2024-05-01 10:00:00", "+919876543210", "Anna", "2024-05-01 10:00:00", false, "P", 1);
		assertTrue(new Scribble_Share(theirs, sent.ID).generateJSONFor(app, db));
		JSONObject first = passedOn(written("s" + theirs), 77, 1);

		assertEquals(77, Scribble_ShareReceiver.validateAScribleAndSave(app, db, first));
		Table_SharedScribbles received = new Table_SharedScribbles(app, db);
		assertTrue(received.getByGID(77));
		assertEquals("R", received.ISSENT);
		int mine = received.SCRIBBLE_ID;
		assertTrue(mine != theirs);

		// The notification opens the received scribble by its server id.
		Intent fromNotification = new Intent(app, Activity_Scribble_View.class);
		fromNotification.putExtra("ID", 0);
		fromNotification.putExtra("global_ids", new int[]{77});
		Screens.Screen view = Screens.open(fromNotification);
		assertTrue(Screens.texts(view.activity).toString(), Screens.texts(view.activity).toString().contains("eggs, flour"));
		Screens.close(view);

		// Edited here and not yet sent, a newer version from the other phone is parked.
		ContentValues edit = new ContentValues();
		edit.put("TITLE", "Groceries");
		edit.put("MEMO", "eggs, flour, sugar");
		edit.put("CATEGORY", "");
		new Scribbles(app, db, "S").saveScribble(mine, edit, false, null);
		assertEquals("D", text("SELECT SENT FROM scribbles_shared WHERE GLOBAL_ID=77"));
		JSONObject second = new JSONObject(first.toString());
		second.put("memo", "eggs, flour, milk");
		second.put("data_version", 9);
		assertEquals(77, Scribble_ShareReceiver.validateAScribleAndSave(app, db, second));
		assertEquals("U", text("SELECT SENT FROM scribbles_shared WHERE GLOBAL_ID=77"));
		assertEquals("eggs, flour, sugar", text("SELECT MEMO FROM scribble WHERE ID=?", mine));

		// Opening the scribble asks the user; taking the new version replaces the local one.
		Intent open = new Intent(app, Activity_Scribble_View.class);
		open.putExtra("ID", mine);
		view = Screens.open(open);
		Intent syncIntent = shadowOf(view.activity).getNextStartedActivity();
		assertEquals(Scribble_Activity_ShareSync.class.getName(), syncIntent.getComponent().getClassName());
		Screens.Screen sync = Screens.open(syncIntent, view, -1);
		assertTrue(Screens.texts(sync.activity).contains("eggs, flour, sugar"));
		Screens.click(sync.activity.findViewById(R.id.btnUpdateLocal));
		Screens.answer(sync, DialogInterface.BUTTON_POSITIVE);
		assertEquals("eggs, flour, milk", text("SELECT MEMO FROM scribble WHERE ID=?", mine));
		assertEquals("R", text("SELECT SENT FROM scribbles_shared WHERE GLOBAL_ID=77"));
		assertEquals(9, count("SELECT DATA_VERSION FROM scribbles_shared WHERE GLOBAL_ID=77"));
		assertTrue(sync.activity.isFinishing());
	}

	@Test
	public void aSharedPrescriptionArrivesWholeWithItsDosesAndReminders() throws Exception {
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
		dose(mid, pattern.getFieldInt("id"), 1, "2024-05-01 08:00:00", false);
		dose(mid, pattern.getFieldInt("id"), 2, "2099-05-01 20:00:00", true);
		Table_SharedMedications sent = new Table_SharedMedications(app, db);
		sent.set(mid, 0, "+919876543210", "Anna", "2024-05-01 10:00:00", "+919876543210", "Anna", "2024-05-01 10:00:00", false, "P", 1);
		assertTrue(new Medication_Share(mid, sent.ID).generateJSONFor(app, db));

		assertEquals(91, Medication_ShareReceiver.validateAMedicationAndSave(app, db, passedOn(written("medi" + mid), 91, 1)));
		Table_SharedMedications received = new Table_SharedMedications(app, db);
		assertTrue(received.getByGID(91));
		int copy = received.MID;
		assertEquals("Grandpa", Table_MedicinePrescription.get(db, copy).getField("medicine_for"));
		assertEquals("Syrup", text("SELECT medicine_name FROM medicines_list WHERE pid=?", copy));
		assertEquals(2, count("SELECT COUNT(*) FROM medicines_schedules WHERE pid=?", copy));
		assertEquals("2099-05-01 20:00:00", text("SELECT r.REMIND_ON FROM reminders r JOIN medicines_schedules s ON s.id=r.PID AND r.TYPE='C'"
				+ " WHERE s.pid=? AND s.medicine_on='2099-05-01 20:00:00'", copy));
	}

	private void dose(int mid, int patternId, int no, String on, boolean remind) {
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
}
