package com.johnnysapp.modules2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.module_assets.Activity_AssetEntry;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** J7: an asset typed in the entry screen is stored with its service events and history and listed. */
@RunWith(RobolectricTestRunner.class)
public class AssetsModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Part2aScreens.reset();
	}

	private static void type(Part2aScreens.Screen screen, int id, String text) {
		((EditText) screen.activity.findViewById(id)).setText(text);
	}

	/** Types into the open input dialog (its title box too, when given) and presses OK. */
	private static void answerDialog(String title, String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (title != null) ((EditText) dialog.findViewById(R.id.inputTitle)).setText(title);
		((EditText) dialog.findViewById(R.id.input)).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Part2aScreens.settle();
	}

	private int asset(String name) {
		ContentValues row = new ContentValues();
		row.put("ASSET_NAME", name);
		row.put("ASSET_TYPE", "");
		row.put("ASSET_DESC", "kept in the hall");
		row.put("TIME", DateUtils.getDateTimeStr());
		return (int) db.insert("assets", null, row);
	}

	@Test
	public void anAssetTypedInTheEntryScreenIsSavedWithItsServicesAndListed() throws Exception {
		Part2aScreens.Screen assets = Part2aScreens.open(Part2aScreens.intent(Modules.getActivity(Modules.ASSETS)), null, -1);
		Part2aScreens.menu(assets, R.id.action_add);
		Part2aScreens.Screen entry = Part2aScreens.openNext(assets, Activity_AssetEntry.class);

		type(entry, R.id.edAssetName, "Washing machine");
		type(entry, R.id.edAssetDesc, "Front load");
		type(entry, R.id.edPrchValue, "30000");

		entry.activity.findViewById(R.id.btnAddEvent).performClick();
		answerDialog("Yearly service", "filter and drum");
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(2030, 0, 15);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Part2aScreens.settle();

		entry.activity.findViewById(R.id.btnAddLog).performClick();
		answerDialog(null, "Motor replaced");

		Part2aScreens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		Part2aScreens.close(entry);

		View page = ((Activity_Base) assets.activity).getSupportFragmentManager().findFragmentById(R.id.flContent).getView();
		String rows = Part2aScreens.rows((RecyclerView) page.findViewById(R.id.rvAssetList));
		assertTrue(rows, rows.contains("Washing machine") && rows.contains("Front load"));

		String id = Part2aScreens.text(db, "SELECT ID FROM assets WHERE ASSET_NAME='Washing machine' AND PRCH_VALUE=30000");
		assertEquals("2030-01-15", Part2aScreens.text(db, "SELECT DATE(TASK_TIME) FROM todo_list WHERE TASK_TYPE='ASST' AND ASSET_ID=? AND TASK_NAME='Yearly service' AND TASK_NOTE='filter and drum'", id));
		assertEquals("Motor replaced", Part2aScreens.text(db, "SELECT TRN_DESC FROM transactions WHERE PTYPE='ASST' AND PID=?", id));
	}

	@Test
	public void aStoredAssetOpensReadOnlyOnTheAskedTabAndEditsInPlace() throws Exception {
		int id = asset("Bicycle");
		android.content.Intent intent = Part2aScreens.intent(Activity_AssetEntry.class);
		intent.putExtra("ID", id);
		intent.putExtra("TAB", Activity_AssetEntry.TAB_LOGS);
		Part2aScreens.Screen entry = Part2aScreens.open(intent, null, -1);

		assertEquals(View.VISIBLE, entry.activity.findViewById(R.id.llLogs).getVisibility());
		assertEquals(View.GONE, entry.activity.findViewById(R.id.svDetails).getVisibility());
		assertEquals(View.GONE, entry.activity.findViewById(R.id.btnAddLog).getVisibility());
		assertFalse(entry.activity.findViewById(R.id.edAssetName).isFocusable());
		assertEquals("Bicycle", ((EditText) entry.activity.findViewById(R.id.edAssetName)).getText().toString());

		Part2aScreens.menu(entry, R.id.action_edit);
		assertTrue(entry.activity.findViewById(R.id.edAssetName).isFocusable());
		type(entry, R.id.edAssetName, "Racing bicycle");
		Part2aScreens.menu(entry, R.id.action_save);

		assertEquals("Racing bicycle", Part2aScreens.text(db, "SELECT ASSET_NAME FROM assets WHERE ID=?", String.valueOf(id)));
		assertTrue(Part2aScreens.text(db, "SELECT LAST_TIME FROM assets WHERE ID=?", String.valueOf(id)) != null);
	}

	@Test
	public void aBlankNameKeepsTheEntryOpenAndStoresNothing() throws Exception {
		Part2aScreens.Screen entry = Part2aScreens.open(Part2aScreens.intent(Activity_AssetEntry.class), null, -1);
		type(entry, R.id.edAssetDesc, "no name given");
		Part2aScreens.menu(entry, R.id.action_save);

		assertFalse(entry.activity.isFinishing());
		assertEquals(0, Part2aScreens.count(db, "SELECT COUNT(*) FROM assets"));
	}
}
