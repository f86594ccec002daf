/*
 * Maps rows of the DatabaseMM.TBL_TEMPLATE_MILESTONE_ITEMS table to Record objects and back,
 * through a SQLiteDatabase handed in by the caller. The open methods first clear, then fill, two
 * pieces of shared state: the single `record` and `recordsList`. open loads one row by ID into
 * `record`, while openEvents and openNextEvents load all rows for an MID (and optionally a
 * PARENT_ID) into the list in ID order. save updates a Record when its ID is above zero and
 * inserts it otherwise; saveAll stamps a PARENT_ID on each listed Record before saving it. Rows
 * are deleted either by the ID held in `record`, optionally behind a Yes/No dialog built on the
 * Context, or in bulk by MID.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes;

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

public class TemplateMilestoneItems {
    /**
     * Holds the class's toString() text, for example "class ...TemplateMilestoneItems"; each log
     * call appends the method name to it.
     */
    private final String TAG = this.getClass().toString();
    private Context context;
    /**
     * Every query and write in this class goes through this handle; no method here opens or closes
     * it.
     */
    private SQLiteDatabase Db;
    private String tableName;
    private String keyField;

    /**
     * A new Record has ID 0, which save treats as not yet stored; its strings start as "" or
     * "D"/"F" and its other ints as 0.
     */
    public static class Record  {
        public int ID = 0;
        public int PARENT_ID = 0;
        public int MID = 0;
        public String ITEM_TYPE="";
        public String ITEM_NAME="";
        public String DESCRIPTION="";
        public String ITEM_AFTER_TYPE = "D"; //Hours, Days, Weeks, Months, Years etc.,
        public int ITEM_AFTER = 0;
        public String ALERT_BEFORE_TYPE="D";
        public int ALERT_BEFORE = 0;

        public String INCOMPLETE_REMINDER="F";
        public String INCOMPLETE_AFTER_TYPE="D";
        public int INCOMPLETE_AFTER=0;

        public String FAILURE_REMINDER="F";
        public String FAILURE_AFTER_TYPE="D";
        public int FAILURE_AFTER=0;

        public String DOCTOR_REMINDER="F";
        public String DOCTOR_REMINDER_AFTER_TYPE= "D";
        public int DOCTOR_REMINDER_AFTER=0;


        /**
         * Resets every field to the same defaults a new Record gets, and returns this so the call
         * can be chained.
         */
        public Record clear(){
            ID =0;
            PARENT_ID = 0;
            MID=0;
            ITEM_TYPE="";
            ITEM_NAME="";
            DESCRIPTION="";
            ITEM_AFTER_TYPE="D";
            ITEM_AFTER=0;
            ALERT_BEFORE_TYPE="D";
            ALERT_BEFORE=0;

            INCOMPLETE_REMINDER="F";
            INCOMPLETE_AFTER_TYPE="D";
            INCOMPLETE_AFTER=0;

            FAILURE_REMINDER="F";
            FAILURE_AFTER_TYPE="D";
            FAILURE_AFTER=0;

            DOCTOR_REMINDER="F";
            DOCTOR_REMINDER_AFTER_TYPE= "D";
            DOCTOR_REMINDER_AFTER=0;

            return this;
        }
        /**
         * Copies field by field into a new object, so setting a field on the copy leaves the
         * source unchanged. Because ID is copied too, saving a copy whose ID is above zero updates
         * the source's row rather than inserting a new one.
         */
        public static Record from(Record source){
            Record copy = new Record();
            copy.ID = source.ID;
            copy.PARENT_ID = source.PARENT_ID;
            copy.MID = source.MID;
            copy.ITEM_TYPE=source.ITEM_TYPE;
            copy.ITEM_NAME=source.ITEM_NAME;
            copy.DESCRIPTION=source.DESCRIPTION;
            copy.ITEM_AFTER_TYPE = source.ITEM_AFTER_TYPE; //Hours, Days, Weeks, Months, Years etc.,
            copy.ITEM_AFTER = source.ITEM_AFTER;
            copy.ALERT_BEFORE_TYPE= source.ALERT_BEFORE_TYPE;
            copy.ALERT_BEFORE = source.ALERT_BEFORE;

            copy.INCOMPLETE_REMINDER=source.INCOMPLETE_REMINDER;
            copy.INCOMPLETE_AFTER_TYPE=source.INCOMPLETE_AFTER_TYPE;
            copy.INCOMPLETE_AFTER=source.INCOMPLETE_AFTER;

            copy.FAILURE_REMINDER=source.FAILURE_REMINDER;
            copy.FAILURE_AFTER_TYPE= source.FAILURE_AFTER_TYPE;
            copy.FAILURE_AFTER=source.FAILURE_AFTER;

            copy.DOCTOR_REMINDER=source.DOCTOR_REMINDER;
            copy.DOCTOR_REMINDER_AFTER_TYPE= source.DOCTOR_REMINDER_AFTER_TYPE;
            copy.DOCTOR_REMINDER_AFTER=source.DOCTOR_REMINDER_AFTER;
            return copy;
        }
        /**
         * Reads the cursor's current row by column name, so the cursor must be positioned on a row
         * and its query must include all 19 columns read here, as getSelectionSQL does.
         */
        public void set(Cursor cursor){
            this.ID = cursor.getInt(cursor.getColumnIndex("ID"));
            this.PARENT_ID = cursor.getInt(cursor.getColumnIndex("PARENT_ID"));
            this.MID=cursor.getInt(cursor.getColumnIndex("MID"));
            this.ITEM_TYPE=cursor.getString(cursor.getColumnIndex("ITEM_TYPE"));
            this.ITEM_NAME=cursor.getString(cursor.getColumnIndex("ITEM_NAME"));
            this.DESCRIPTION=cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
            this.ITEM_AFTER_TYPE=cursor.getString(cursor.getColumnIndex("ITEM_AFTER_TYPE"));
            this.ITEM_AFTER=cursor.getInt(cursor.getColumnIndex("ITEM_AFTER"));
            this.ALERT_BEFORE_TYPE=cursor.getString(cursor.getColumnIndex("ALERT_BEFORE_TYPE"));
            this.ALERT_BEFORE=cursor.getInt(cursor.getColumnIndex("ALERT_BEFORE"));

            this.INCOMPLETE_REMINDER=cursor.getString(cursor.getColumnIndex("INCOMPLETE_REMINDER"));
            this.INCOMPLETE_AFTER_TYPE=cursor.getString(cursor.getColumnIndex("INCOMPLETE_AFTER_TYPE"));
            this.INCOMPLETE_AFTER=cursor.getInt(cursor.getColumnIndex("INCOMPLETE_AFTER"));

            this.FAILURE_REMINDER=cursor.getString(cursor.getColumnIndex("FAILURE_REMINDER"));
            this.FAILURE_AFTER_TYPE=cursor.getString(cursor.getColumnIndex("FAILURE_AFTER_TYPE"));
            this.FAILURE_AFTER=cursor.getInt(cursor.getColumnIndex("FAILURE_AFTER"));

            this.DOCTOR_REMINDER=cursor.getString(cursor.getColumnIndex("DOCTOR_REMINDER"));
            this.DOCTOR_REMINDER_AFTER_TYPE=cursor.getString(cursor.getColumnIndex("DOCTOR_REMINDER_AFTER_TYPE"));
            this.DOCTOR_REMINDER_AFTER=cursor.getInt(cursor.getColumnIndex("DOCTOR_REMINDER_AFTER"));
        }
        /**
         * Builds a fresh Record on each call, so list entries filled this way share no state with
         * each other or with `record`.
         */
        public static Record from(Cursor cursor){
            Record r = new Record();
            r.set(cursor);
            return r;
        }
    }
    /**
     * This is reused by open, save() and delete(); the field is final, so only its contents change
     * between calls, never the object.
     */
    public final Record record = new Record();
    public final ArrayList<Record> recordsList = new ArrayList<>();

    public TemplateMilestoneItems(Context c, SQLiteDatabase db){
        this.context = c;
        Db = db;
        tableName =  DatabaseMM.TBL_TEMPLATE_MILESTONE_ITEMS;
        keyField = "ID";
    }
    /**
     * Selects the same 19 columns that Record.set reads, so a column added to one must be added to
     * the other; the trailing space lets callers append a WHERE clause directly.
     */
    private String getSelectionSQL(){
        return "SELECT ID,PARENT_ID,MID,ITEM_TYPE,ITEM_NAME,ITEM_AFTER_TYPE,ITEM_AFTER,ALERT_BEFORE_TYPE,ALERT_BEFORE,INCOMPLETE_REMINDER,INCOMPLETE_AFTER_TYPE," +
                "INCOMPLETE_AFTER,FAILURE_REMINDER,FAILURE_AFTER_TYPE,FAILURE_AFTER,DOCTOR_REMINDER,DOCTOR_REMINDER_AFTER_TYPE,DOCTOR_REMINDER_AFTER,DESCRIPTION  FROM " + tableName + " ";
    }
    public boolean open(int id){
        Cursor cursor;
        try{
            // Clearing before the query means a miss or an exception leaves the list empty and
            // `record` at ID 0, so a following save() inserts a new row instead of updating one.
            recordsList.clear();
            record.clear();
            cursor = Db.rawQuery(getSelectionSQL() + " WHERE ID=? ", new String[]{String.valueOf(id)});
            if (cursor!=null) {
                try {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            record.set(cursor);
                            // The list holds the same object as `record`, so later edits to
                            // `record` also show up in recordsList.get(0).
                            recordsList.add(record);
                        }else{
                            return false;
                        }
                    }else{
                        return false;
                    }
                }catch (Throwable th){
                    // The finally block closes the cursor on every path, including the early false
                    // returns; a rethrown Exception reaches the outer catch, which logs it and
                    // returns false.
                    throw th;
                }finally {
                    if(cursor!=null)
                        cursor.close();
                }
            }else{
                return false;
            }
        }catch(Exception e){
            Log.e(TAG + ".open", e.toString());
            return false;
        }
        return true;
    }
    public boolean openEvents(int milestoneID){
        Cursor cursor;
        try{
            recordsList.clear();
            record.clear();
            // The cursor starts before the first row, so moveToNext visits each row exactly once;
            // `record` stays cleared and only the list is filled.
            cursor = Db.rawQuery(getSelectionSQL() + " WHERE MID=? ORDER BY ID", new String[]{""+milestoneID});
            if (cursor!=null) {
                try {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            recordsList.add(Record.from(cursor));
                        }
                    } else {
                        // An MID with no rows returns false, the same result as a query error; the
                        // two cases are told apart only by the log.
                        return false;
                    }
                } catch (Throwable th) {
                    throw th;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }else{
                return false;
            }
        }catch(Exception e){
            Log.e(TAG + ".openEvents", e.toString());
            return false;
        }
        return true;
    }
    public boolean openNextEvents(int milestoneID, int parentID){
        Cursor cursor;
        try{
            recordsList.clear();
            record.clear();
            // Narrows openEvents by PARENT_ID as well; for example, (3, 5) loads only the rows
            // with MID 3 and PARENT_ID 5, in ascending ID.
            cursor = Db.rawQuery(getSelectionSQL() + " WHERE MID=? AND PARENT_ID=? ORDER BY ID", new String[]{""+milestoneID, ""+parentID});
            if (cursor!=null) {
                try {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            recordsList.add(Record.from(cursor));
                        }
                    } else {
                        return false;
                    }
                } catch (Throwable th) {
                    throw th;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }else{
                return false;
            }
        }catch(Exception e){
            Log.e(TAG + ".openNextEvents", e.toString());
            return false;
        }
        return true;
    }
    public boolean save() {
        // After an insert, record.ID holds the new row ID, so calling save() again updates that
        // same row.
        return save(this.record);
    }
    public boolean save(Record item) {
        try {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            // ID is not put into the values, so the database assigns it on insert and an update
            // leaves the row's ID unchanged.
            values.put("PARENT_ID", item. PARENT_ID);
            values.put("MID", item. MID);
            values.put("ITEM_TYPE", item.ITEM_TYPE);
            values.put("ITEM_NAME", item.ITEM_NAME);
            values.put("DESCRIPTION", item.DESCRIPTION);
            values.put("ITEM_AFTER_TYPE", item.ITEM_AFTER_TYPE);
            values.put("ITEM_AFTER", item.ITEM_AFTER);
            values.put("ALERT_BEFORE_TYPE", item.ALERT_BEFORE_TYPE);
            values.put("ALERT_BEFORE", item.ALERT_BEFORE);
            values.put("INCOMPLETE_REMINDER", item.INCOMPLETE_REMINDER);
            values.put("INCOMPLETE_AFTER_TYPE", item.INCOMPLETE_AFTER_TYPE);
            values.put("INCOMPLETE_AFTER", item.INCOMPLETE_AFTER);
            values.put("FAILURE_REMINDER", item.FAILURE_REMINDER);
            values.put("FAILURE_AFTER_TYPE", item.FAILURE_AFTER_TYPE);
            values.put("FAILURE_AFTER", item.FAILURE_AFTER);
            values.put("DOCTOR_REMINDER", item.DOCTOR_REMINDER);
            values.put("DOCTOR_REMINDER_AFTER_TYPE", item.DOCTOR_REMINDER_AFTER_TYPE);
            values.put("DOCTOR_REMINDER_AFTER", item.DOCTOR_REMINDER_AFTER);

            // IDs of zero or less mean not yet stored, so the row is inserted and its new ID
            // written back into item. True means no exception was thrown and an insert got a row; it
            // does not show that an update matched a row.
            if (item.ID >0) {
                Db.update(tableName, values,  "ID=?", new String[]{""+item.ID});
            } else {
                long newRowId = Db.insert(tableName, "ID", values);
                // insert returns -1 on failure, which keeps ID at or below zero, so the next save
                // inserts again, and this one returns false. The int cast wraps row IDs past
                // 2147483647 to negative values.
                item.ID = (int) newRowId;
                if (newRowId == -1)
                    return false;
            }
            return true;
        }catch(Exception e){
            Log.e(TAG + ".save",e.toString());
            return false;
        }
    }
    /**
     * Each listed Record gets PARENT_ID pID and is then updated or inserted according to its own
     * ID. For example, with pID 7 and records whose IDs are 0 and 12, the first is inserted and
     * receives its new ID, and row 12 is updated; both end with PARENT_ID 7.
     */
    public boolean saveAll(int pID) {
        int i;
        try{
            for(i=0;i<recordsList.size();i++){
                recordsList.get(i).PARENT_ID = pID;
                save(recordsList.get(i));
            }
            return true;
        }catch(Exception e){
            Log.e(TAG + ".saveAll",e.toString());
            return false;
        }
    }

    /**
     * Only record.ID is overwritten; the other fields of `record` keep whatever they held.
     */
    public boolean delete(int id, boolean confirm, final Runnable afterDelete) {
        this.record.ID = id;
        return delete(confirm, afterDelete);
    }

    public boolean delete( boolean confirm, final Runnable afterDelete) {
        try{
            if(confirm){
                // With confirm, the row is deleted later, in the Yes handler. Choosing No deletes
                // nothing and afterDelete never runs.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            // This runs when Yes is clicked and reads record.ID at that moment, so
                            // changing record.ID between showing the dialog and the click deletes
                            // the newer ID.
                            public void onClick(DialogInterface dialog, int which) {
                                if (delete()){
                                    if(afterDelete!=null)
                                        afterDelete.run();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null).show();
                return true;
            }else{
                // afterDelete runs only after a delete that raised no exception.
                if (delete()){
                    if(afterDelete!=null)
                        afterDelete.run();
                    return true;
                }
            }
        }catch(Exception e){
            Log.e(TAG + ".delete",e.toString());
        }
        return false;
    }

    /**
     * Deletes by the current record.ID. The row count from Db.delete is not read, so this returns
     * true even when no row had that ID.
     */
    public boolean delete(){
        try {
            Db.delete(tableName, "ID=?", new String[]{"" + record.ID});
            return true;
        }catch(Exception e){
            Log.e(TAG + ".delete",e.toString());
            return false;
        }
    }
    /**
     * Removes every row with this MID in one statement; `record` and recordsList are left as they
     * were.
     */
    public boolean deleteAll(int mID) {
        try{
            Db.delete(tableName, "MID=?", new String[]{""+mID});
            return true;
        }catch(Exception e){
            Log.e(TAG + ".delete",e.toString());
            return false;
        }
    }
}
