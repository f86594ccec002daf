package main.java.com.selvavia._new_ui.database;

public class Table_ToDoList
{
	public static final String TABLE_NAME       = "todo_list";

	
	public static String getCreateTable()
	{
		return "CREATE TABLE IF NOT EXISTS " +TABLE_NAME+ " ("
				+ "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ "TASK_NAME VARCHAR(50), "
				+ "TASK_TYPE VARCHAR(4), "
				+ "ENTRY_TIME DATETIME, "
				+ "TASK_TIME DATETIME, "
				+ "TASK_NOTE MEMO,"
                + "CONTACT_URI TEXT,"
				+ "ASSET_ID INTEGER, "
                + "LAST_TIME DATETIME,"
                + "LAST_VIEW DATETIME,"
				+ "LINK_TASK INTEGER, "
				+ "MSG_TYPE INTEGER) "
				;
	}

	/**
	 * Each ALTER adds one of the columns that getCreateTable lists after TASK_NOTE, for a table
	 * that lacks them.
	 */
	public static String [] getUpgradeTable()
	{
		String [] updates       =   {
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN CONTACT_URI TEXT",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN ASSET_ID INTEGER",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN LAST_TIME DATETIME",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN LAST_VIEW DATETIME",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN LINK_TASK INTEGER",
				"ALTER TABLE "+TABLE_NAME+" ADD COLUMN MSG_TYPE INTEGER"
				};
		return updates;
	}
	public static String [] getUpdates()
	{
		// The first statement sets MSG_TYPE to 0 where it is empty text or 1. The second clears
		// CONTACT_URI on a single row, only when both its ID and its stored URI equal the given
		// values.
		String [] updates       =   {"UPDATE "+TABLE_NAME+" SET MSG_TYPE=0 WHERE MSG_TYPE='' OR MSG_TYPE=1 ",
                "UPDATE "+TABLE_NAME+" SET CONTACT_URI='' WHERE ID=131 AND CONTACT_URI='content://com.android.contacts/data/19837' "};

		return updates;
	}
	
	
	
}
