/*
 * Holds the name and CREATE TABLE statement for usage_alerts, rows of alert text and actions with
 * source, section, version and dates.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_UsageAlerts
{
    public static final String TABLE_NAME       =   "usage_alerts";

	
	public static String getCreateTable()
	{
		// Without IF NOT EXISTS, running this when the table already exists raises an SQL error.
		return "CREATE TABLE " + TABLE_NAME
                + " (ID INTEGER PRIMARY KEY AUTOINCREMENT, SRC INTEGER, SECTION INTEGER, ALERT_VERSION INTEGER, TITLE VARCHAR(100), SHORTHTML MEMO, LONGHTML MEMO, ACTION1 VARCHAR(20), ACTION2 VARCHAR(20), LASTDATE DATETIME, ALERTON DATETIME)"
				;
	}

	public static String [] getUpgradeTable()
	{
		String [] updates       =   {};
		return updates;
	}
	public static String [] getUpdates()
	{
		String [] updates       =   {};
		return updates;
	}
	











}
