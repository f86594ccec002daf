/*
 * Loads rows of the reminder_q SQLite table into memory and writes them back. The open methods
 * clear the shared record and recordsList, run a SELECT built from getSelectionSQL, and fill them
 * from the cursor. save writes a Record by update or insert depending on its ID, and the delete
 * methods remove rows by the record's ID, by REMINDER_ID, or all at once, optionally after a
 * confirmation dialog. Each database method logs any exception and reports failure through its
 * return value, false or 0, instead of throwing.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class ReminderQ {

    /**
     * One row of the table; each field name matches the column it is read from and written to.
     */
    public static class Record {
        public int ID = 0;
        public String REMINDER_SRC  = "";
        public int REMINDER_ID = 0;
        public Date ENTRY_TIME = DateUtils.getDateTime();

        /**
         * Returns this so a reset can be chained; ENTRY_TIME gets a fresh DateUtils.getDateTime()
         * value rather than staying empty.
         */
        public Record clear() {
            ID = 0;
            REMINDER_SRC = "";
            REMINDER_ID = 0;
            ENTRY_TIME = DateUtils.getDateTime();
            return this;
        }

        /**
         * Looks columns up by name, so the cursor must already sit on a row and contain all four
         * columns that getSelectionSQL selects; ENTRY_TIME is stored as text and parsed by
         * DateUtils.
         */
        public void set(final Cursor r) {
            ID = r.getInt(r.getColumnIndex("ID"));
            REMINDER_SRC = r.getString(r.getColumnIndex("REMINDER_SRC"));
            REMINDER_ID = r.getInt(r.getColumnIndex("REMINDER_ID"));
            ENTRY_TIME = DateUtils.getDateTime(r.getString(r.getColumnIndex("ENTRY_TIME")));
        }

        /**
         * Field-by-field copy; the ENTRY_TIME Date object is shared with the source record, not
         * duplicated.
         */
        public static Record from(final Record record) {
            Record r = new Record();
            r.ID = record.ID;
            r.REMINDER_SRC = record.REMINDER_SRC ;
            r.REMINDER_ID = record.REMINDER_ID;
            r.ENTRY_TIME = record.ENTRY_TIME;
            return r;
        }
        public static Record from(final Cursor cur) {
            Record r = new Record();
            r.set(cur);
            return r;
        }
    }


    /**
     * Prefix for every log message written by this class.
     */
    private final String TAG = this.getClass().toString();

    /**
     * Working row used by open, openByID, save() and the delete methods; open and openByID also
     * add this same object to recordsList.
     */
    public final Record record = new Record();
    public final ArrayList<Record> recordsList = new ArrayList<>();


    private SQLiteDatabase Db;
    private String tableName;
    private String keyField;
    private Context context;


    public ReminderQ(final Context context, final SQLiteDatabase db) {
        this.context = context;
        Db = db;
        tableName = "reminder_q";
        keyField  = "ID";
    }


    /**
     * The Q alias is what the WHERE clauses refer to, and the trailing space lets callers append a
     * clause directly.
     */
    public String getSelectionSQL() {
        return "SELECT " +
                "ID,"+
                "REMINDER_SRC,"+
                "REMINDER_ID,"+
                "ENTRY_TIME "+
                "FROM "+ tableName +" Q ";
    }

    /**
     * Returns true only when a row with this ID exists; on no match or an exception, record and
     * recordsList are left cleared.
     */
    public boolean open(final int ID) {
        try {
            recordsList.clear();
            record.clear();
            String sql = getSelectionSQL() + " WHERE Q.ID=? GROUP BY Q.ID ";
            final Cursor r = Db.rawQuery(sql,new String[]{String.valueOf(ID)});
            try {
                if (r != null && r.getCount() > 0 && r.moveToFirst()) {
                    record.set(r);
                    recordsList.add(record);
                } else {
                    return false;
                }
            } finally {
                if (r != null) r.close();
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG + ".open", e.toString());
            return false;
        }
    }

    /**
     * Several rows may share a REMINDER_ID, but only the first row the cursor returns is loaded
     * into record.
     */
    public boolean openByID(final int REMINDER_ID) {
        try {
            recordsList.clear();
            record.clear();
            String sql = getSelectionSQL() + " WHERE Q.REMINDER_ID=? GROUP BY Q.ID ";
            final Cursor r = Db.rawQuery(sql,new String[]{String.valueOf(REMINDER_ID)});
            try {
                if (r != null && r.getCount() > 0 && r.moveToFirst()) {
                    record.set(r);
                    recordsList.add(record);
                } else {
                    return false;
                }
            } finally {
                if (r != null) r.close();
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG + ".open", e.toString());
            return false;
        }
    }


    public boolean openAll() {
        return openAll("");
    }


    /**
     * WhereClause must include the WHERE keyword itself and is concatenated into the SQL as is; an
     * empty string defaults to Q.ID>0, and null throws inside the try, so it is logged and false
     * returned. Rows are listed newest ENTRY_TIME first as new Record objects, while record stays
     * cleared.
     */
    public boolean openAll(String WhereClause) {
        try {
            recordsList.clear();
            record.clear();

            if (WhereClause.equals("")) WhereClause = " WHERE Q.ID>0 ";

            String sql = getSelectionSQL()+" "+WhereClause + " GROUP BY Q.ID ORDER BY Q.ENTRY_TIME DESC";
            final Cursor r = Db.rawQuery(sql,null);
            try {
                if (r != null && r.getCount() > 0) {
                    // A fresh cursor starts before the first row, so moveToNext visits every row,
                    // including the first.
                    while (r.moveToNext()) {
                        recordsList.add(Record.from(r));
                    }
                } else {
                    return false;
                }
            } finally {
                if (r != null) r.close();
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG + ".openAll", e.toString());
            return false;
        }
    }



    /**
     * Saves the shared record, whose ID is updated in place after an insert.
     */
    public int save() {
        try {
            return save(record);
        }
        catch (Exception e) {
           Log.e(TAG + ".save", e.toString());
           return 0;
        }
    }

    /**
     * An ID above 0 means the row exists and is updated; otherwise it is inserted and the returned
     * row id stored. A failed insert returns -1, so record.ID becomes -1 and a later save would
     * try to insert again.
     */
    public int save(final Record record) {
        try {

            final ContentValues cv = new ContentValues();
            cv.put("REMINDER_SRC", record.REMINDER_SRC);
            cv.put("REMINDER_ID", record.REMINDER_ID);
            cv.put("ENTRY_TIME", DateUtils.getDateTimeStr(record.ENTRY_TIME));

            if (record.ID > 0) {
                Db.update(tableName, cv, "ID=?", new String[]{String.valueOf(record.ID)});
            } else {
                // keyField is passed as the null-column hack so an insert with no values still has
                // a column to name.
                record.ID = (int) Db.insert(tableName, keyField, cv);
            }

            return record.ID;
        }
        catch (Exception e) {
            Log.e(TAG+".save",e.toString());
            return 0;
        }
    }

    /**
     * Rows are saved one at a time with no transaction, so rows written before a failure stay
     * written.
     */
    public boolean saveAll() {
        try {
            for (int i=0;i<recordsList.size();i++) {
                // save sets the ID on insert itself. A failed save stops the loop and this
                // returns false.
                if (save(recordsList.get(i)) <= 0) return false;
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG+".saveAll",e.toString());
            return false;
        }
    }

    /**
     * Overwrites the shared record's ID before deleting, so record no longer matches what was
     * loaded.
     */
    public boolean delete(final int ID, final boolean ask, final Runnable runnable) {
        record.ID = ID;
        return delete(ask, runnable);
    }

    /**
     * With ask set, this returns true as soon as the dialog is shown; the delete and runnable only
     * happen later if Yes is pressed, and No does nothing. Without ask, runnable runs only after a
     * successful delete.
     */
    public boolean delete(final boolean ask, final Runnable runnable) {
        try {

            if (ask) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (delete()) {
                                    if (runnable != null) runnable.run();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no,null)
                        .show();
            } else {
                if (delete()) {
                    if (runnable != null) runnable.run();
                } else return false;
            }
            return true;
        }
        catch (Exception e) {
           Log.e(TAG+".delete",e.toString());
           return false;
        }
    }

    /**
     * True only means the call did not throw; the number of rows removed is not checked, so a
     * missing ID still gives true.
     */
    public boolean delete() {
        try {
            Db.delete(tableName,"ID=?",new String[]{String.valueOf(record.ID)});
            return true;
        }
        catch (Exception e) {
           Log.e(TAG+".delete",e.toString());
           return false;
        }
    }
    /**
     * Removes every row with this REMINDER_ID, not just one.
     */
    public boolean deleteBy(final int REMINDER_ID) {
        try {
            Db.delete(tableName,"REMINDER_ID=?",new String[]{String.valueOf(REMINDER_ID)});
            return true;
        }
        catch (Exception e) {
            Log.e(TAG+".delete",e.toString());
            return false;
        }
    }


    /**
     * An empty where clause with null arguments deletes every row of the table.
     */
    public boolean deleteAll() {
        try {
            Db.delete(tableName,"",null);
            return true;
        }
        catch (Exception e) {
           Log.e(TAG+".delete",e.toString());
           return false;
        }
    }


}
