/*
 * Builds the SQL that creates the festivals_groups table, which has an integer id key and a group
 * name, and returns empty lists of update and upgrade statements.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_FestivalsGroups {


    public static final String TABLE_NAME = "festivals_groups";
    public static String getCreateTable() {
        String query= "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
                +"id INTEGER PRIMARY KEY,"
                +"group_name VARCHAR(100)) ";
        return query;
    }
    public static String[] getUpdates() {
        // An empty array means there are no data fixes to run.
        String[] updates = {};
        return updates;
    }

    public static String[] getUpgradeTable() {
        String[] upgrades = {};
        return upgrades;
    }
}
