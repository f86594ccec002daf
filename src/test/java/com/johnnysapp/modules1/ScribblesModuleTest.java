package com.johnnysapp.modules1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import com.johnnysapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Selection;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.module_scribbles.grid.NaturalOrderComparator;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** J4: the scribbles list, viewer and editor. */
@RunWith(RobolectricTestRunner.class)
public class ScribblesModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = ModuleScreens.reset();
	}

	private int scribble(String title, String memo) {
		ContentValues row = new ContentValues();
		row.put("TITLE", title);
		row.put("MEMO", memo);
		row.put("CATEGORY", "");
		return new Scribbles(RuntimeEnvironment.getApplication(), db, "S").saveOrUpdateScribble(0, row);
	}

	private static String memoOf(SQLiteDatabase db, int id, String column) {
		try (android.database.Cursor c = db.rawQuery("SELECT " + column + " FROM scribble WHERE ID=?", new String[]{String.valueOf(id)})) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	@Test
	public void moduleScreenListsTheStoredScribbles() throws Exception {
		scribble("Shopping", "milk and bread");
		ModuleScreens.Screen list = ModuleScreens.open(ModuleScreens.intent(Modules.getActivity(Modules.SCRIBBLE)), null, -1);
		String rows = ModuleScreens.rows((RecyclerView) list.activity.findViewById(R.id.rvScribble));
		assertTrue(rows, rows.contains("milk and bread"));
	}

	@Test
	public void aNewScribbleTypedInTheEditorIsSavedAndListed() throws Exception {
		ModuleScreens.Screen list = ModuleScreens.open(ModuleScreens.intent(Modules.getActivity(Modules.SCRIBBLE)), null, -1);
		ModuleScreens.menu(list, R.id.action_add);
		ModuleScreens.Screen view = ModuleScreens.openNext(list, Activity_Scribble_View.class);
		ModuleScreens.Screen entry = ModuleScreens.openNext(view, Activity_Scribble_Entry.class);

		((EditText) entry.activity.findViewById(R.id.edTitle)).setText("Trip");
		((EditText) entry.activity.findViewById(R.id.edContent)).setText("passport, tickets");
		ModuleScreens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		int id = shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0);
		assertEquals("passport, tickets", memoOf(db, id, "MEMO"));
		assertEquals("Trip", memoOf(db, id, "TITLE"));

		ModuleScreens.close(entry);
		assertTrue(((EditText) view.activity.findViewById(R.id.edContent)).getText().toString().contains("passport, tickets"));
		ModuleScreens.close(view);
		String rows = ModuleScreens.rows((RecyclerView) list.activity.findViewById(R.id.rvScribble));
		assertTrue(rows, rows.contains("passport, tickets"));
	}

	@Test
	public void editorNamesAnUntitledScribbleByItsFirstLineAndKeepsNothingEmpty() throws Exception {
		int id = scribble("Notes", "first");
		Intent intent = ModuleScreens.intent(Activity_Scribble_Entry.class);
		intent.putExtra("ID", id);
		intent.putExtra("startPos", -1);
		intent.putExtra(Intent.EXTRA_TEXT, "shared text");
		ModuleScreens.Screen entry = ModuleScreens.open(intent, null, -1);
		// Shared text goes on its own line after the existing text.
		assertEquals("first\nshared text", ((EditText) entry.activity.findViewById(R.id.edContent)).getText().toString());

		((EditText) entry.activity.findViewById(R.id.edTitle)).setText("");
		ModuleScreens.menu(entry, R.id.action_save);
		assertEquals("first\nshared text", memoOf(db, id, "MEMO"));
		assertEquals("first", memoOf(db, id, "TITLE"));

		ModuleScreens.Screen empty = ModuleScreens.open(ModuleScreens.intent(Activity_Scribble_Entry.class), null, -1);
		ModuleScreens.menu(empty, R.id.action_save);
		assertFalse(empty.activity.isFinishing());
		try (android.database.Cursor c = db.rawQuery("SELECT COUNT(*) FROM scribble", null)) {
			c.moveToFirst();
			assertEquals(1, c.getInt(0));
		}
	}

	@Test
	public void selectionReturnsThePickedScribbleOrNewForImportedText() throws Exception {
		int id = scribble("Target", "into this one");
		ModuleScreens.Screen pick = ModuleScreens.open(ModuleScreens.intent(Activity_Scribble_Selection.class), null, -1);
		RecyclerView list = pick.activity.findViewById(R.id.rvScribble);
		ModuleScreens.rows(list);
		list.getChildAt(0).performClick();
		ModuleScreens.settle();
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(pick.activity).getResultCode());
		assertEquals(id, shadowOf(pick.activity).getResultIntent().getIntExtra("ID", -1));

		ModuleScreens.Screen pickNew = ModuleScreens.open(ModuleScreens.intent(Activity_Scribble_Selection.class), null, -1);
		ModuleScreens.menu(pickNew, R.id.action_add);
		assertEquals(0, shadowOf(pickNew.activity).getResultIntent().getIntExtra("ID", -1));
	}

	@Test
	public void sheetColumnsSortEmbeddedNumbersByValue() {
		List<String> cells = new ArrayList<>(Arrays.asList("item 10", "Item 9", "2", "10", "", "1.5", "item 09x"));
		Collections.sort(cells, new NaturalOrderComparator());
		assertEquals(Arrays.asList("", "1.5", "2", "10", "Item 9", "item 09x", "item 10"), cells);
	}
}
