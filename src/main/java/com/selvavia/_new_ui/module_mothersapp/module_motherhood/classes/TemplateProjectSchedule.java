/*
 * Reads, writes and deletes rows of the template project schedule table through a caller-supplied
 * SQLiteDatabase, mapping each row onto a mutable Record. Each open method first clears the shared
 * record and recordsList and then fills them. open loads one row by ID into the shared record,
 * while openEvents and openNextEvents load new Record objects filtered by PRID, and by PID as well
 * for openNextEvents. save updates a record when its ID is positive and inserts it otherwise, and
 * saveAll restamps PRID on each listed record before saving it. Deletes act on the shared record's
 * ID, optionally after a yes/no dialog built from the stored Context, or on a whole PRID.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

/**
 * Each instance holds one working record plus a list, and both are reused across calls, so every
 * open call replaces the results of the previous one.
 */
public class TemplateProjectSchedule {

    /**
     * Holds the runtime class name, which is joined with a method suffix such as ".open" to tag
     * each log entry.
     */
    private final String TAG = this.getClass().toString();

    private Context context;
    /**
     * The caller owns this handle: the class only queries and writes through it and does not open
     * or close it.
     */
    private SQLiteDatabase Db;
    private String tableName;
    /**
     * Used as the WHERE column for update and for single-row delete, and passed as the null-column
     * argument of insert.
     */
    private String keyField;

    /**
     * The shared working row: open fills it, and save() and delete() without a record argument act
     * on it. The reference is final, so its fields are overwritten in place rather than the object
     * being replaced.
     */
    public final Record record;
    /**
     * Cleared at the start of every open method. open adds the shared record itself, the other
     * open methods add fresh objects, and saveAll iterates it.
     */
    public final ArrayList<Record> recordsList;

    public TemplateProjectSchedule(Context context, SQLiteDatabase Db){
        this.record     = new Record();
        this.recordsList= new ArrayList<>();

        this.context    = context;
        this.Db         = Db;
        this.tableName  = DatabaseMM.TBL_TEMPLATE_PROJECT_SCHEDULE;
        this.keyField   = "ID";
    }

    /**
     * Selects every stored column of t1, plus PID_NAME: the EVENT_NAME of the row whose ID equals
     * t1.PID, found through a LEFT JOIN of the table with itself. The t1.PID>0 condition leaves
     * rows without a parent unmatched, and IFNULL turns the missing name into ''. For example, a
     * row with PID 5 gets the name of row 5, and a row with PID 0 gets ''. The column aliases here
     * are the names the cursor lookups below depend on.
     */
    private String getSelectionSQL(){
        return "SELECT " +
                "t1.ID," +
                "t1.PRID," +
                "t1.PID," +
                "t1.EVENT_NAME," +
                "t1.DESCRIPTION," +
                "t1.EVENT_AFTER_TYPE," +
                "t1.EVENT_AFTER," +
                "t1.ALERT_BEFORE_TYPE," +
                "t1.ALERT_BEFORE," +
                "t1.INCOMPLETE_REMINDER," +
                "t1.INCOMPLETE_AFTER_TYPE," +
                "t1.INCOMPLETE_AFTER," +
                "t1.FAILURE_REMINDER," +
                "t1.FAILURE_AFTER_TYPE," +
                "t1.FAILURE_AFTER," +
                "t1.DOCTOR_REMINDER," +
                "t1.DOCTOR_REMINDER_AFTER_TYPE," +
                "t1.DOCTOR_REMINDER_AFTER, " +
                "IFNULL(t2.EVENT_NAME,'') PID_NAME " +
                "FROM "+tableName+" t1 " +
                "LEFT JOIN "+tableName+" t2 ON t2.ID=t1.PID AND t1.PID>0 ";
    }

    /**
     * Loads the row whose ID equals id into the shared record and makes it the only list entry.
     * Returns true only when a row was found; on a miss the record stays at its defaults and the
     * list stays empty. A null cursor or a thrown exception (which is logged) also yields false.
     */
    public boolean open(int id){
        try {
            Cursor c;
            this.recordsList.clear();
            this.record.clear();

            // The id is bound as a query argument rather than concatenated into the SQL text.
            String SQL = this.getSelectionSQL()+" WHERE t1.ID=? ";

            c = this.Db.rawQuery(SQL, new String[]{String.valueOf(id)});
            if (c != null) {
                try {
                    // On an empty result both tests fail, so the method takes the false branch
                    // without reading any column.
                    if (c.getCount() > 0 && c.moveToFirst()) {

                        // Each getColumnIndex call looks the column up by its name in
                        // getSelectionSQL, so renaming or dropping a column there requires the
                        // same change in every mapping block.
                        this.record.ID                               = c.getInt(c.getColumnIndex("ID"));
                        this.record.PRID                             = c.getInt(c.getColumnIndex("PRID"));
                        this.record.PID                              = c.getInt(c.getColumnIndex("PID"));
                        this.record.PID_NAME                         = c.getString(c.getColumnIndex("PID_NAME"));
                        this.record.EVENT_NAME                       = c.getString(c.getColumnIndex("EVENT_NAME"));
                        this.record.DESCRIPTION                      = c.getString(c.getColumnIndex("DESCRIPTION"));
                        this.record.EVENT_AFTER_TYPE                 = c.getString(c.getColumnIndex("EVENT_AFTER_TYPE"));
                        this.record.EVENT_AFTER                      = c.getInt(c.getColumnIndex("EVENT_AFTER"));
                        this.record.ALERT_BEFORE_TYPE                = c.getString(c.getColumnIndex("ALERT_BEFORE_TYPE"));
                        this.record.ALERT_BEFORE                     = c.getInt(c.getColumnIndex("ALERT_BEFORE"));
                        this.record.INCOMPLETE_REMINDER              = c.getString(c.getColumnIndex("INCOMPLETE_REMINDER"));
                        this.record.INCOMPLETE_AFTER_TYPE            = c.getString(c.getColumnIndex("INCOMPLETE_AFTER_TYPE"));
                        this.record.INCOMPLETE_AFTER                 = c.getInt(c.getColumnIndex("INCOMPLETE_AFTER"));
                        this.record.FAILURE_REMINDER                 = c.getString(c.getColumnIndex("FAILURE_REMINDER"));
                        this.record.FAILURE_AFTER_TYPE               = c.getString(c.getColumnIndex("FAILURE_AFTER_TYPE"));
                        this.record.FAILURE_AFTER                    = c.getInt(c.getColumnIndex("FAILURE_AFTER"));
                        this.record.DOCTOR_REMINDER                  = c.getString(c.getColumnIndex("DOCTOR_REMINDER"));
                        this.record.DOCTOR_REMINDER_AFTER_TYPE       = c.getString(c.getColumnIndex("DOCTOR_REMINDER_AFTER_TYPE"));
                        this.record.DOCTOR_REMINDER_AFTER            = c.getInt(c.getColumnIndex("DOCTOR_REMINDER_AFTER"));

                        // The shared record object itself is added, not a copy, so
                        // recordsList.get(0) and record are the same object and an edit to one
                        // shows in the other.
                        this.recordsList.add(this.record);
                    } else {
                        // Returning from inside the try still runs the finally block, so the
                        // cursor is closed on this path too.
                        return false;
                    }

                }finally {
                    c.close();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG + ".open", e.toString());
            return false;
        }
    }

    /**
     * Loads every row with the given PRID in ascending ID order, each into a new Record, and
     * leaves the shared record at its defaults. Returns false when no row matches, when the cursor
     * is null, or on a logged exception.
     */
    public boolean openEvents(int prid){
        try {
            Cursor c;
            this.recordsList.clear();
            this.record.clear();

            String SQL = this.getSelectionSQL()+" WHERE t1.PRID=? ORDER BY t1.ID";

            c = this.Db.rawQuery(SQL, new String[]{String.valueOf(prid)});
            if (c != null) {
                try {
                    if (c.getCount() > 0){
                        // A fresh cursor starts before the first row, so the first moveToNext
                        // lands on row 0 and the loop visits every row exactly once.
                        while (c.moveToNext()) {

                            // This local variable shadows the record field; each row gets its own
                            // object, so list entries do not share state with each other or with
                            // the field.
                            Record record = new Record();
                            record.ID                               = c.getInt(c.getColumnIndex("ID"));
                            record.PRID                             = c.getInt(c.getColumnIndex("PRID"));
                            record.PID                              = c.getInt(c.getColumnIndex("PID"));
                            record.PID_NAME                         = c.getString(c.getColumnIndex("PID_NAME"));
                            record.EVENT_NAME                       = c.getString(c.getColumnIndex("EVENT_NAME"));
                            record.DESCRIPTION                      = c.getString(c.getColumnIndex("DESCRIPTION"));
                            record.EVENT_AFTER_TYPE                 = c.getString(c.getColumnIndex("EVENT_AFTER_TYPE"));
                            record.EVENT_AFTER                      = c.getInt(c.getColumnIndex("EVENT_AFTER"));
                            record.ALERT_BEFORE_TYPE                = c.getString(c.getColumnIndex("ALERT_BEFORE_TYPE"));
                            record.ALERT_BEFORE                     = c.getInt(c.getColumnIndex("ALERT_BEFORE"));
                            record.INCOMPLETE_REMINDER              = c.getString(c.getColumnIndex("INCOMPLETE_REMINDER"));
                            record.INCOMPLETE_AFTER_TYPE            = c.getString(c.getColumnIndex("INCOMPLETE_AFTER_TYPE"));
                            record.INCOMPLETE_AFTER                 = c.getInt(c.getColumnIndex("INCOMPLETE_AFTER"));
                            record.FAILURE_REMINDER                 = c.getString(c.getColumnIndex("FAILURE_REMINDER"));
                            record.FAILURE_AFTER_TYPE               = c.getString(c.getColumnIndex("FAILURE_AFTER_TYPE"));
                            record.FAILURE_AFTER                    = c.getInt(c.getColumnIndex("FAILURE_AFTER"));
                            record.DOCTOR_REMINDER                  = c.getString(c.getColumnIndex("DOCTOR_REMINDER"));
                            record.DOCTOR_REMINDER_AFTER_TYPE       = c.getString(c.getColumnIndex("DOCTOR_REMINDER_AFTER_TYPE"));
                            record.DOCTOR_REMINDER_AFTER            = c.getInt(c.getColumnIndex("DOCTOR_REMINDER_AFTER"));

                            this.recordsList.add(record);
                        }
                    } else {
                        return false;
                    }

                }finally {
                    c.close();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG + ".openEvents", e.toString());
            return false;
        }
    }

    /**
     * Same as openEvents, but keeps only rows whose PID equals pid, i.e. rows that name row pid as
     * their parent in the join. For example, openNextEvents(3, 7) returns the PRID 3 rows whose
     * PID is 7, ordered by ID, and pid 0 returns the PRID 3 rows that have no parent.
     */
    public boolean openNextEvents(int prid, int pid){
        try {
            Cursor c;
            this.recordsList.clear();
            this.record.clear();

            String SQL = this.getSelectionSQL()+" WHERE t1.PRID=? AND t1.PID=? ORDER BY t1.ID";

            c = this.Db.rawQuery(SQL, new String[]{String.valueOf(prid), String.valueOf(pid)});
            if (c != null) {
                try {
                    if (c.getCount() > 0){
                        while (c.moveToNext()) {

                            Record record = new Record();
                            record.ID                               = c.getInt(c.getColumnIndex("ID"));
                            record.PRID                             = c.getInt(c.getColumnIndex("PRID"));
                            record.PID                              = c.getInt(c.getColumnIndex("PID"));
                            record.PID_NAME                         = c.getString(c.getColumnIndex("PID_NAME"));
                            record.EVENT_NAME                       = c.getString(c.getColumnIndex("EVENT_NAME"));
                            record.DESCRIPTION                      = c.getString(c.getColumnIndex("DESCRIPTION"));
                            record.EVENT_AFTER_TYPE                 = c.getString(c.getColumnIndex("EVENT_AFTER_TYPE"));
                            record.EVENT_AFTER                      = c.getInt(c.getColumnIndex("EVENT_AFTER"));
                            record.ALERT_BEFORE_TYPE                = c.getString(c.getColumnIndex("ALERT_BEFORE_TYPE"));
                            record.ALERT_BEFORE                     = c.getInt(c.getColumnIndex("ALERT_BEFORE"));
                            record.INCOMPLETE_REMINDER              = c.getString(c.getColumnIndex("INCOMPLETE_REMINDER"));
                            record.INCOMPLETE_AFTER_TYPE            = c.getString(c.getColumnIndex("INCOMPLETE_AFTER_TYPE"));
                            record.INCOMPLETE_AFTER                 = c.getInt(c.getColumnIndex("INCOMPLETE_AFTER"));
                            record.FAILURE_REMINDER                 = c.getString(c.getColumnIndex("FAILURE_REMINDER"));
                            record.FAILURE_AFTER_TYPE               = c.getString(c.getColumnIndex("FAILURE_AFTER_TYPE"));
                            record.FAILURE_AFTER                    = c.getInt(c.getColumnIndex("FAILURE_AFTER"));
                            record.DOCTOR_REMINDER                  = c.getString(c.getColumnIndex("DOCTOR_REMINDER"));
                            record.DOCTOR_REMINDER_AFTER_TYPE       = c.getString(c.getColumnIndex("DOCTOR_REMINDER_AFTER_TYPE"));
                            record.DOCTOR_REMINDER_AFTER            = c.getInt(c.getColumnIndex("DOCTOR_REMINDER_AFTER"));

                            this.recordsList.add(record);
                        }
                    } else {
                        return false;
                    }

                }finally {
                    c.close();
                }
                return true;
            }
            return false;
        } catch (Exception e) {
            Log.e(TAG + ".openNextEvents", e.toString());
            return false;
        }
    }

    /**
     * Saves the shared record, so after open(id) this writes any edits back to that same row.
     */
    public boolean save(){
        return this.save(this.record);
    }

    /**
     * Writes every stored column except ID. The record is updated when its ID is positive and
     * inserted otherwise. The row count returned by update is not inspected, so the update path
     * returns true whether or not a row had that ID; false comes only from a failed insert or a
     * logged exception.
     */
    public boolean save(final Record record){
        try {
            // PID_NAME is left out because it exists only as the result of the join and has no
            // column of its own.
            ContentValues cv = new ContentValues();
                cv.put("PRID", record.PRID);
                cv.put("PID", record.PID);
                cv.put("EVENT_NAME", record.EVENT_NAME);
                cv.put("DESCRIPTION", record.DESCRIPTION);
                cv.put("EVENT_AFTER_TYPE", record.EVENT_AFTER_TYPE);
                cv.put("EVENT_AFTER", record.EVENT_AFTER);
                cv.put("ALERT_BEFORE_TYPE", record.ALERT_BEFORE_TYPE);
                cv.put("ALERT_BEFORE", record.ALERT_BEFORE);
                cv.put("INCOMPLETE_REMINDER", record.INCOMPLETE_REMINDER);
                cv.put("INCOMPLETE_AFTER_TYPE", record.INCOMPLETE_AFTER_TYPE);
                cv.put("INCOMPLETE_AFTER", record.INCOMPLETE_AFTER);
                cv.put("FAILURE_REMINDER", record.FAILURE_REMINDER);
                cv.put("FAILURE_AFTER_TYPE", record.FAILURE_AFTER_TYPE);
                cv.put("FAILURE_AFTER", record.FAILURE_AFTER);
                cv.put("DOCTOR_REMINDER", record.DOCTOR_REMINDER);
                cv.put("DOCTOR_REMINDER_AFTER_TYPE", record.DOCTOR_REMINDER_AFTER_TYPE);
                cv.put("DOCTOR_REMINDER_AFTER", record.DOCTOR_REMINDER_AFTER);

            // An ID of 0 or below marks a record that has not been stored yet.
            if (record.ID > 0){
                this.Db.update(this.tableName, cv, this.keyField + "=?", new String[]{String.valueOf(record.ID)});
            }else{
                // The row id returned by insert() is written back into record.ID, so a later save
                // of the same object updates it instead of inserting again. insert() returns -1
                // when it fails, and that value is stored too and fails the save.
                record.ID = (int) this.Db.insert(this.tableName, this.keyField, cv);
                if (record.ID == -1)
                    return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".save", e.toString());
            return false;
        }
    }

    /**
     * Stamps prid onto each listed record and saves it. Records with a positive ID are updated,
     * and records with ID 0 are inserted and receive their new IDs in place. For example, if both
     * entries have ID 0, saveAll(2) inserts two rows with PRID 2. The result of each individual
     * save is ignored, so a failure is only logged by save and the method still returns true.
     */
    public boolean saveAll(int prid){
        try {
            for (int i = 0; i < this.recordsList.size(); i++) {
                this.recordsList.get(i).PRID = prid;
                this.save(this.recordsList.get(i));
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".saveAll", e.toString());
            return false;
        }
    }

    /**
     * Only the shared record's ID is set before delegating; its other fields keep whatever values
     * they had.
     */
    public boolean delete(int id, boolean confirm, final Runnable runnable) {
        this.record.ID = id;
        return this.delete(confirm, runnable);
    }

    /**
     * With confirm set, the method shows the dialog and returns true as soon as it is shown,
     * before the user answers; the deletion and runnable run only if Yes is pressed. Without
     * confirm, it deletes at once and returns true, running runnable, only when delete() succeeds.
     * Any exception is logged and gives false.
     */
    public boolean delete(boolean confirm, final Runnable runnable) {
        try {
            if (confirm){
                // AlertDialog.Builder needs a Context able to show a dialog window, such as an
                // Activity, so this path depends on what was passed to the constructor.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // record.ID is read when Yes is clicked, not when delete was
                                // called. If another open call changes the shared record while the
                                // dialog is up, the row with the new ID is the one removed.
                                if (delete()) {
                                    if (runnable != null) {
                                        runnable.run();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null).show();
                return true;
            }else{
                if (this.delete()) {
                    if (runnable != null) {
                        runnable.run();
                    }
                    return true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG + ".delete", e.toString());
        }
        return false;
    }

    /**
     * Removes the row whose ID equals the shared record's ID and leaves the record and list
     * unchanged. The count returned by SQLiteDatabase.delete is ignored, so the result is true
     * even when no row matched; it is false only after a logged exception.
     */
    public boolean delete() {
        try {
            this.Db.delete(this.tableName, this.keyField + "=?", new String[]{String.valueOf(this.record.ID)});
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".delete", e.toString());
            return false;
        }
    }

    /**
     * Removes every row with the given PRID in one statement and does not touch record or
     * recordsList. The result is true even when no rows matched.
     */
    public boolean deleteAll(int prid) {
        try {
            this.Db.delete(this.tableName, "PRID=?", new String[]{String.valueOf(prid)});
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".delete", e.toString());
            return false;
        }
    }

    /**
     * Mutable holder for one row, with public fields that the mapping blocks and save read and
     * write directly. The string fields start at "D" or "F" defaults, and clear() restores exactly
     * the same values.
     */
    public static class Record {
        /**
         * 0 marks a record that has not been stored yet; save inserts such a record and then
         * writes the assigned row id back here.
         */
        public int ID                               = 0;
        public int PRID                             = 0;
        public int PID                              = 0;
        /**
         * Filled only from the join in getSelectionSQL; save never writes it, so changing it has
         * no effect on the table.
         */
        public String PID_NAME                      = "";
        public String EVENT_NAME                    = "";
        public String DESCRIPTION                   = "";
        public String EVENT_AFTER_TYPE              = "D";
        public int EVENT_AFTER                      = 0;
        public String ALERT_BEFORE_TYPE             = "D";
        public int ALERT_BEFORE                     = 0;
        public String INCOMPLETE_REMINDER           = "F";
        public String INCOMPLETE_AFTER_TYPE         = "D";
        public int INCOMPLETE_AFTER                 = 0;
        public String FAILURE_REMINDER              = "F";
        public String FAILURE_AFTER_TYPE            = "D";
        public int FAILURE_AFTER                    = 0;
        public String DOCTOR_REMINDER               = "F";
        public String DOCTOR_REMINDER_AFTER_TYPE    = "D";
        public int DOCTOR_REMINDER_AFTER            = 0;

        public Record(){}

        /**
         * Resets every field to the same values as the field initializers, so a default changed in
         * one place must also be changed in the other. Returns this so calls can be chained.
         */
        public Record clear(){
            this.ID                             = 0;
            this.PRID                           = 0;
            this.PID                            = 0;
            this.PID_NAME                       = "";
            this.EVENT_NAME                     = "";
            this.DESCRIPTION                    = "";
            this.EVENT_AFTER_TYPE               = "D";
            this.EVENT_AFTER                    = 0;
            this.ALERT_BEFORE_TYPE              = "D";
            this.ALERT_BEFORE                   = 0;
            this.INCOMPLETE_REMINDER            = "F";
            this.INCOMPLETE_AFTER_TYPE          = "D";
            this.INCOMPLETE_AFTER               = 0;
            this.FAILURE_REMINDER               = "F";
            this.FAILURE_AFTER_TYPE             = "D";
            this.FAILURE_AFTER                  = 0;
            this.DOCTOR_REMINDER                = "F";
            this.DOCTOR_REMINDER_AFTER_TYPE     = "D";
            this.DOCTOR_REMINDER_AFTER          = 0;

            return this;
        }

        /**
         * Copies every field one by one; the String fields may share references, which is harmless
         * because Java strings are immutable. The copy keeps ID, so saving it updates the same row
         * unless ID is first reset to 0, in which case save inserts a new one.
         */
        public static Record from(Record record){
            Record copy = new Record();
            copy.ID                                = record.ID;
            copy.PRID                              = record.PRID;
            copy.PID                               = record.PID;
            copy.PID_NAME                          = record.PID_NAME;
            copy.EVENT_NAME                        = record.EVENT_NAME;
            copy.DESCRIPTION                       = record.DESCRIPTION;
            copy.EVENT_AFTER_TYPE                  = record.EVENT_AFTER_TYPE;
            copy.EVENT_AFTER                       = record.EVENT_AFTER;
            copy.ALERT_BEFORE_TYPE                 = record.ALERT_BEFORE_TYPE;
            copy.ALERT_BEFORE                      = record.ALERT_BEFORE;
            copy.INCOMPLETE_REMINDER               = record.INCOMPLETE_REMINDER;
            copy.INCOMPLETE_AFTER_TYPE             = record.INCOMPLETE_AFTER_TYPE;
            copy.INCOMPLETE_AFTER                  = record.INCOMPLETE_AFTER;
            copy.FAILURE_REMINDER                  = record.FAILURE_REMINDER;
            copy.FAILURE_AFTER_TYPE                = record.FAILURE_AFTER_TYPE;
            copy.FAILURE_AFTER                     = record.FAILURE_AFTER;
            copy.DOCTOR_REMINDER                   = record.DOCTOR_REMINDER;
            copy.DOCTOR_REMINDER_AFTER_TYPE        = record.DOCTOR_REMINDER_AFTER_TYPE;
            copy.DOCTOR_REMINDER_AFTER             = record.DOCTOR_REMINDER_AFTER;
            return copy;
        }
    }
}
