/*
 * Builds the SQL for the greetings table, which holds a named message with a description, an email
 * subject and body, and an SMS text. The update and upgrade lists are empty.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_Greetings {
    public static final String TABLE_NAME = "greetings";

    public static String getCreateTable() {
        String query= "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
                +"id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "sid INTEGER,"
                + "name VARCHAR(100), "
                + "description TEXT, "
                + "email_subject TEXT, "
                + "email_body TEXT,"
                + "sms_message TEXT) ";
        return query;
    }
    public static String[] getUpdates() {
        String[] updates = {};
        return updates;
    }

    public static String[] getUpgradeTable() {
        String[] upgrades = {};
        return upgrades;
    }
}
