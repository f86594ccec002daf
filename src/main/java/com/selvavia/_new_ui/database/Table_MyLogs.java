/*
 * Supplies SQL for the transactions table, plus two deletes that prune call entries: rows with
 * PTYPE and TRN_TYPE both 'CALL' whose TRN_NAME starts with a phone number followed by ' - '. Both
 * deletes catch and print any exception, so a failure leaves the rows in place and the caller is
 * not told.
 */
package main.java.com.selvavia._new_ui.database;

import android.database.sqlite.SQLiteDatabase;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;

public class Table_MyLogs {

    public static final String TABLE_NAME = "transactions";

    //Public Methods
    public static void deleteSimilar(SQLiteDatabase db, String toPhone, String when){
        try{
            // SQLite substr starting at 0 yields one character fewer than its length argument; for
            // TRN_NAME '5551234 - Bob', instr gives 8 and substr gives '5551234', which must equal
            // the number as PhoneNumberCleaner.format returns it.
            db.execSQL("DELETE FROM "+ Table_MyLogs.TABLE_NAME+" WHERE PTYPE='CALL' AND TRN_TYPE='CALL' AND TRN_DATE=? " +
                    " AND substr(TRN_NAME, 0, instr(TRN_NAME, ' - '))=? ",
                    new Object[]{when, PhoneNumberCleaner.format(toPhone)});

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public static void deleteOldLogs(SQLiteDatabase db, String toPhone, int daysToKeep){
        try{
            // Only rows for that number dated before the cutoff are removed; the cutoff string
            // comes from DateUtils.getDateTimeStr with the negated count, e.g. -30 for 30, and
            // unit "D".
            db.execSQL("DELETE FROM "+ Table_MyLogs.TABLE_NAME+" WHERE PTYPE='CALL' AND TRN_TYPE='CALL' " +
                    " AND substr(TRN_NAME, 0, instr(TRN_NAME, ' - '))=? " +
                    " AND TRN_DATE < ? ",
                    new Object[]{PhoneNumberCleaner.format(toPhone), DateUtils.getDateTimeStr(daysToKeep*-1,"D")});

        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS "+ TABLE_NAME +" ("+
            "ID INTEGER PRIMARY KEY ON CONFLICT REPLACE AUTOINCREMENT,"+
            "PTYPE VARCHAR(4), PID INTEGER, TRN_TYPE VARCHAR(4), TRN_DATE DATETIME, TRN_NAME VARCHAR(50),"+
            "TRN_DESC MEMO,ENTRY_TIME DATETIME,LAST_TIME DATETIME,LAST_VIEW DATETIME," +
            "SUB_TRN_TYPE VARCHAR(4)" +
            ") ";
    }

    public static String[] getUpgradeTable(){
        return new String[]{
            "ALTER TABLE "+ TABLE_NAME +" ADD COLUMN ENTRY_TIME DATETIME",
            "ALTER TABLE "+ TABLE_NAME +" ADD COLUMN LAST_TIME DATETIME",
            "ALTER TABLE "+ TABLE_NAME +" ADD COLUMN LAST_VIEW DATETIME",
            "ALTER TABLE "+ TABLE_NAME +" ADD COLUMN SUB_TRN_TYPE VARCHAR(4)"
        };
    }

    public static String[] getUpdates() {
        // Rows written before the time columns existed get all three set from TRN_DATE.
        return new String[]{
            "UPDATE "+TABLE_NAME+" SET ENTRY_TIME=TRN_DATE,LAST_TIME=TRN_DATE,LAST_VIEW=TRN_DATE WHERE ENTRY_TIME=='' OR ENTRY_TIME IS NULL "
        };
    }

}
