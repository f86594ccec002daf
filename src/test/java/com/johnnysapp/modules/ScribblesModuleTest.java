/*
 * Robolectric tests of the scribbles module, each on a fresh app database: the viewer's find bar,
 * the editor's saving and naming rules, the sheet editor's blank rows, sorting and row moves,
 * dictation, the selection screen's result, and the natural-order comparator used for sheet
 * columns. Screens drives the activities and follows the ones each screen starts through openNext.
 * Results are read back from the database with SQL and from the result codes and intents of
 * finishing activities. The tests share no state except the database, which setUp replaces.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.base.base.Activity_Base_PlusView;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Selection;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Sheet;
import main.java.com.selvavia._new_ui.module_scribbles.grid.NaturalOrderComparator;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The scribbles list, viewer and editor. */
@RunWith(RobolectricTestRunner.class)
public class ScribblesModuleTest {

	/**
	 * Replaced in setUp before every test, so rows counted in one test never come from another.
	 */
	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	@Test
	public void textPastedIntoAScribbleOnViewIsKeptWhenItsFindBarSearches() throws Exception {
		// Screens.scribble with an empty title and the memo "rain" returns the id the viewer
		// opens.
		Screens.Screen view = Screens.open(Screens.intent(Activity_Scribble_View.class).putExtra("ID", Screens.scribble("", "rain")));
		Screens.menu(view, R.id.action_find_text);
		EditText content = view.activity.findViewById(R.id.edContent);
		((ClipboardManager) Screens.app().getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("", "snow "));
		// With the cursor at 0 the paste lands before the existing text, giving "snow rain".
		content.setSelection(0);
		content.onTextContextMenuItem(android.R.id.paste);
		Screens.type(view, R.id.edSearchBar, "snow");
		Screens.click(view, R.id.btnSearchBarSearch);
		assertTrue(content.getText().toString(), content.getText().toString().startsWith("snow rain"));
		// The info label reads 1/1 for the single occurrence of "snow" in the text.
		assertEquals("1/1", ((TextView) view.activity.findViewById(R.id.tvSearchBarInfo)).getText().toString());
	}

	@Test
	public void aNewScribbleTypedInTheEditorIsSavedAndListed() throws Exception {
		Screens.Screen list = Screens.open(Screens.intent(Modules.getActivity(Modules.SCRIBBLE)));
		Screens.menu(list, R.id.action_add);
		// Each openNext follows the activity the previous screen started: the add action opens the
		// viewer, which in turn starts the editor.
		Screens.Screen view = Screens.openNext(list, Activity_Scribble_View.class);
		Screens.Screen entry = Screens.openNext(view, Activity_Scribble_Entry.class);

		Screens.type(entry, R.id.edTitle, "Trip");
		Screens.type(entry, R.id.edContent, "passport, tickets");
		Screens.menu(entry, R.id.action_save);
		assertTrue(entry.activity.isFinishing());
		// A save finishes the editor with RES_REFRESH and the new scribble's ID in the result
		// intent, which is read next to query both columns.
		assertEquals(ActivityEx.RES_REFRESH, shadowOf(entry.activity).getResultCode());
		int id = shadowOf(entry.activity).getResultIntent().getIntExtra("ID", 0);
		assertEquals("passport, tickets", Screens.text(db, "SELECT MEMO FROM scribble WHERE ID=?", String.valueOf(id)));
		assertEquals("Trip", Screens.text(db, "SELECT TITLE FROM scribble WHERE ID=?", String.valueOf(id)));

		Screens.close(entry);
		// After the editor closes, the viewer shows the saved text, and after the viewer closes,
		// the list does too.
		assertTrue(((EditText) view.activity.findViewById(R.id.edContent)).getText().toString().contains("passport, tickets"));
		Screens.close(view);
		String rows = Screens.rows(list.activity.findViewById(R.id.rvScribble));
		assertTrue(rows, rows.contains("passport, tickets"));
	}

	@Test
	public void aNewSheetFromThePlusButtonOpensOnAPhoneWithItsFirstCellReadyAndIsSaved() throws Exception {
		Screens.Screen list = Screens.open(Screens.intent(Modules.getActivity(Modules.SCRIBBLE)));
		Screens.click(list.activity.findViewById(R.id.fabActions));
		Screens.Screen plus = Screens.openNext(list, Activity_Base_PlusView.class);
		// The plus screen's list-scribble button is the path that opens a sheet.
		Screens.click(plus.activity.findViewById(R.id.btnListScribble));
		// The sheet adds five blank rows and focuses the first one's first cell once they are laid out.
		Screens.Screen sheet = Screens.openNext(plus, Activity_Sheet.class);
		RecyclerView rows = sheet.activity.findViewById(R.id.rvSheetData);
		assertEquals(5, rows.getAdapter().getItemCount());
		// findViewHolderForAdapterPosition returns a holder only for a row the RecyclerView has
		// laid out.
		View first = rows.findViewHolderForAdapterPosition(0).itemView;
		assertTrue(first.findViewById(R.id.edCOL1).isFocused());

		Screens.type(sheet, R.id.edTitle, "Groceries");
		((EditText) first.findViewById(R.id.edCOL1)).setText("Milk");
		Screens.menu(sheet, R.id.action_save);
		// The cell text is found through the sheet's SCRIBBLE_ID joined to the scribble titled
		// Groceries, so it checks that both tables were written.
		assertEquals("Milk", Screens.text(db, "SELECT S.COL1 FROM scribble_sheet S JOIN scribble C ON C.ID=S.SCRIBBLE_ID WHERE C.TITLE='Groceries'"));
	}

	@Test
	public void editorNamesAnUntitledScribbleByItsFirstLineAndKeepsNothingEmpty() throws Exception {
		// An existing scribble titled Notes with memo "first", opened in the editor together with
		// shared text.
		int id = Screens.scribble("Notes", "first");
		Intent intent = Screens.intent(Activity_Scribble_Entry.class);
		intent.putExtra("ID", id);
		intent.putExtra("startPos", -1);
		intent.putExtra(Intent.EXTRA_TEXT, "shared text");
		Screens.Screen entry = Screens.open(intent);
		// Shared text goes on its own line after the existing text.
		assertEquals("first\nshared text", ((EditText) entry.activity.findViewById(R.id.edContent)).getText().toString());

		// Clearing the title makes the save take the memo's first line, "first", as the title.
		Screens.type(entry, R.id.edTitle, "");
		Screens.menu(entry, R.id.action_save);
		assertEquals("first\nshared text", Screens.text(db, "SELECT MEMO FROM scribble WHERE ID=?", String.valueOf(id)));
		assertEquals("first", Screens.text(db, "SELECT TITLE FROM scribble WHERE ID=?", String.valueOf(id)));

		// An editor opened with no id and with nothing typed refuses to save: it stays open, and
		// the table still holds only the one scribble from above.
		Screens.Screen empty = Screens.open(Screens.intent(Activity_Scribble_Entry.class));
		Screens.menu(empty, R.id.action_save);
		assertFalse(empty.activity.isFinishing());
		assertEquals(1, Screens.count(db, "SELECT COUNT(*) FROM scribble"));
	}

	@Test
	public void selectionReturnsThePickedScribbleOrNewForImportedText() throws Exception {
		int id = Screens.scribble("Target", "into this one");
		Screens.Screen pick = Screens.open(Screens.intent(Activity_Scribble_Selection.class));
		// The row is found by its memo text; the picked scribble's id comes back with RESULT_OK.
		Screens.tapRow(pick.activity.findViewById(R.id.rvScribble), "into this one");
		assertEquals(android.app.Activity.RESULT_OK, shadowOf(pick.activity).getResultCode());
		assertEquals(id, shadowOf(pick.activity).getResultIntent().getIntExtra("ID", -1));

		Screens.Screen pickNew = Screens.open(Screens.intent(Activity_Scribble_Selection.class));
		Screens.menu(pickNew, R.id.action_add);
		// The add action returns ID 0 instead of a picked id.
		assertEquals(0, shadowOf(pickNew.activity).getResultIntent().getIntExtra("ID", -1));
	}

	@Test
	public void sortingASheetKeepsItsFilledRowsAboveTheBlankOnes() throws Exception {
		Screens.Screen sheet = Screens.open(Screens.intent(Activity_Sheet.class));
		RecyclerView rows = sheet.activity.findViewById(R.id.rvSheetData);
		((EditText) rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.edCOL1)).setText("Milk");
		((EditText) rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.edCOL1)).setText("Bread");
		// Tapping the first column's header sorts by it, A to Z; the five blank rows stay below.
		Screens.click(sheet, R.id.tvCOL1);
		// The sheet's data list is checked rather than its views: Bread (B) precedes Milk (M) from
		// A to Z.
		Activity_Sheet activity = (Activity_Sheet) sheet.activity;
		assertEquals("Bread", activity.alSheetData.get(0).COL1);
		assertEquals("Milk", activity.alSheetData.get(1).COL1);
	}

	@Test
	public void aSheetsOnlyFilledRowMovedToTheLastIsKept() throws Exception {
		Screens.Screen sheet = Screens.open(Screens.intent(Activity_Sheet.class));
		RecyclerView rows = sheet.activity.findViewById(R.id.rvSheetData);
		View first = rows.findViewHolderForAdapterPosition(0).itemView;
		((EditText) first.findViewById(R.id.edCOL1)).setText("Milk");
		Screens.click(first.findViewById(R.id.btnGear));
		// Every other row is blank, so the row stays where it is, at the top.
		Screens.tapPopupItem("Move to the last");
		Activity_Sheet activity = (Activity_Sheet) sheet.activity;
		// Still five rows after the move, with Milk left at index 0.
		assertEquals(5, activity.alSheetData.size());
		assertEquals("Milk", activity.alSheetData.get(0).COL1);
	}

	@Test
	public void dictationStartedWithTheCursorBeforeTheTextKeepsTheCursorThere() throws Exception {
		Screens.Screen entry = Screens.open(Screens.intent(Activity_Scribble_Entry.class));
		EditText content = entry.activity.findViewById(R.id.edContent);
		content.setText("passport");
		content.setSelection(0);
		// The helper starts listening after a one-second wait, which the tap's settling runs.
		Screens.click(entry, R.id.btnSpeakStart);
		// The speech container is shown once listening starts, and the cursor stays at 0 rather
		// than moving to the end of "passport".
		assertEquals(View.VISIBLE, entry.activity.findViewById(R.id.llSpeechContainer).getVisibility());
		assertEquals(0, content.getSelectionStart());
	}

	@Test
	public void sheetColumnsSortEmbeddedNumbersByValue() {
		List<String> cells = new ArrayList<>(Arrays.asList("item 10", "Item 9", "2", "10", "", "1.5", "item 09x"));
		Collections.sort(cells, new NaturalOrderComparator());
		// The empty cell comes first, and "2" ahead of "10" shows that digit runs are compared by
		// value, since by characters "1" would sort before "2".
		assertEquals(Arrays.asList("", "1.5", "2", "10", "Item 9", "item 09x", "item 10"), cells);
	}
}
