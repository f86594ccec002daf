/*
 * Supplies SQL for a key-value settings table keyed by SETTING_TYPE, and seeds one setting.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_Settings {
    public static final String TABLE_NAME = "settings";

    public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "SETTING_TYPE VARCHAR(20) PRIMARY KEY, " +
                "SETTING_VALUE TEXT) ";
    }

    public static String[] getUpdates() {
        // REPLACE INTO on the SETTING_TYPE key overwrites any existing AD_SHARE_LIMIT with '15'
        // every time this statement runs.
        return new String[]{
                "REPLACE INTO " + TABLE_NAME + "(SETTING_TYPE,SETTING_VALUE)" +
                        "VALUES('AD_SHARE_LIMIT', '15')"
        };
    }

    public static String[] getUpgradeTable() {
        return new String[]{};
    }
}
