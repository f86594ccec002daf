/*
 * Checks the search from Home and from the quick-search window: a word typed and sent with the
 * search action opens Activity_Search with it as searchString, and each module's tile there shows
 * hits over total items. Data is made first with Screens.scribble and shoppingList, the tiles are
 * found by label, and their counts are read as text. Clicking a tile starts the module on the word
 * for several hits, the item itself for one, and nothing for none, while the search screen's own
 * box searches again in place.
 */
package com.johnnysapp.jobs.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.module_home.Activity_Home;
import main.java.com.selvavia._new_ui.module_search.Activity_Search;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingView;
import main.java.com.selvavia._new_ui.static_fx.Modules;
import main.java.com.selvavia._new_ui.widget.Activity_QuickSearch;

/** One word searched from Home gives hit counts per module, and a tile opens its hits. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobTest {

	/**
	 * The application from Screens.app(), taken after reset in setUp.
	 */
	private Context app;

	@Before
	public void setUp() {
		Screens.reset();
		app = Screens.app();
	}

	/**
	 * Fills every field of a pending shopping list, saves it through a database from
	 * ActivityEx.createDb and returns the new row's ID, which the one-hit tile is expected to
	 * open.
	 */
	private int shoppingList(String name) {
		Table_ShoppingList list = new Table_ShoppingList();
		list.setFieldListName(name);
		list.setFieldListDate("2024-05-01 10:00:00");
		list.setFieldListNotes("");
		list.setFieldShoppingStatus(Table_ShoppingList.SHOPPING_STATUS_PENDING);
		list.setFieldShoppingDate("2024-05-02 10:00:00");
		list.setFieldShoppingOrder(1);
		list.save(app, ActivityEx.createDb(app), false);
		return list.getID();
	}

	/** The tile of that label in the result grid, bound on screen. */
	private static View tile(RecyclerView grid, String label) {
		// Finds the bound item whose btnAction carries the label, so the tile must be on screen.
		return Screens.item(grid, R.id.btnAction, label);
	}

	/**
	 * Reads the tile's count text, shaped as hits / total.
	 */
	private static String count(View tile) {
		return ((TextView) tile.findViewById(R.id.tvItemCount)).getText().toString();
	}

	/**
	 * Three scribbles and two lists are made; milk hits two scribbles and one list, so the counts
	 * are 2 / 3 and 1 / 2.
	 */
	@Test
	public void aWordSearchedFromHomeCountsHitsPerModuleAndATileOpensThem() throws Exception {
		Screens.scribble("", "buy milk");
		Screens.scribble("", "milk the cow");
		Screens.scribble("", "call the plumber");
		int list = shoppingList("Milk run");
		shoppingList("Hardware");

		Screens.Screen home = Screens.open(Screens.intent(Activity_Home.class));
		EditText box = home.activity.findViewById(R.id.edSearchFor);
		box.setText("milk");
		// The search action from the keyboard is enough to start Activity_Search; no button is
		// clicked.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.Screen search = Screens.openNext(home, Activity_Search.class);
		assertEquals("milk", search.intent.getStringExtra("searchString"));
		Screens.settle();
		RecyclerView grid = search.activity.findViewById(R.id.rvSearchResult);
		String scribbles = Lang.getString(app, R.string.label_module_scribbles);
		String shopping = Lang.getString(app, R.string.label_module_shopping_list);
		assertEquals("2 / 3", count(tile(grid, scribbles)));
		assertEquals("1 / 2", count(tile(grid, shopping)));

		// Several hits open the module on the word; one hit opens the item itself.
		Screens.click(tile(grid, scribbles).findViewById(R.id.btnAction));
		// With two scribble hits the scribble module opens on the word, with searchResult set.
		Intent module = Screens.nextStarted(search.activity).intent;
		assertEquals(Modules.getActivity(Modules.SCRIBBLE).getName(), module.getComponent().getClassName());
		assertEquals("milk", module.getStringExtra("searchString"));
		assertTrue(module.getBooleanExtra("searchResult", false));
		Screens.click(tile(grid, shopping).findViewById(R.id.btnAction));
		Intent item = Screens.nextStarted(search.activity).intent;
		assertEquals(Activity_ShoppingView.class.getName(), item.getComponent().getClassName());
		// With one list hit the list itself opens, by the ID that shoppingList returned.
		assertEquals(list, item.getIntExtra("ID", 0));
		// A tile without hits opens nothing.
		Screens.click(tile(grid, Lang.getString(app, R.string.label_module_diary)).findViewById(R.id.btnAction));
		// The diary has no items here, so its tile starts nothing.
		assertNull(Screens.nextStarted(search.activity));

		// The search screen's own box searches again in place.
		EditText again = search.activity.findViewById(R.id.edSearchFor);
		again.setText("plumber");
		again.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Screens.settle();
		// The second search starts no new activity and updates the same grid: plumber gives 1 / 3
		// scribbles and 0 / 2 lists.
		assertNull(Screens.nextStarted(search.activity));
		assertEquals("1 / 3", count(tile(grid, scribbles)));
		assertEquals("0 / 2", count(tile(grid, shopping)));
	}

	@Test
	public void theQuickSearchWindowOpensTheSearchForAWordButNotForBlanks() throws Exception {
		Screens.Screen quick = Screens.open(Screens.intent(Activity_QuickSearch.class));
		EditText box = quick.activity.findViewById(R.id.edSearchFor);
		box.setText("   ");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(Lang.getString(app, R.string.msg_empty_search), ShadowToast.getTextOfLatestToast());
		assertFalse(quick.activity.isFinishing());
		assertNull(shadowOf(Screens.app()).getNextStartedActivity());

		box.setText(" milk ");
		Screens.click(quick.activity.findViewById(R.id.imgbtnStartSearch));
		// The search is started through the application, so its next started activity is read
		// there.
		Intent search = shadowOf(Screens.app()).getNextStartedActivity();
		assertEquals(Activity_Search.class.getName(), search.getComponent().getClassName());
		assertEquals("milk", search.getStringExtra("searchString"));
		assertTrue(quick.activity.isFinishing());
	}
}
