/*
 * Supplies the create statement for the messaging_members table, whose rows tie a member's name,
 * number, token and status to a chat through CHAT_ID; its update and upgrade lists are empty.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_MessagingMembers {

    public static final String TABLE_NAME = "messaging_members";

    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT," +
                "CHAT_ID INTEGER, MNAME VARCHAR (50), MNUMBER VARCHAR (15), MTOKEN MEMO, MSTATUS VARCHAR(1))";
    }

    public static String[] getUpdates(){
        return new String[]{};
    }

    public static String[] getUpgradeTable(){
        return new String[]{};
    }
}
