/*
 * Supplies the CREATE statement for the data_attached table, with an auto-increment ID, a PID
 * column and SIZE_X and SIZE_Y integers, and no update or upgrade statements.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_Attachments
{

    public static final String TABLE_NAME = "data_attached";

    /**
     * SQLite has no MEMO type; under its affinity rules a column declared MEMO gets NUMERIC
     * affinity.
     */
    public static String getCreateTable()
    {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
               "ID INTEGER PRIMARY KEY AUTOINCREMENT, " +
               "TYPE VARCHAR(1), " +
               "PID INTEGER, " +
               "ATTACH_ID VARCHAR(50), " +
               "ATTACH_DATA MEMO, " +
               "SIZE_X INTEGER, " +
               "SIZE_Y INTEGER" +
               ") ";
    }

    public static String[] getUpdates()
    {
        String[] updateSQL = new String[0];
        return updateSQL;
    }
    public static String[] getUpgradeTable()
    {
        String[] upgradeSQL = new String[]{

        };
        return upgradeSQL;
    }
}
