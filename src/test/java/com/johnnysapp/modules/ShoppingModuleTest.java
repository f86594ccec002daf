/*
 * Robolectric tests of the shopping module, each on a fresh app database seeded through
 * Screens.shoppingList, which returns the new list's id. They cover the pending page's listing,
 * its automatic opening of a sole list, adding an item from the list view's prompt, and the save
 * prompt when leaving an entry screen after an item has changed. Started activities are checked
 * through Robolectric's shadow, whose getNextStartedActivity takes one started intent off the
 * queue per call.
 */
package com.johnnysapp.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.johnnysapp.R;
import com.johnnysapp.start.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingEntry;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingView;
import main.java.com.selvavia._new_ui.static_fx.Modules;

/** The shopping screen's pending lists, items and history. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingModuleTest {

	private SQLiteDatabase db;

	@Before
	public void setUp() {
		db = Screens.freshApp();
	}

	@Test
	public void moduleScreenListsThePendingShoppingLists() throws Exception {
		// With two pending lists nothing is opened for the user, unlike the single-list case
		// below.
		Screens.shoppingList(db, "Weekly groceries", 1.0);
		Screens.shoppingList(db, "Hardware store", 1.0);

		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.SHOPPING_LIST)));
		View pending = Screens.page(screen, 0);
		String rows = Screens.rows(pending.findViewById(R.id.rvShoppingList));
		assertTrue(rows, rows.contains("Weekly groceries") && rows.contains("Hardware store"));
		assertNull(shadowOf(screen.activity).getNextStartedActivity());
	}

	@Test
	public void theOnlyListOpensOnceFromThePendingPage() throws Exception {
		Screens.shoppingList(db, "Weekly groceries", 1.0);

		Screens.Screen screen = Screens.open(Screens.intent(Modules.getActivity(Modules.SHOPPING_LIST)));
		Intent opened = shadowOf(screen.activity).getNextStartedActivity();
		// With one list, the screen opens its view straight away.
		assertEquals(Activity_ShoppingView.class.getName(), opened.getComponent().getClassName());
		// The item and history pages built beside it open nothing.
		assertNull(shadowOf(screen.activity).getNextStartedActivity());
	}

	@Test
	public void anItemAddedToAnEmptyListIsShownAtOnce() throws Exception {
		Screens.Screen view = Screens.open(Screens.intent(Activity_ShoppingView.class).putExtra("ID", Screens.shoppingList(db, "Weekly groceries", 1.0)));
		Screens.click(view, R.id.btnAddItem1);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) prompt.findViewById(R.id.input)).setText("Bread");
		// The positive button adds the typed item; the accordion is laid out before its texts are
		// joined and compared case-insensitively.
		Screens.click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));

		String shown = String.join(" ", Screens.texts(Screens.laidOut(view.activity.findViewById(R.id.llAccordionItems))));
		assertTrue(shown, shown.toLowerCase().contains("bread"));
	}

	@Test
	public void tickingAnItemPurchasedAndGoingBackAsksToSave() throws Exception {
		int id = Screens.shoppingList(db, "Weekly groceries", 1.0, "Bread");
		Screens.Screen entry = Screens.open(Screens.intent(Activity_ShoppingEntry.class).putExtra("ID", id));
		// Ticks the first item row's purchased box, a change the back press must then ask about.
		Screens.click(((ViewGroup) entry.activity.findViewById(R.id.llShopingItems)).getChildAt(0).findViewById(R.id.cbPurchased));
		entry.activity.onBackPressed();
		Screens.settle();
		// The screen is not finishing because a dialog is waiting; answering it with the positive
		// button saves.
		assertFalse(entry.activity.isFinishing());
		Screens.answer(entry, DialogInterface.BUTTON_POSITIVE);
		// The single item row's status is C; Screens.query ends each row with a newline.
		assertEquals("C\n", Screens.query(db, "SELECT ITEM_STATUS FROM shopping_list_items"));
	}
}
