/*
 * Supplies the SQL for the contact_events table and reads one stored event_alert_date by row id.
 * Its upgrade statements add template_id, msg_type and event_alert_date, columns the CREATE
 * statement already declares, so they apply only to a table that lacks them.
 */
package main.java.com.selvavia._new_ui.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class Table_ContactEvents
{
    public static final String TABLE_NAME = "contact_events";
    /**
     * Both codes are one character, the width declared for event_type.
     */
    public static final String EVENT_TYPE_FEST    = "F";
    public static final String EVENT_TYPE_GREET   = "G";

    public static String getCreateTable()
    {
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"(" +
               "id INTEGER PRIMARY KEY AUTOINCREMENT," +
               "contact_number VARCHAR(20), " +
               "contact_name VARCHAR(50), " +
               "event_type VARCHAR(1), " +
               "event_id INTEGER," +
               "event_name VARCHAR(100), " +
               "event_date DATETIME, " +
               "event_alert_date DATETIME, " +
               "template_id INTEGER, " +
               "msg_type INTEGER" +
               ") ";
    }

    public static String[] getUpdates()
    {
        String[] updateSQL = new String[0];
        return updateSQL;
    }
    public static String[] getUpgradeTable()
    {
        String[] upgradeSQL = new String[]{"ALTER TABLE "+TABLE_NAME+" ADD COLUMN template_id INTEGER",
                                           "ALTER TABLE "+TABLE_NAME+" ADD COLUMN msg_type INTEGER",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN event_alert_date DATETIME"
        };
        return upgradeSQL;
    }

    /**
     * Returns event_alert_date for the row whose id matches, or null when no row matches or the
     * column is null. SQLite column names ignore case, so ID refers to the id column, and the
     * quoted value gets the column's integer affinity when compared.
     */
    public static String getEventAlertDate(SQLiteDatabase db,int id)
    {
        String event_alert_date = null;
        Cursor cursor = db.rawQuery("SELECT event_alert_date FROM "+TABLE_NAME+" WHERE ID='"+id+"' ",null);
        if (cursor != null)
        {
            // Exceptions from reading the row are not caught and reach the caller; the finally
            // only closes the cursor.
            try
            {
                if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                {
                    event_alert_date = cursor.getString(cursor.getColumnIndex("event_alert_date"));
                }
            }
            finally
            {
                if (cursor != null) cursor.close();
            }
        }
    return event_alert_date;
    }
}
