/*
 * Reads and writes rows of the milestone items table through one SQLiteDatabase handle, mapping
 * each row to a Record of public fields. The loading methods (hasEvent, open, openEvents) first
 * reset the shared record and recordsList. open fills record and puts that same object in the
 * list, while openEvents fills the list with new Records sorted by start date, then name. save
 * writes a Record as an update when its ID is positive and as an insert otherwise, storing the new
 * row id back on it. Deletion works from record.ID, optionally behind a confirmation dialog, and
 * deleteAll also removes the milestone's reminders and each item's logs.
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
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

public class MilestoneItems {
    /**
     * Prefixed to the method name in every error log entry, so each message shows which method
     * caught the exception.
     */
    private final String TAG = this.getClass().toString();
    private Context context;
    private SQLiteDatabase Db;
    private String tableName;
    /**
     * Used by save both in the update WHERE clause and as the nullColumnHack argument of insert.
     */
    private String keyField;

    /**
     * The working row that save() and delete() act on. It is final and reused, so clear() also
     * wipes any other reference to it, including the list entry that open adds.
     */
    public final Record record = new Record();

    /**
     * Filled by open and openEvents and emptied by every loading method; saveAll and deleteAll
     * walk it.
     */
    public final ArrayList<Record> recordsList = new ArrayList<>();

    /**
     * One table row held in public fields. The defaults are "D" for the *_TYPE fields, "F" for the
     * reminder flags, 0 for counts and ids, and "" for other text.
     */
    public static class Record {
        public int ID=0;
        public int MID=0;
        public int IID=0;
        public String ITEM_TYPE="";
        public String ITEM_NAME="";
        public String ENTRY_TIME="";
        public String START_DATE="";
        public String END_DATE="";
        public String COMPLETED_DATE="";
        public String DESCRIPTION="";
        public String ITEM_STATUS="";
        public String ALERT_BEFORE_TYPE="D";
        public int ALERT_BEFORE=0;
        public String INCOMPLETE_REMINDER="F";
        public String INCOMPLETE_AFTER_TYPE="D";
        public int INCOMPLETE_AFTER=0;
        public String FAILURE_REMINDER="F";
        public String FAILURE_AFTER_TYPE="D";
        public int FAILURE_AFTER=0;
        public String DOCTOR_REMINDER="F";
        public String DOCTOR_REMINDER_AFTER_TYPE="D";
        public int DOCTOR_REMINDER_AFTER=0;

        /**
         * Restores exactly the field-initializer defaults and returns this so calls can chain. A
         * field added to the class must be reset here as well.
         */
        public Record clear() {
            this.ID=0;
            this.MID=0;
            this.IID=0;
            this.ITEM_TYPE="";
            this.ITEM_NAME="";
            this.ENTRY_TIME="";
            this.START_DATE="";
            this.END_DATE="";
            this.COMPLETED_DATE="";
            this.DESCRIPTION="";
            this.ITEM_STATUS="";
            this.ALERT_BEFORE_TYPE="D";
            this.ALERT_BEFORE=0;
            this.INCOMPLETE_REMINDER="F";
            this.INCOMPLETE_AFTER_TYPE="D";
            this.INCOMPLETE_AFTER=0;
            this.FAILURE_REMINDER="F";
            this.FAILURE_AFTER_TYPE="D";
            this.FAILURE_AFTER=0;
            this.DOCTOR_REMINDER="F";
            this.DOCTOR_REMINDER_AFTER_TYPE="D";
            this.DOCTOR_REMINDER_AFTER=0;
            return this;
        }

        /**
         * Field-by-field copy into a new Record, so later changes to the copy's fields leave the
         * source unchanged.
         */
        public static Record from(Record from) {
            Record rec = new Record();
            rec.ID = from.ID;
            rec.MID = from.MID;
            rec.IID = from.IID;
            rec.ITEM_TYPE = from.ITEM_TYPE;
            rec.ITEM_NAME = from.ITEM_NAME;
            rec.ENTRY_TIME = from.ENTRY_TIME;
            rec.START_DATE = from.START_DATE;
            rec.END_DATE = from.END_DATE;
            rec.COMPLETED_DATE = from.COMPLETED_DATE;
            rec.DESCRIPTION = from.DESCRIPTION;
            rec.ITEM_STATUS = from.ITEM_STATUS;
            rec.ALERT_BEFORE_TYPE = from.ALERT_BEFORE_TYPE;
            rec.ALERT_BEFORE = from.ALERT_BEFORE;
            rec.INCOMPLETE_REMINDER = from.INCOMPLETE_REMINDER;
            rec.INCOMPLETE_AFTER_TYPE = from.INCOMPLETE_AFTER_TYPE;
            rec.INCOMPLETE_AFTER = from.INCOMPLETE_AFTER;
            rec.FAILURE_REMINDER = from.FAILURE_REMINDER;
            rec.FAILURE_AFTER_TYPE = from.FAILURE_AFTER_TYPE;
            rec.FAILURE_AFTER = from.FAILURE_AFTER;
            rec.DOCTOR_REMINDER = from.DOCTOR_REMINDER;
            rec.DOCTOR_REMINDER_AFTER_TYPE = from.DOCTOR_REMINDER_AFTER_TYPE;
            rec.DOCTOR_REMINDER_AFTER = from.DOCTOR_REMINDER_AFTER;
            return rec;
        }

        /**
         * Reads each column by name from the cursor's current row, so the query must return every
         * column listed here. A NULL text column gives a null String in place of the "" default,
         * and getInt on NULL gives 0.
         */
        public void set(Cursor Cr) {
            this.ID = Cr.getInt(Cr.getColumnIndex("ID"));
            this.MID = Cr.getInt(Cr.getColumnIndex("MID"));
            this.IID = Cr.getInt(Cr.getColumnIndex("IID"));
            this.ITEM_TYPE = Cr.getString(Cr.getColumnIndex("ITEM_TYPE"));
            this.ITEM_NAME = Cr.getString(Cr.getColumnIndex("ITEM_NAME"));
            this.ENTRY_TIME = Cr.getString(Cr.getColumnIndex("ENTRY_TIME"));
            this.START_DATE = Cr.getString(Cr.getColumnIndex("START_DATE"));
            this.END_DATE = Cr.getString(Cr.getColumnIndex("END_DATE"));
            this.COMPLETED_DATE = Cr.getString(Cr.getColumnIndex("COMPLETED_DATE"));
            this.DESCRIPTION = Cr.getString(Cr.getColumnIndex("DESCRIPTION"));
            this.ITEM_STATUS = Cr.getString(Cr.getColumnIndex("ITEM_STATUS"));
            this.ALERT_BEFORE_TYPE = Cr.getString(Cr.getColumnIndex("ALERT_BEFORE_TYPE"));
            this.ALERT_BEFORE = Cr.getInt(Cr.getColumnIndex("ALERT_BEFORE"));
            this.INCOMPLETE_REMINDER = Cr.getString(Cr.getColumnIndex("INCOMPLETE_REMINDER"));
            this.INCOMPLETE_AFTER_TYPE = Cr.getString(Cr.getColumnIndex("INCOMPLETE_AFTER_TYPE"));
            this.INCOMPLETE_AFTER = Cr.getInt(Cr.getColumnIndex("INCOMPLETE_AFTER"));
            this.FAILURE_REMINDER = Cr.getString(Cr.getColumnIndex("FAILURE_REMINDER"));
            this.FAILURE_AFTER_TYPE = Cr.getString(Cr.getColumnIndex("FAILURE_AFTER_TYPE"));
            this.FAILURE_AFTER = Cr.getInt(Cr.getColumnIndex("FAILURE_AFTER"));
            this.DOCTOR_REMINDER = Cr.getString(Cr.getColumnIndex("DOCTOR_REMINDER"));
            this.DOCTOR_REMINDER_AFTER_TYPE = Cr.getString(Cr.getColumnIndex("DOCTOR_REMINDER_AFTER_TYPE"));
            this.DOCTOR_REMINDER_AFTER = Cr.getInt(Cr.getColumnIndex("DOCTOR_REMINDER_AFTER"));
        }

        /**
         * Builds a separate Record from the cursor's current row, so each entry that openEvents
         * adds is its own object.
         */
        public static Record from(Cursor cursor) {
            Record rec = new Record();
            rec.set(cursor);
            return rec;
        }

    }

    /** SCHEDULE ITEM STATUSES */
    public static final String SCHEDULE_STATUS_ACTIVE = "Active";
    public static final String SCHEDULE_STATUS_COMPLETED = "Completed";
    public static final String SCHEDULE_STATUS_FAILED = "Failed";
    public static final String SCHEDULE_STATUS_IDLE = "Idle";
    public static final String SCHEDULE_STATUS_NODATA = "NoData";

    /**
     * Binds the table name from DatabaseMM and uses ID as the primary key column.
     */
    public MilestoneItems(Context Cxt, SQLiteDatabase Db) {
        this.context = Cxt;
        this.Db = Db;
        tableName = DatabaseMM.TBL_MILESTONE_ITEMS;
        keyField = "ID";
    }

    /**
     * Returns true when at least one row matches both MID and IID. It also clears record and
     * recordsList, so calling it discards anything already loaded. Any exception is logged and
     * reported as false.
     */
    public boolean hasEvent(int MID, int IID) {
        try {
            // clear lists
            recordsList.clear();
            record.clear();
            // SELECT * is enough here because only the row count matters and no values are read.
            Cursor Cr = Db.rawQuery("SELECT * FROM " + tableName + "  WHERE MID=? AND IID=? ", new String[] { String.valueOf(MID),String.valueOf(IID) });
            try {
                if ((Cr != null) && (Cr.getCount() > 0) && Cr.moveToFirst()) {
                    return true;
                } else {
                    return false;
                }
            } finally {
                if (Cr != null) Cr.close();
            }
        } catch (Exception e) {
            Log.e(TAG + ".hasEvent",e.toString());
            return false;
        }
    }

    /**
     * Column list kept in step with Record.set. A new column must be added here, in set, save,
     * clear and from(Record). The trailing space lets callers append a WHERE clause directly.
     */
    private String getSelectionSQL() {
        return "SELECT " +
                "ID," +
                "MID," +
                "IID," +
                "ITEM_TYPE," +
                "ITEM_NAME," +
                "ENTRY_TIME," +
                "START_DATE," +
                "END_DATE," +
                "COMPLETED_DATE," +
                "DESCRIPTION," +
                "ITEM_STATUS," +
                "ALERT_BEFORE_TYPE," +
                "ALERT_BEFORE," +
                "INCOMPLETE_REMINDER," +
                "INCOMPLETE_AFTER_TYPE," +
                "INCOMPLETE_AFTER," +
                "FAILURE_REMINDER," +
                "FAILURE_AFTER_TYPE," +
                "FAILURE_AFTER," +
                "DOCTOR_REMINDER," +
                "DOCTOR_REMINDER_AFTER_TYPE," +
                "DOCTOR_REMINDER_AFTER " +
                "FROM " + tableName + " ";

    }

    /**
     * Loads the row with this ID into record and returns false when no row exists or an error
     * occurs. Because record itself is added to recordsList, editing either one edits the other.
     */
    public boolean open(int ID) {
        try {
            // clear lists
            recordsList.clear();
            record.clear();
            Cursor Cr = Db.rawQuery(getSelectionSQL() + " WHERE ID=? GROUP BY ID ", new String[] { String.valueOf(ID) });
            try {
                if ((Cr != null) && (Cr.getCount() > 0) && Cr.moveToFirst()) {
                    // add record to main record
                    record.set(Cr);
                    // also add to record list
                    recordsList.add(record);
                    return true;
                } else {
                    return false;
                }
            } finally {
                if (Cr != null) Cr.close();
            }
        } catch (Exception e) {
            Log.e(TAG + ".open",e.toString());
            return false;
        }
    }

    /**
     * Loads every item of a milestone into recordsList, ordered by START_DATE and then ITEM_NAME
     * as text. record stays cleared with ID 0, so save() right after this inserts a new row of
     * defaults.
     */
    public boolean openEvents(int MID) {
        try {
            // clear lists
            recordsList.clear();
            record.clear();
            Cursor Cr = Db.rawQuery(getSelectionSQL() + " WHERE MID=? GROUP BY ID ORDER BY START_DATE,ITEM_NAME", new String[] { String.valueOf(MID) });
            try {
                if ((Cr != null) && (Cr.getCount() > 0)) {
                    // A new cursor sits before the first row, so moveToNext reaches row one first
                    // and ends after the last row.
                    while (Cr.moveToNext()) {
                        recordsList.add(Record.from(Cr));
                    }
                    return true;
                } else {
                    return false;
                }
            } finally {
                if (Cr != null) Cr.close();
            }
        } catch (Exception e) {
            Log.e(TAG + ".openEvents",e.toString());
            return false;
        }
    }

    /**
     * Writes the shared record and reports success only when the resulting ID is positive.
     */
    public boolean save() {
        return save(record) > 0;
    }

    /**
     * Returns the row ID after writing. If the insert fails, Db.insert returns -1, which is stored
     * on the record and returned, and an exception returns 0, so callers test > 0. Example: a
     * Record with ID 0 is inserted and gets, say, 7; saving it again updates row 7.
     */
    public int save(Record itemRecord) {
        try {
            ContentValues Cv = new ContentValues();
            Cv.put("MID",(itemRecord.MID));
            Cv.put("IID",(itemRecord.IID));
            Cv.put("ITEM_TYPE",(itemRecord.ITEM_TYPE));
            Cv.put("ITEM_NAME",(itemRecord.ITEM_NAME));
            Cv.put("ENTRY_TIME",(itemRecord.ENTRY_TIME));
            Cv.put("START_DATE",(itemRecord.START_DATE));
            Cv.put("END_DATE",(itemRecord.END_DATE));
            Cv.put("COMPLETED_DATE",(itemRecord.COMPLETED_DATE));
            Cv.put("DESCRIPTION",(itemRecord.DESCRIPTION));
            Cv.put("ITEM_STATUS",(itemRecord.ITEM_STATUS));
            Cv.put("ALERT_BEFORE_TYPE",(itemRecord.ALERT_BEFORE_TYPE));
            Cv.put("ALERT_BEFORE",(itemRecord.ALERT_BEFORE));
            Cv.put("INCOMPLETE_REMINDER",(itemRecord.INCOMPLETE_REMINDER));
            Cv.put("INCOMPLETE_AFTER_TYPE",(itemRecord.INCOMPLETE_AFTER_TYPE));
            Cv.put("INCOMPLETE_AFTER",(itemRecord.INCOMPLETE_AFTER));
            Cv.put("FAILURE_REMINDER",(itemRecord.FAILURE_REMINDER));
            Cv.put("FAILURE_AFTER_TYPE",(itemRecord.FAILURE_AFTER_TYPE));
            Cv.put("FAILURE_AFTER",(itemRecord.FAILURE_AFTER));
            Cv.put("DOCTOR_REMINDER",(itemRecord.DOCTOR_REMINDER));
            Cv.put("DOCTOR_REMINDER_AFTER_TYPE",(itemRecord.DOCTOR_REMINDER_AFTER_TYPE));
            Cv.put("DOCTOR_REMINDER_AFTER",(itemRecord.DOCTOR_REMINDER_AFTER));
            // The update's affected-row count is not checked, so a positive ID is returned even
            // when no row has that ID.
            if (itemRecord.ID > 0) {
                Db.update(tableName, Cv, "" + keyField + "=?", new String[]{String.valueOf(itemRecord.ID)});
            } else {
                itemRecord.ID = (int) Db.insert(tableName, keyField, Cv);
            }
            return itemRecord.ID;
        } catch (Exception e) {
            Log.e(TAG + ".save",e.toString());
            return 0;
        }
    }

    /**
     * Moves every listed record to this MID and writes it. A failed save() stops the loop and this
     * returns false.
     */
    public boolean saveAll(int MID) {
        // Records with ID 0 are inserted and the rest updated. With no transaction, rows written
        // before a failing save stay written.
        try {
            for (int i = 0; i < recordsList.size(); i++) {
                recordsList.get(i).MID = MID;
                if (save(recordsList.get(i)) <= 0) return false;
            }
            return true;
        } catch(Exception e) {
            Log.e(TAG + ".saveAll",e.toString());
            return false;
        }
    }

    /**
     * Overwrites record.ID, so a record loaded earlier now points at this ID for any later save()
     * or delete().
     */
    public boolean delete(int ID, boolean showConfirm, final Runnable onComplete) {
        record.ID = ID;
        return delete(showConfirm, onComplete);
    }

    /**
     * With showConfirm, returns true as soon as the dialog is shown. The delete and onComplete run
     * only when Yes is pressed, and No does nothing. Without the dialog, onComplete runs only
     * after delete() succeeds.
     */
    public boolean delete(boolean showConfirm, final Runnable onComplete) {
        try {
            if (showConfirm) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (delete()) {
                                    if (onComplete != null) onComplete.run();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null).show();
                return true;
            } else {
                if (delete()) {
                    if (onComplete != null) onComplete.run();
                    return true;
                } else {
                    return false;
                }
            }
        } catch(Exception e) {
            Log.e(TAG + ".delete",e.toString());
            return false;
        }
    }

    /**
     * Deletes by record.ID and returns true even when no row matched, because the count from
     * Db.delete is not checked.
     */
    public boolean delete() {
        try {
            Db.delete(tableName, "ID=?", new String[] { String.valueOf(record.ID) });
            return true;
        } catch(Exception e) {
            Log.e(TAG + ".delete",e.toString());
            return false;
        }
    }

    /**
     * Calls openEvents first so the item IDs are still known after their rows are gone. When
     * openEvents returns false (no items, or an error), nothing is deleted, reminders included,
     * yet the method still returns true.
     */
    public boolean deleteAll(int MID) {
        try {
            if (openEvents(MID)) {
                // delete milestone items
                Db.delete(tableName, "MID=?", new String[] { String.valueOf(MID) });
                // delete milestone reminders
                MilestoneReminders milestoneReminders = new MilestoneReminders(context,Db);
                milestoneReminders.deleteAll(MID, 0);
                // delete all MLIT logs
                MyLogs myLogs = new MyLogs(context, Db);
                // Removes the logs tagged "MLIT" for each loaded item ID, using the list that
                // openEvents filled.
                for (int j=0; j<recordsList.size(); j++) { myLogs.deleteAll(recordsList.get(j).ID, "MLIT"); }
            }
            return true;
        } catch(Exception e) {
            Log.e(TAG + ".delete",e.toString());
            return false;
        }
    }

}
