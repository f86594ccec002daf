/*
 * Holds the name and CREATE TABLE statement for tmp_contact_numbers_tmp, with the same columns as
 * tmp_contact_numbers, FCM_TOKEN included.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_TempContactsNumbersTemp
{
	public static final String TABLE_NAME       = "tmp_contact_numbers_tmp";

	
	public static String getCreateTable()
	{
		return "CREATE TABLE IF NOT EXISTS " +TABLE_NAME+ "("
				+ "ID INTEGER PRIMARY KEY, CID INTEGER, CONTACT_ID INTEGER, NUMBER VARCHAR(50), " +
                "TYPE VARCHAR(50),PHOTO_URI VARCHAR(255),PHOTO_THUMBNAIL_URI VARCHAR(255),ACCOUNT_TYPE  VARCHAR(50), ACCOUNT_NAME VARCHAR(50)," +
                "FCM_TOKEN MEMO) "
				;
	}

	/**
	 * Adds FCM_TOKEN to a table that lacks it; a table built from getCreateTable already has that
	 * column.
	 */
	public static String [] getUpgradeTable()
	{
		String [] updates       =   {
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN FCM_TOKEN MEMO "
		};
		return updates;
	}
	
	public static String [] getUpdates()
	{
		String [] updates       =   {};
		return updates;
	}
	
	
	
}
