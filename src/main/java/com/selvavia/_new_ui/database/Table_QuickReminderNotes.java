/*
 * Supplies SQL for quick_reminder_notes, where each note text is the primary key and carries a
 * default duration, a usage counter and comma-separated keywords.
 */
package main.java.com.selvavia._new_ui.database;

import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminders;

public class Table_QuickReminderNotes{
	public static final String TABLE_NAME = "quick_reminder_notes";
	
	public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "(" +
                "NOTE VARCHAR(50) PRIMARY KEY, " +
                "DURN INTEGER, " +
                "USAGE INTEGER, " +
                "NOTE_KEY VARCHAR(50)" +
                ") ";
		}
	
	public static String[] getUpgradeTable() {
        return new String[]{"ALTER TABLE " + TABLE_NAME + " ADD COLUMN NOTE_KEY VARCHAR(50)"
        };
		}
	
	/**
	 * The INSERTs give values by position, NOTE, DURN, USAGE, NOTE_KEY, so they need the four
	 * columns in that order, as created or upgraded. Where a note already exists the INSERT fails
	 * on NOTE, and the later UPDATEs still set that note's keyword list. The recent-call note
	 * takes its text from a QuickReminders constant and has no keywords.
	 */
	public static String[] getUpdates() {
		return new String[] { 
							"INSERT INTO " + TABLE_NAME + " VALUES ('Pumpset On',20,0,'pump,pumpset,pump set')",
							"INSERT INTO " + TABLE_NAME + " VALUES ('Stove On',5,0,'stove,gas,gas stove')",
							"INSERT INTO " + TABLE_NAME + " VALUES ('Geyser On',15,0,'geyser,heater,water heater')",
							"INSERT INTO " + TABLE_NAME + " VALUES ('Water Tap On',15,0,'tap,water,watertap,water tap,pipe')",
							"INSERT INTO " + TABLE_NAME + " VALUES ('Just a Timer',15,0,'timer,counter')",
				                            "INSERT INTO " + TABLE_NAME + " VALUES ('" + QuickReminders._QUICK_REMINDER_RECENT_CALL + "',5,0,'')",
				                            "UPDATE " + TABLE_NAME + " SET NOTE_KEY='pump,pumpset,pump set' WHERE NOTE='Pumpset On'" + "",
				                            "UPDATE " + TABLE_NAME + " SET NOTE_KEY='stove,gas,gas stove' WHERE NOTE='Stove On'" + "",
				                            "UPDATE " + TABLE_NAME + " SET NOTE_KEY='geyser,heater,water heater' WHERE NOTE='Geyser On'" + "",
				                            "UPDATE " + TABLE_NAME + " SET NOTE_KEY='tap,water,watertap,water tap,pipe' WHERE NOTE='Water Tap On'" + "",
				                            "UPDATE " + TABLE_NAME + " SET NOTE_KEY='timer,counter' WHERE NOTE='Just a Timer'" + ""
							};
		}
}
