/*
 * Supplies SQL for the messaging_messages table: the create statement, one ALTER that adds MSG_ID,
 * and data fixes returned as updates.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_MessagingMessages {

    public static final String TABLE_NAME = "messaging_messages";

    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
            "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
            "CHAT_ID INTEGER, MSG_ID INTEGER, MEMBER_ID INTEGER, SRC VARCHAR (2), " +
            "SRC_ID INTEGER, MSG_DIRECTION VARCHAR (4) DEFAULT OUT," +
            "NID INTEGER, MSG_TIME DATETIME, MSG_TEXT TEXT, MSG_SENT_BY VARCHAR (4), " +
            "MSG_STATUS VARCHAR (1)," +
            "MSG_SENT_ON DATETIME, MSG_DELIVERED_ON DATETIME, MSG_ATTEMPTS INTEGER DEFAULT (0), " +
            "MSG_MODE VARCHAR (10), MSG_TRY VARCHAR (10), ERROR_INFO VARCHAR (100), MSG_BUNDLE MEMO)";
    }

    public static String[] getUpdates(){
        // Rows with status 'Q' become 'P', and rows with empty or null MSG_MODE get 'JAM' in both
        // MSG_MODE and MSG_TRY; running these again changes nothing more, because the changed rows
        // no longer match.
        return new String[]{
            "UPDATE "+TABLE_NAME+" SET MSG_STATUS='P' WHERE MSG_STATUS='Q'",
            "UPDATE "+TABLE_NAME+" SET MSG_MODE='JAM',MSG_TRY='JAM' WHERE MSG_MODE='' OR MSG_MODE IS NULL "
        };
    }

    public static String[] getUpgradeTable(){
        // The create statement already includes MSG_ID, so this only matters for tables created
        // without it.
        return new String[]{
            "ALTER TABLE "+TABLE_NAME+" ADD COLUMN MSG_ID INTEGER"
        };
    }

}
