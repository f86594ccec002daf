/*
 * Holds the name and CREATE TABLE statement for tmp_contacts: an ID, a one-character TYPE, a
 * contact ID, a lookup key and a display name; both change lists are empty.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_TempContacts
{
	public static final String TABLE_NAME       = "tmp_contacts";

	
	public static String getCreateTable()
	{
		return "CREATE TABLE IF NOT EXISTS " +TABLE_NAME+ "("
				+ "ID INTEGER PRIMARY KEY, TYPE VARCHAR(1), CONTACT_ID INTEGER, LOOKUP_KEY VARCHAR(255), DISPLAY_NAME VARCHAR(255)"
				+ ") ";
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
