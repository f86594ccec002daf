/*
 * Supplies the create statement for the reminder_q table and empty lists of data fixes and column
 * additions.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_ReminderQ
{
    public static final String TABLE_NAME = "reminder_q";

    public static String getCreateTable() {
        // ON CONFLICT REPLACE on the primary key means that inserting an existing ID replaces the
        // old row instead of failing.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " ("
                + "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT,"
                + "REMINDER_SRC VARCHAR(4), "
                + "REMINDER_ID INTEGER, "
                + "ENTRY_TIME DATETIME"
                + ") ";
    }

    public static String[] getUpdates() {
        return new String[]{};
    }

    public static String[] getUpgradeTable() {
        return new String[]{};
    }
}
