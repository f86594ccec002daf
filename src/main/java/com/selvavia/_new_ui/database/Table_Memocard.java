/*
 * Supplies SQL strings for the memocard table without running them: a create statement, three
 * ALTER TABLE statements that add FID, LOCKED and TYP to a table made without those columns, and
 * an UPDATE that sets TYP to 'M' where it is null or empty.
 */
package main.java.com.selvavia._new_ui.database;

public class Table_Memocard {

    public static final String TABLE_NAME="memocard";

    public static String[] getUpgradeTable(){
        return new String[]{
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN FID INTEGER",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN LOCKED VARCHAR(1)",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN TYP VARCHAR(1)"
        };
    }

    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+" ("+
                "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT,"+
                "TITLE TEXT, CONTENT TEXT,"+
                " LASTDATE DATETIME, " +
                "USAGE INTEGER, ORD INTEGER, LOCKED VARCHAR(1), TYP VARCHAR(1),FID INTEGER) ";
    }

    public static String[] getUpdates(){
        return new String[]{
            "UPDATE "+TABLE_NAME+" SET TYP='M' WHERE TYP IS NULL OR TYP=''"
        };
    }
}
