/*
 * Supplies SQL for the scribble table, which stores memo text with category, metadata, type, diary
 * date and title columns. It has no data fixes, and three ALTER TABLE statements add
 * SCRIBBLE_TYPE, DIARY_DATE and TITLE.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_Scribble
{
    public static final String TABLE_NAME = "scribble";

    public static String getCreateTable() {
        // SCRIBBLE_TYPE is the column that the orphan cleanup in Table_Reminders tests against
        // 'S'.
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "TIME DATETIME," +
                "LAST_TIME DATETIME," +
                "LAST_VIEW DATETIME," +
                "MEMO TEXT," +
                "CATEGORY VARCHAR(4)," +
                "METADATA TEXT," +
                "SCRIBBLE_TYPE VARCHAR(1)," +
                "DIARY_DATE DATE," +
                "TITLE VARCHAR(50)" +
                ")";
    }

    public static String[] getUpdates() {
        return new String[]{};
    }

    public static String[] getUpgradeTable() {
        // Each statement adds one column that getCreateTable() already defines.
        return new String[]{
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN SCRIBBLE_TYPE VARCHAR(1)",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN DIARY_DATE DATE",
                "ALTER TABLE " + TABLE_NAME + " ADD COLUMN TITLE VARCHAR(50)"
        };
    }
}
