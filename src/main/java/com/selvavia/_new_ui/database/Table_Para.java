/*
 * Supplies SQL for the para lookup table of coded types, codes and descriptions, including its
 * seed rows; each method returns statements for the caller to run.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_Para{
	public static final String TABLE_NAME = "para";
	
	/**
	 * ON CONFLICT REPLACE on (PTYPE, PCODE) makes a second row with the same pair replace the
	 * first instead of failing.
	 */
	public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
							"ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "PTYPE VARCHAR(4)," +
							"PCODE VARCHAR(4)," +
                            "DESCRIPTION VARCHAR(50)," +
                            "READONLY VARCHAR(1)," +
							"ORD INTEGER(11), " +
						    "UNIQUE(PTYPE, PCODE) ON CONFLICT REPLACE)" + 
							" ";
		}
	
	public static String[] getUpgradeTable() {
        return new String[] {
        					};
		}
	
	public static String[] getUpdates() {
		return new String[] { "CREATE UNIQUE INDEX idxUnique ON " + TABLE_NAME + " (PTYPE,PCODE)",
				
				//*************** TODO/ REMINDERS
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + "VALUES('CATG','PRCH','PURCHASE','T')",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + "VALUES('CATG','CONT','CONTACT','F') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + "VALUES('CATG','TEMP','Temporary Scribbles','T') ",

				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','GNRL','General Reminder','T') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','CALL','Call Contact','T') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','ASST','Asset Reminder','T') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','PLAC','My Place Events','T') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','SMS','Timed Message','T') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','TIMR','Track Duration','T') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','PLST','Priority List','T') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','PLAN','Planning','T') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','RMOT','Remote toDo','T') ",
				"REPLACE INTO " + TABLE_NAME + " (PTYPE,PCODE,DESCRIPTION,READONLY)" + 	"VALUES('TODO','PRAY','Prayers','T') "
							}; 
		}
}
