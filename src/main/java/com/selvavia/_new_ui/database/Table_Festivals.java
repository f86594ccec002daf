/*
 * Defines the festivals table and one statement that flags festivals tied to reminders as locally
 * updated.
 */
package main.java.com.selvavia._new_ui.database;

import android.database.sqlite.SQLiteDatabase;

public class Table_Festivals {
    public final static String
            TABLE_NAME = "festivals";

    /**
     * Sets local_updated to 'T' on each festival whose id appears as PID in a reminders row with
     * ID equal to sid and TYPE 'F'. An exception is printed and otherwise ignored.
     */
    public static void updateLocal(SQLiteDatabase db, int sid) {
        try{
            String query = "UPDATE " + TABLE_NAME + " SET local_updated='T' WHERE id IN (SELECT PID FROM reminders WHERE ID='" + sid + "' " +
                    " AND TYPE='F') ";
            db.execSQL(query);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }
    /**
     * local_updated holds the 'T' that updateLocal writes.
     */
    public static String getCreateTable() {
        return   "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "sid INTEGER," +
                    "place_name VARCHAR(100), " +
                    "event_title VARCHAR(100), " +
                    "event_details TEXT, " +
                    "event_from DATE," +
                    "event_to DATE, " +
                    "event_time_from TIME, " +
                    "event_time_to TIME," +
                    "group_name VARCHAR(50), " +
                    "event_types TEXT, " +
                    "local_updated VARCHAR(1)" +
                ") ";
    }

    public static String[] getUpgradeTable() {
        //USE ONLY WHEN ALTERING A TABLE IS ABSOLUTELY NEEDED.
        String[] queries = {
        };
        return queries;
    }

    public static String[] getUpdates() {
        //UPDATE VERSION NUMBER WHEN ANY TABLE STRUCTURE HAS CHANGED.
        String[] queries = {
        };
        return queries;
    }
}
