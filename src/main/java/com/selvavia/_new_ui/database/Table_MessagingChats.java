/*
 * Supplies the create statement for the messaging_chats table, one row per chat with its session,
 * group, mode, timing and active-flag columns. Both getUpdates and getUpgradeTable return empty
 * arrays, so a caller running them executes nothing for this table.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_MessagingChats {

    public static final String TABLE_NAME = "messaging_chats";

    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT, "+
                "SESSION_ID INTEGER, CHAT_NAME VARCHAR (50), CHAT_MODE VARCHAR (1) DEFAULT M, GRP_ID INTEGER," +
                "START_TIME DATETIME, END_TIME DATETIME, LAST_TIME DATETIME, IS_ACTIVE VARCHAR (1) DEFAULT T)";
    }

    public static String[] getUpdates(){
        return new String[]{};
    }

    public static String[] getUpgradeTable(){
        return new String[]{};
    }


}
