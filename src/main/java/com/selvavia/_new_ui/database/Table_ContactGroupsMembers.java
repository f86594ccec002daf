/*
 * Supplies the SQL for the contact_group_members table, which holds GRP_ID and CONTACT_ID values
 * with a lookup key, display name, number list and FCM_TOKEN, plus an upgrade statement that adds
 * FCM_TOKEN.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_ContactGroupsMembers
{

    public static final String TABLE_NAME = "contact_group_members";

    public static String getCreateTable()
    {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
               "ID INTEGER PRIMARY KEY, " +
               "GRP_ID INTEGER, " +
               "CONTACT_ID INTEGER, " +
               "LOOKUP_KEY VARCHAR(255), " +
               "DISPLAY_NAME VARCHAR(255), " +
               "ALL_NUMBERS VARCHAR(255)," +
               "FCM_TOKEN MEMO" +
               ") ";
    }

    public static String[] getUpdates()
    {
        String[] updateSQL = new String[0];
        return updateSQL;
    }
    public static String[] getUpgradeTable()
    {
        // FCM_TOKEN is already declared in getCreateTable, so this ALTER applies only to tables
        // that lack that column.
        String[] upgradeSQL = new String[]{"ALTER TABLE "+TABLE_NAME+" ADD COLUMN FCM_TOKEN MEMO"
        };
        return upgradeSQL;
    }

}
