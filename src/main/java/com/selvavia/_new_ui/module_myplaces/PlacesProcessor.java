package main.java.com.selvavia._new_ui.module_myplaces;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import main.java.com.selvavia._new_ui.database.Table_MyPlaces;
import main.java.com.selvavia._new_ui.location_tracker.Table_History;

/**
 * Keeps the location history in step with my places. The movements list shows each entry by its
 * nearest place, the home place (ID 1) first of all; entries recorded before any place was saved,
 * or whose place was deleted since (Table_History.removeMyPlaces), have none.
 */
public class PlacesProcessor {

    /**
     * Gives the history entries without a nearest place theirs, once a home place exists. Without
     * a home there are no places to measure from, and nothing is done.
     */
    public static void updateHomeIfRequired(Context context, SQLiteDatabase db) {
        try {
            Table_MyPlaces home = new Table_MyPlaces();
            if (!home.open(1, db))
                return;

            Table_History.processEmptyNearest(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
