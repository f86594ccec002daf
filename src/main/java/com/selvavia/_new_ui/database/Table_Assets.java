/*
 * Supplies the SQL for the assets table: its CREATE statement and upgrade statements that add the
 * valuation and timestamp columns.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_Assets
{

    public static final String TABLE_NAME = "assets";

    /**
     * ID is INTEGER PRIMARY KEY without AUTOINCREMENT, so SQLite may reuse the key of a deleted
     * row.
     */
    public static String getCreateTable()
    {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
               "ID INTEGER PRIMARY KEY," +
               "ASSET_TYPE VARCHAR(1), " +
               "ASSET_NAME VARCHAR(100), " +
               "ASSET_DESC TEXT, " +
               "PRCH_DATE DATE," +
               "CONTACT_NAME VARCHAR(100), " +
               "CONTACT_URI TEXT," +
               "PRCH_VALUE DOUBLE, " +
               "VAL_DATE DATE, " +
               "VAL_VALUE DOUBLE, " +
               "TIME DATETIME, " +
               "LAST_TIME DATETIME," +
               "LAST_VIEW DATETIME" +
               ") ";
    }

    public static String[] getUpdates()
    {
        String[] updateSQL = new String[0];
        return updateSQL;
    }
    public static String[] getUpgradeTable()
    {
        // Every column added here is already declared in getCreateTable; SQLite rejects ADD COLUMN
        // for a column that exists, so these apply only to a table that lacks them.
        String[] upgradeSQL = new String[]{"ALTER TABLE "+TABLE_NAME+" ADD COLUMN PRCH_VALUE DOUBLE ",
                                           "ALTER TABLE "+TABLE_NAME+" ADD COLUMN VAL_DATE DATE ",
                                           "ALTER TABLE "+TABLE_NAME+" ADD COLUMN VAL_VALUE DOUBLE ",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN TIME DATETIME ",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN LAST_TIME DATETIME ",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN LAST_VIEW DATETIME "


        };
        return upgradeSQL;
    }
}
