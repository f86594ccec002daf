/*
 * Checks shopping list sharing between two phones using a single database. A list built by newList
 * is turned into a JSON file by ShoppingList_Share, and that payload, once given a global id and
 * sender fields, is stored by ShoppingList_ShareReceiver as a new local list. A share row marked
 * with a pending update makes validateSyncShoppingList open the sync screen for that list only.
 * With no pending shares, the sender's batch reports success at once.
 */
package com.johnnysapp.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.start.Screens;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingItems;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_Activity_ShareSync;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_Share;
import main.java.com.selvavia._new_ui.synced_sharing.ShoppingList_ShareReceiver;

/** Synced shopping lists: what is sent is what the other phone stores, and conflicts open the sync screen. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListShareTest {
    private Application app;
    /**
     * Database handed back by Screens.freshApp; every table call in these tests goes through it.
     */
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = Screens.freshApp();
        app = Screens.app();
    }

    /**
     * Builds a pending list with fixed dates, then one item row per name with qty 2.0, rate 1.5
     * and order counting up from 0, and returns the list's id.
     */
    private int newList(String name, String... items) {
        Table_ShoppingList list = new Table_ShoppingList();
        list.setFieldListName(name);
        list.setFieldListDate("2024-05-01 10:00:00");
        list.setFieldListNotes("weekly");
        list.setFieldShoppingStatus(Table_ShoppingList.SHOPPING_STATUS_PENDING);
        list.setFieldShoppingDate("2024-05-02 10:00:00");
        list.setFieldShoppingOrder(1);
        // The list is saved first because each item row needs list.getID().
        list.save(app, db, false);
        int order = 0;
        for (String item : items) {
            Table_ShoppingListItems li = new Table_ShoppingListItems();
            li.setID(0);
            li.setFieldShoppingId(list.getID());
            // Item names go through getOrSaveItem, so each row refers to an item id rather than
            // holding the name.
            li.setFieldItemId(Table_ShoppingItems.getOrSaveItem(db, item));
            li.setFieldQty(2.0);
            li.setFieldRate(1.5);
            li.setFieldItemDate("2024-05-01 10:00:00");
            li.setFieldItemStatus(Table_ShoppingListItems.ITEM_STATUS_PENDING);
            li.setFieldItemRemark("");
            li.setFieldItemColor(0);
            li.setFieldItemOrder(order++);
            li.setFieldItemEdited(0);
            li.save(app, db, false);
        }
        return list.getID();
    }

    @Test
    public void theSentSnapshotIsWhatTheReceiverStores() throws Exception {
        int listId = newList("Groceries", "Milk", "Bread");
        Table_SharedShoppingList share = new Table_SharedShoppingList(app, db);
        // Links the list to global id 0 with the same sender as both creator and last sender; the
        // trailing "P" and 3 are passed on unchanged.
        share.set(listId, 0, "+911234567890", "Anna", "2024-05-01 10:00:00", "+911234567890", "Anna", "2024-05-01 10:00:00", false, "P", 3);

        ShoppingList_Share sender = new ShoppingList_Share(listId, share.ID);
        assertTrue(sender.generateJSONFor(app, db));
        // The payload is written to the external cache under a name starting "shop<listId>_", and
        // exactly one such file must exist.
        File[] written = app.getExternalCacheDir().listFiles((dir, n) -> n.startsWith("shop" + listId + "_"));
        assertEquals(1, written.length);
        JSONObject json = new JSONObject(Log.read(written[0]));
        assertEquals(2, json.getJSONArray("shopping_items").length());

        // The other phone: same payload under a server id.
        json.put("global_id", 77);
        json.put("last_sent_by", "+911234567890");
        json.put("last_sent_by_name", "Anna");
        json.put("last_sent", "2024-05-01 10:00:00");
        // A stored payload returns its global id, here 77.
        assertEquals(77, ShoppingList_ShareReceiver.validateAShoppingListAndSave(app, db, json));
        Table_SharedShoppingList received = new Table_SharedShoppingList(app, db);
        assertTrue(received.getByGID(77));
        Table_ShoppingList copy = new Table_ShoppingList();
        // The share row found by global id points to the new local list through SHOPPING_ID.
        assertTrue(copy.open(received.SHOPPING_ID, db));
        assertEquals("Groceries", copy.getFieldListName());
        ArrayList<Table_ShoppingListItems> items = Table_ShoppingListItems.getAll(db, received.SHOPPING_ID);
        assertEquals(2, items.size());
        java.util.Set<String> names = new java.util.HashSet<>();
        for (Table_ShoppingListItems item : items) names.add(item.getFieldExtra(Table_ShoppingListItems.EXTRA_FIELD_ITEM_NAME));
        // Item names come back upper-cased; comparing as sets ignores item order.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("MILK", "BREAD")), names);
    }

    @Test
    public void anUnresolvedUpdateOpensTheSyncScreenForThatListOnly() {
        int listId = newList("Hardware", "Nails");
        int otherId = newList("Pharmacy", "Plasters");
        Table_SharedShoppingList share = new Table_SharedShoppingList(app, db);
        // Only listId gets a share row, with global id 55 and status "U"; otherId has none.
        share.set(listId, 55, "+911234567890", "Anna", "2024-05-01 10:00:00", "+911234567890", "Anna", "2024-05-01 10:00:00", false, "U", 2);

        // The shopping list screen asks before it shows a list.
        android.app.Activity listScreen = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // No pending update for this list, so nothing is started and the list can be shown.
        assertFalse(ShoppingList_Activity_ShareSync.validateSyncShoppingList(otherId, listScreen));
        // For the flagged list the check returns true and starts the sync screen from the calling
        // activity.
        assertTrue(ShoppingList_Activity_ShareSync.validateSyncShoppingList(listId, listScreen));
        assertEquals(ShoppingList_Activity_ShareSync.class.getName(),
                shadowOf(listScreen).getNextStartedActivity().getComponent().getClassName());

        ShoppingList_Activity_ShareSync screen = Robolectric.buildActivity(ShoppingList_Activity_ShareSync.class).setup().get();
        // Opened with no extras, the sync screen stays open because one entry awaits resolution.
        assertFalse("one entry to resolve", screen.isFinishing());
    }

    @Test
    public void withNothingPendingTheSenderReportsSuccessAtOnce() {
        // -1 marks the callback as not yet run.
        int[] result = {-1};
        new ShoppingList_Share().processAllPending(app, db, false, new ShoppingList_Share.AfterUpdate() {
            @Override
            public void onSuccess(int GLOBAL_ID) {
                result[0] = GLOBAL_ID;
            }

            @Override
            public void onError(String reason) {
            }
        });
        // Asserted right after the call with no waiting, so onSuccess ran with 0 before
        // processAllPending returned.
        assertEquals(0, result[0]);
    }
}
