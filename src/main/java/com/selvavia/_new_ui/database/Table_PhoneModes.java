/*
 * Supplies SQL for the phone_modes table: its full schema, the ALTER statements that bring an
 * older table up to that schema, and six default modes. Each mode pairs a duration number with a
 * duration-type letter, a block-or-silent choice and an optional auto-reply text.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_PhoneModes {
	public static final String TABLE_NAME = "phone_modes";
	
	/**
	 * The CREATE statement already contains every column that getUpgradeTable adds, so a table
	 * built from it needs no upgrade.
	 */
	public static String getCreateTable() {
        return 	"CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "ID INTEGER PRIMARY KEY, "  + 
                "MODE_NAME VARCHAR(50), "  + 
                "MODE_DURN INTEGER, " +
                "MODE_DURN_TYPE VARCHAR(1),"  + 
                "BLOCK_OR_SILENT VARCHAR(1)," + // B-block, S-Silent
                "AUTO_SMS VARCHAR(1),"  + 
                "SMS_MESSAGE VARCHAR(140),"  + 
                "SPEAK_CALLER VARCHAR(1), " +  
                "JA_SILENCE VARCHAR(1), " +
                "JA_SILENCE_Q VARCHAR(1), " +
                "SC_SILENCE VARCHAR(1), " +
                "AUTO_ACTIVATION VARCHAR(1), " +
                "AUTO_ACTIVATION_FROM DATETIME, " +
                "AUTO_ACTIVATION_TO DATETIME, " +
                "ALERT_BEFORE INTEGER," +
                "FORCE_ACTIVE VARCHAR(1), " +
                "FORCE_DURN INTEGER," +
                "FORCE_DURNTYPE VARCHAR(1), " +
                "FORCE_FROM DATETIME," +
                "FORCE_TO DATETIME," +
                "USAGE INTEGER, " +
                "ALERT_SHOWN VARCHAR(1)" +
                ") ";
		}
	
	/**
	 * The inserts use fixed IDs 1 to 6, so running them against a table that already holds those
	 * IDs fails on the primary key rather than adding copies. They name SC_SILENCE, so the table
	 * must have that column first. Columns left out, such as AUTO_ACTIVATION and the FORCE_ ones,
	 * stay NULL.
	 */
	public static String[] getUpdates() {
		// Apostrophes in the messages are doubled for SQL, as in can''t, and the Java \n puts a
		// real line break into the stored text; {name} and {time} are stored literally. Mode 6 has
		// AUTO_SMS 'F' and an empty message.
		return new String[] { 
                    "INSERT INTO " + TABLE_NAME + "(ID,MODE_NAME,MODE_DURN,MODE_DURN_TYPE,BLOCK_OR_SILENT," +
                            "AUTO_SMS,SMS_MESSAGE,USAGE,SPEAK_CALLER,JA_SILENCE,SC_SILENCE)" +
                            "VALUES(1,'Sleeping',6, 'H', 'B', 'T', 'Sorry, I can''t take your call now. I will be glad to take your calls after {time}', 0, 'F', 'T', 'T')",
                    "INSERT INTO " + TABLE_NAME + "(ID,MODE_NAME,MODE_DURN,MODE_DURN_TYPE,BLOCK_OR_SILENT," +
                            "AUTO_SMS,SMS_MESSAGE,USAGE,SPEAK_CALLER,JA_SILENCE,SC_SILENCE)" +
                            "VALUES(2,'Lunch Break',1, 'H', 'B', 'T', 'Hello {name},\nI am sorry I cannot take your call now, as I am having my lunch. I should be able to take your call after {time}.', 0, 'F', 'F', 'F')",								
                    "INSERT INTO " + TABLE_NAME + "(ID,MODE_NAME,MODE_DURN,MODE_DURN_TYPE,BLOCK_OR_SILENT," +
                            "AUTO_SMS,SMS_MESSAGE,USAGE,SPEAK_CALLER,JA_SILENCE,SC_SILENCE)" +
                            "VALUES(3,'Travel Text Msg',30, 'M', 'S', 'F', 'Hello {name},\nI am sorry, I can''t take your call now. I will be able to pick your call after {time}.', 0, 'T', 'F', 'F')",
                    "INSERT INTO " + TABLE_NAME + "(ID,MODE_NAME,MODE_DURN,MODE_DURN_TYPE,BLOCK_OR_SILENT," +
                            "AUTO_SMS,SMS_MESSAGE,USAGE,SPEAK_CALLER,JA_SILENCE,SC_SILENCE)" +
                            "VALUES(4,'Meeting',45, 'M', 'B', 'T', 'Hello {name},\nRight now, I am in an important meeting. I can pick your calls after {time}.', 0, 'F', 'T', 'T')",
                    "INSERT INTO " + TABLE_NAME + "(ID,MODE_NAME,MODE_DURN,MODE_DURN_TYPE,BLOCK_OR_SILENT," +
                            "AUTO_SMS,SMS_MESSAGE,USAGE,SPEAK_CALLER,JA_SILENCE,SC_SILENCE)" +
                            "VALUES(5,'Nap Time',45, 'M', 'B', 'T', 'I am taking a much needed short rest. I will be able to take your calls by {time}', 0, 'F', 'T', 'T')",
					"INSERT INTO " + TABLE_NAME + "(ID,MODE_NAME,MODE_DURN,MODE_DURN_TYPE,BLOCK_OR_SILENT," +
							"AUTO_SMS,SMS_MESSAGE,USAGE,SPEAK_CALLER,JA_SILENCE,SC_SILENCE)" +
							"VALUES(6,'Travel-no SMS',1, 'H', 'S', 'F', '', 0, 'T', 'F', 'F')"
        					};
		}
	
	/**
	 * Twelve ADD COLUMN statements; SQLite rejects adding a column that already exists, so each
	 * one only succeeds on a table lacking it.
	 */
	public static String[] getUpgradeTable() {
        return new String[] {"ALTER TABLE " + TABLE_NAME + " ADD COLUMN SC_SILENCE VARCHAR(1)",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN AUTO_ACTIVATION VARCHAR(1)",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN AUTO_ACTIVATION_FROM DATETIME",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN AUTO_ACTIVATION_TO DATETIME",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN ALERT_BEFORE INTEGER",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN FORCE_ACTIVE VARCHAR(1)",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN FORCE_DURN INTEGER",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN FORCE_DURNTYPE VARCHAR(1)",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN FORCE_FROM DATETIME",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN FORCE_TO DATETIME",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN ALERT_SHOWN VARCHAR(1)",
                             "ALTER TABLE " + TABLE_NAME + " ADD COLUMN JA_SILENCE_Q VARCHAR(1)"

        					};
		}
}
