/*
 * Robolectric tests for the medication module. They cover the prescriptions screen's current and
 * history pages, the editor's save and add-medicine steps, and dose alerts sent to the number a
 * prescription is for. They also cover the medicine editor's repeat count and marking a medicine
 * completed from its dose history. Each test starts from Screens.freshApp, writes rows through the
 * table classes' setField and save, then opens screens through Screens and reads the results back.
 * The alert test registers an account over Http and asserts a success reply, so it depends on the
 * server answering; the other tests use only the local database.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.database.DBHandler;
import main.java.com.selvavia._new_ui.database.Table_MedicineList;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.module_medication.Activity_MedicationEntry;
import main.java.com.selvavia._new_ui.module_medication.Activity_MedicineEntry;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The prescriptions screen (current and history) and the prescription editor. */
@RunWith(RobolectricTestRunner.class)
public class MedicationModuleTest {

	/**
	 * Database from Screens.freshApp; the helpers and the table classes' save calls write into it.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	/**
	 * Saves a prescription with only the person, a symptom and the completed flag set. Completed
	 * is stored as "T" or "F"; the tests expect "F" rows on the current page and "T" rows on the
	 * history page.
	 */
	private void prescription(String medicineFor, String symptom, boolean completed) {
		Table_MedicinePrescription p = new Table_MedicinePrescription();
		p.setField(Table_MedicinePrescription.FIELD_MEDICINE_FOR, medicineFor);
		p.setField(Table_MedicinePrescription.FIELD_MEDICINE_SYMPTOM, symptom);
		p.setField(Table_MedicinePrescription.FIELD_MEDICATION_COMPLETED, completed ? "T" : "F");
		p.save(db);
	}

	/**
	 * Row text of the rvMedications list on the given pager page: page 0 is current, page 1 is
	 * history.
	 */
	private static String pageRows(Screens.Screen screen, int page) {
		return Screens.rows(Screens.page(screen, page).findViewById(R.id.rvMedications));
	}

	@Test
	public void moduleScreenListsCurrentAndCompletedPrescriptions() throws Exception {
		prescription("Grandpa", "cough", false);
		prescription("Anna", "sprained ankle", true);

		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.MEDICATION)));
		String current = pageRows(screen, 0);
		assertTrue(current, current.contains("Grandpa") && !current.contains("Anna"));

		((ViewPager) screen.activity.findViewById(R.id.vpPages)).setCurrentItem(1);
		// The history page is reached by moving the pager to item 1; settle lets it build before
		// its rows are read.
		Screens.settle();
		String history = pageRows(screen, 1);
		assertTrue(history, history.contains("Anna") && !history.contains("Grandpa"));
	}

	@Test
	public void aPrescriptionTypedInTheEditorIsSavedAndListed() throws Exception {
		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.MEDICATION)));
		// The add action opens the editor. Saving must end it with RES_REFRESH and the new
		// prescription's id under "ID", which is then read back from the table.
		Screens.menu(screen, R.id.action_add);
		Screens.Screen entry = Screens.openNext(screen, Activity_MedicationEntry.class);

		Screens.type(entry, R.id.edMedicineFor, "Mother");
		Screens.type(entry, R.id.edSymptom, "fever");
		Screens.type(entry, R.id.edDrName, "Dr. Rao");
		Screens.menu(entry, R.id.action_save);
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		int id = shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0);
		Table_MedicinePrescription saved = Table_MedicinePrescription.get(db, id);
		assertEquals("fever", saved.getField(Table_MedicinePrescription.FIELD_MEDICINE_SYMPTOM));
		assertEquals("Dr. Rao", saved.getField(Table_MedicinePrescription.FIELD_DR_NAME));

		// Once the editor is closed, the list screen's current page must show the new
		// prescription.
		Screens.close(entry);
		String rows = pageRows(screen, 0);
		assertTrue(rows, rows.contains("Mother") && rows.contains("fever"));
	}

	@Test
	public void aNewPrescriptionIsSavedBeforeItsFirstMedicineAndNeedsAName() throws Exception {
		Screens.Screen entry = Screens.open(Screens.intent(Activity_MedicationEntry.class));
		// Nothing typed: neither saved nor closed.
		Screens.menu(entry, R.id.action_save);
		// With nothing typed, save neither finishes the editor nor writes a row; getList then
		// returns null rather than an empty list.
		assertFalse(entry.activity.isFinishing());
		assertEquals(null, Table_MedicinePrescription.getList(db, ""));

		Screens.type(entry, R.id.edMedicineFor, "Father");
		// Adding a medicine to an unsaved prescription saves it first, once a name is typed, so
		// the medicine editor receives the new id as PID.
		Screens.click(entry, R.id.btnAddMedicine);
		ArrayList<Table_MedicinePrescription> all = Table_MedicinePrescription.getList(db, "");
		assertEquals(1, all.size());
		android.content.Intent medicine = shadowOf(entry.activity).getNextStartedActivity();
		assertEquals(Activity_MedicineEntry.class.getName(), medicine.getComponent().getClassName());
		assertEquals(all.get(0).getFieldInt("id"), medicine.getIntExtra("PID", 0));
	}

	@Test
	public void aDoseAlertGoesToTheNumberThePrescriptionIsForOnlyWhenThatNumberHasTheApp() throws Exception {
		// Grandpa's number has an account on the server (stubs/server); the uncle's has none.
		String reply = Http.fetchStr(Http.getParams().add("action", "register").add("name", "Grandpa").add("phone", "+919876530002")
				.add("email", "grandpa.alert@example.com").add("password", "secret12").toString());
		assertTrue(reply, reply.contains("\"success\""));
		// The sender's phone and full name are set as settings before the screen opens.
		new Settings(Screens.app(), db).setSetting("P_PHONE", "+919876530001");
		new Settings(Screens.app(), db).setSetting("P_FULLNAME", "Anna");
		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.MEDICATION)));
		// Each string is who the prescription is for: a name followed by a number. The registered
		// number must get "Sent...", and the unregistered one the not-using-the-app message.
		assertTrue(alerted(screen, "Grandpa 98765 30002", "Sent..."));
		assertTrue(alerted(screen, "Uncle 98765 30009", "The given number is not using JohnnysApp/Motherapp. You may either call or send a message..."));
	}

	@Test
	public void clearingTheRepeatCountPlansOneDayOfDosesOnce() throws Exception {
		Screens.Screen entry = Screens.open(Screens.intent(Activity_MedicineEntry.class));
		android.widget.LinearLayout doses = entry.activity.findViewById(R.id.llMedicineSchedules);
		android.widget.TextView stock = entry.activity.findViewById(R.id.edRequiredStock);
		// One repeat gives one day of doses; the number of dose rows and the required-stock text
		// for that day are kept for comparison.
		Screens.type(entry, R.id.edScheduleTimes, "1");
		int oneDay = doses.getChildCount();
		String oneDayStock = stock.getText().toString();
		assertTrue(oneDay > 0);

		// An empty count is taken as 1: the same doses, not twice as many.
		Screens.type(entry, R.id.edScheduleTimes, "");
		// After the count is cleared, both the dose rows and the stock text must equal the one-day
		// values.
		assertEquals(oneDay, doses.getChildCount());
		assertEquals(oneDayStock, stock.getText().toString());
	}

	/** Sends the alert of a dose of a prescription for that person; whether the message then shown is this one. */
	private boolean alerted(Screens.Screen screen, String medicineFor, String message) {
		// Each call saves a fresh prescription for medicineFor. It then saves one dose linked by
		// the largest prescription id, which is the row just saved as long as ids only grow.
		prescription(medicineFor, "cough", false);
		Table_MedicineSchedules dose = new Table_MedicineSchedules();
		dose.setFieldInt("pid", Screens.count(db, "SELECT MAX(id) FROM medicines_prescription"));
		dose.setFieldInt("medicine_no", 1);
		dose.setField("medicine_on", "2024-05-01 08:00:00");
		dose.save(db);
		// sendAlert works from the dose's id. Its reply shows in a dialog, possibly later, so
		// waitFor polls until a shown dialog contains the expected text.
		Table_MedicinePrescription.sendAlert(screen.activity, dose.getFieldInt("id"));
		boolean shown = Screens.waitFor(() -> Screens.shownDialog(screen.activity) != null && Screens.texts(Screens.shownDialog(screen.activity)).contains(message));
		// Dismissed so the next call's check finds only its own dialog.
		Screens.shownDialog(screen.activity).dismiss();
		return shown;
	}

	@Test
	public void aMedicineIsCompletedOnceEveryDoseOfItsPatternIsTaken() {
		// Another prescription's pattern still has a dose to come.
		dose(2);
		// Two doses share one time but lie on patterns 2 and 1. Only the pattern 1 dose gets a
		// history row, so completion must be judged within the medicine's pattern, not across all
		// schedules.
		int taken = dose(1);
		Table_MedicineList medicine = new Table_MedicineList();
		medicine.setFieldInt(Table_MedicineList.FIELD_PATTERN_ID, 1);
		medicine.setField(Table_MedicineList.FIELD_MEDICINE_NAME, "Cough syrup");
		medicine.save(db);
		// The medicine's id is read after save, which assigns it.
		int id = medicine.getFieldInt(Table_MedicineList.FIELD_ID);
		ContentValues history = new ContentValues();
		history.put("pattern_id", 1);
		history.put("medicine_id", id);
		history.put("schedule_id", taken);
		// History row for the one pattern 1 dose, with medicine_status 3 as this test records it.
		history.put("medicine_status", 3);
		db.insert("medicines_history", "id", history);

		// Runs on the app's DBHandler.DBInstance rather than db. With the only pattern 1 dose in
		// history, the completed flag must become "T".
		Table_MedicineList.updateCompletedIf(DBHandler.DBInstance, id);
		assertEquals("T", Table_MedicineList.get(db, id).getField(Table_MedicineList.FIELD_MEDICATION_COMPLETED));
	}

	/**
	 * Saves one dose at a fixed time on the given pattern and returns the id that save assigned.
	 */
	private int dose(int patternId) {
		Table_MedicineSchedules dose = new Table_MedicineSchedules();
		dose.setFieldInt("pattern_id", patternId);
		dose.setFieldInt("medicine_no", 1);
		dose.setField("medicine_on", "2024-05-01 08:00:00");
		dose.save(db);
		return dose.getFieldInt("id");
	}
}
