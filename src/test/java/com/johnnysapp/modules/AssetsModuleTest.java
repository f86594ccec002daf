package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_assets.Activity_AssetEntry;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** An asset typed in the entry screen is stored with its service events and history and listed. */
@RunWith(RobolectricTestRunner.class)
public class AssetsModuleTest {

	/**
	 * The database every test writes to and reads from.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	/** Types into the open input dialog (its title box too, when given) and presses OK. */
	private static void answerDialog(String title, String text) {
		// Works on the latest alert dialog, so it must be called right after the button that opens
		// it.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (title != null) ((EditText) dialog.findViewById(R.id.inputTitle)).setText(title);
		((EditText) dialog.findViewById(R.id.input)).setText(text);
		// Pressing OK is what stores the typed text.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();
	}

	/**
	 * Inserts an asset straight into the table, so the entry screen's read path can be tested
	 * apart from its save.
	 */
	private int asset(String name) {
		ContentValues row = new ContentValues();
		row.put("ASSET_NAME", name);
		row.put("ASSET_TYPE", "");
		row.put("ASSET_DESC", "kept in the hall");
		row.put("TIME", DateUtils.getDateTimeStr());
		// insert returns the new row id, or -1 if the insert failed.
		return (int) db.insert("assets", null, row);
	}

	/**
	 * Adds an asset with one service event and one log note, then checks each table and the list.
	 */
	@Test
	public void anAssetTypedInTheEntryScreenIsSavedWithItsServicesAndListed() throws Exception {
		Screens.Screen assets = Screens.open(Screens.intent(Modules.getActivity(Modules.ASSETS)));
		Screens.menu(assets, R.id.action_add);
		Screens.Screen entry = Screens.openNext(assets, Activity_AssetEntry.class);

		Screens.type(entry, R.id.edAssetName, "Washing machine");
		Screens.type(entry, R.id.edAssetDesc, "Front load");
		// The purchase value is typed as text; the query below finds it stored as the number
		// 30000.
		Screens.type(entry, R.id.edPrchValue, "30000");

		entry.activity.findViewById(R.id.btnAddEvent).performClick();
		// OK on the event dialog opens a date picker, handled next.
		answerDialog("Yearly service", "filter and drum");
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at zero, so (2030, 0, 15) is 2030-01-15, the date checked below.
		picker.updateDate(2030, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Screens.settle();

		entry.activity.findViewById(R.id.btnAddLog).performClick();
		answerDialog(null, "Motor replaced");

		Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		// RES_REFRESH tells the list screen to reload, so the new asset is shown.
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		Screens.close(entry);

		String rows = Screens.rows(Screens.content(assets).findViewById(R.id.rvAssetList));
		assertTrue(rows, rows.contains("Washing machine") && rows.contains("Front load"));

		String id = Screens.text(db, "SELECT ID FROM assets WHERE ASSET_NAME='Washing machine' AND PRCH_VALUE=30000");
		// The service event is stored as a to-do of type ASST, linked to the asset by ASSET_ID.
		assertEquals("2030-01-15", Screens.text(db, "SELECT DATE(TASK_TIME) FROM todo_list WHERE TASK_TYPE='ASST' AND ASSET_ID=? AND TASK_NAME='Yearly service' AND TASK_NOTE='filter and drum'", id));
		// The log note goes into transactions under PTYPE ASST.
		assertEquals("Motor replaced", Screens.text(db, "SELECT TRN_DESC FROM transactions WHERE PTYPE='ASST' AND PID=?", id));
	}

	@Test
	public void aStoredAssetOpensReadOnlyOnTheAskedTabAndEditsInPlace() throws Exception {
		int id = asset("Bicycle");
		android.content.Intent intent = Screens.intent(Activity_AssetEntry.class);
		intent.putExtra("ID", id);
		// TAB_LOGS opens the screen on its logs pane instead of the details.
		intent.putExtra("TAB", Activity_AssetEntry.TAB_LOGS);
		Screens.Screen entry = Screens.open(intent);

		assertEquals(View.VISIBLE, entry.activity.findViewById(R.id.llLogs).getVisibility());
		assertEquals(View.GONE, entry.activity.findViewById(R.id.svDetails).getVisibility());
		// In read-only mode the add-log button stays hidden until editing starts.
		assertEquals(View.GONE, entry.activity.findViewById(R.id.btnAddLog).getVisibility());
		assertFalse(entry.activity.findViewById(R.id.edAssetName).isFocusable());
		assertEquals("Bicycle", ((EditText) entry.activity.findViewById(R.id.edAssetName)).getText().toString());

		Screens.menu(entry, R.id.action_edit);
		// Edit makes the fields focusable, and so editable.
		assertTrue(entry.activity.findViewById(R.id.edAssetName).isFocusable());
		Screens.type(entry, R.id.edAssetName, "Racing bicycle");
		Screens.menu(entry, R.id.action_save);

		assertEquals("Racing bicycle", Screens.text(db, "SELECT ASSET_NAME FROM assets WHERE ID=?", String.valueOf(id)));
		// A save is expected to set LAST_TIME on the row.
		assertTrue(Screens.text(db, "SELECT LAST_TIME FROM assets WHERE ID=?", String.valueOf(id)) != null);
	}

	/**
	 * With no name, the screen stays open and the assets table stays empty.
	 */
	@Test
	public void aBlankNameKeepsTheEntryOpenAndStoresNothing() throws Exception {
		Screens.Screen entry = Screens.open(Screens.intent(Activity_AssetEntry.class));
		Screens.type(entry, R.id.edAssetDesc, "no name given");
		Screens.menu(entry, R.id.action_save);

		assertFalse(entry.activity.isFinishing());
		assertEquals(0, Screens.count(db, "SELECT COUNT(*) FROM assets"));
	}
}
