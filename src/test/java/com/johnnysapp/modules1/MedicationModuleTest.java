package com.johnnysapp.modules1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.module_medication.Activity_MedicationEntry;
import main.java.com.selvavia._new_ui.module_medication.Activity_MedicineEntry;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** J14: the prescriptions screen (current and history) and the prescription editor. */
@RunWith(RobolectricTestRunner.class)
public class MedicationModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = ModuleScreens.reset();
	}

	private void prescription(String medicineFor, String symptom, boolean completed) {
		Table_MedicinePrescription p = new Table_MedicinePrescription();
		p.setField(Table_MedicinePrescription.FIELD_MEDICINE_FOR, medicineFor);
		p.setField(Table_MedicinePrescription.FIELD_MEDICINE_SYMPTOM, symptom);
		p.setField(Table_MedicinePrescription.FIELD_MEDICATION_COMPLETED, completed ? "T" : "F");
		p.save(db);
	}

	private static String pageRows(ModuleScreens.Screen screen, int page) {
		View view = ((Activity_Base) screen.activity).mSectionsPagerAdapter.getLocalItem(page).getView();
		return ModuleScreens.rows((RecyclerView) view.findViewById(R.id.rvMedications));
	}

	@Test
	public void moduleScreenListsCurrentAndCompletedPrescriptions() throws Exception {
		prescription("Grandpa", "cough", false);
		prescription("Anna", "sprained ankle", true);

		ModuleScreens.Screen screen = ModuleScreens.open(ModuleScreens.intent(Modules.getActivity(Modules.MEDICATION)), null, -1);
		String current = pageRows(screen, 0);
		assertTrue(current, current.contains("Grandpa") && !current.contains("Anna"));

		((ViewPager) screen.activity.findViewById(R.id.vpPages)).setCurrentItem(1);
		ModuleScreens.settle();
		String history = pageRows(screen, 1);
		assertTrue(history, history.contains("Anna") && !history.contains("Grandpa"));
	}

	@Test
	public void aPrescriptionTypedInTheEditorIsSavedAndListed() throws Exception {
		ModuleScreens.Screen screen = ModuleScreens.open(ModuleScreens.intent(Modules.getActivity(Modules.MEDICATION)), null, -1);
		ModuleScreens.menu(screen, R.id.action_add);
		ModuleScreens.Screen entry = ModuleScreens.openNext(screen, Activity_MedicationEntry.class);

		((EditText) entry.activity.findViewById(R.id.edMedicineFor)).setText("Mother");
		((EditText) entry.activity.findViewById(R.id.edSymptom)).setText("fever");
		((EditText) entry.activity.findViewById(R.id.edDrName)).setText("Dr. Rao");
		ModuleScreens.menu(entry, R.id.action_save);
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		int id = shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0);
		Table_MedicinePrescription saved = Table_MedicinePrescription.get(db, id);
		assertEquals("fever", saved.getField(Table_MedicinePrescription.FIELD_MEDICINE_SYMPTOM));
		assertEquals("Dr. Rao", saved.getField(Table_MedicinePrescription.FIELD_DR_NAME));

		ModuleScreens.close(entry);
		String rows = pageRows(screen, 0);
		assertTrue(rows, rows.contains("Mother") && rows.contains("fever"));
	}

	@Test
	public void aNewPrescriptionIsSavedBeforeItsFirstMedicineAndNeedsAName() throws Exception {
		ModuleScreens.Screen entry = ModuleScreens.open(ModuleScreens.intent(Activity_MedicationEntry.class), null, -1);
		// Nothing typed: neither saved nor closed.
		ModuleScreens.menu(entry, R.id.action_save);
		assertFalse(entry.activity.isFinishing());
		assertEquals(null, Table_MedicinePrescription.getList(db, ""));

		((EditText) entry.activity.findViewById(R.id.edMedicineFor)).setText("Father");
		entry.activity.findViewById(R.id.btnAddMedicine).performClick();
		ModuleScreens.settle();
		ArrayList<Table_MedicinePrescription> all = Table_MedicinePrescription.getList(db, "");
		assertEquals(1, all.size());
		android.content.Intent medicine = shadowOf(entry.activity).getNextStartedActivity();
		assertEquals(Activity_MedicineEntry.class.getName(), medicine.getComponent().getClassName());
		assertEquals(all.get(0).getFieldInt("id"), medicine.getIntExtra("PID", 0));
	}
}
