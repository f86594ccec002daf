/*
 * Holds only SQL for the notification_list table: its schema, no upgrade steps, and data updates.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_NotificationList {
	public static final String TABLE_NAME = "notification_list";

	public static String getCreateTable() {
        return  "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "ID INTEGER PRIMARY KEY," +
                "TYP VARCHAR(1), " +
                "RID INTEGER, " +
                "NID INTEGER, " +
                "STATUS VARCHAR(1), " +
                "NTIME DATETIME" +
                ")";
		}
	
	public static String[] getUpgradeTable() {
        return new String[] {
        					};
		}
	
	/**
	 * The updates set every 'A' status to 'I' and delete rows whose rid has no matching id in the
	 * reminders table.
	 */
	public static String[] getUpdates() {
		return new String[] { "UPDATE " + TABLE_NAME + " SET STATUS='I' WHERE STATUS='A'",
                                "DELETE FROM " + TABLE_NAME + " WHERE rid NOT IN (SELECT id FROM reminders)"
							};
		}
}
