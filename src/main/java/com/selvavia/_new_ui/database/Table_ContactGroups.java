/*
 * Supplies the SQL for the contact_groups table, whose GRP_ORDER, PID and MYPLACE_ID columns
 * default to 0, plus one upgrade statement that adds MYPLACE_ID with the same default.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_ContactGroups
{

    public static final String TABLE_NAME = "contact_groups";

    public static String getCreateTable()
    {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
               "ID INTEGER PRIMARY KEY," +
               "GRP_NAME VARCHAR(50), " +
               "GRP_PASSWORD VARCHAR(50), " +
               "GRP_ORDER INTEGER DEFAULT '0', " +
               "PID INTEGER DEFAULT '0', " +
               "MYPLACE_ID INTEGER DEFAULT '0', " +
               "READONLY  VARCHAR(1)" +
               ") ";
    }

    public static String[] getUpdates()
    {
        String[] updateSQL = new String[0];
        return updateSQL;
    }
    public static String[] getUpgradeTable()
    {
        // SQLite rejects this ALTER on a table that already has MYPLACE_ID, as one made by
        // getCreateTable does, so it applies only to tables without it.
        String[] upgradeSQL = new String[]{"ALTER TABLE "+TABLE_NAME+" ADD COLUMN MYPLACE_ID INTEGER DEFAULT '0'"
        };
        return upgradeSQL;
    }
}
