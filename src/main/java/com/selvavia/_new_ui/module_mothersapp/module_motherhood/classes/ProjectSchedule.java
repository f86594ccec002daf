/*
 * Reads and writes rows of the project schedule table through a caller-supplied SQLite database.
 * Each row maps onto a Record. The shared record field and recordsList form the loaded state: the
 * query methods reset both and then fill them, save() writes the shared record, and the delete
 * methods remove rows by the ID the record holds. Deleting a schedule row also removes the logs
 * filed under its ID, and deleteAll removes a whole project's rows, reminders and logs. A static
 * helper works out a status word from a start and end date without touching the database.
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
import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;

public class ProjectSchedule {
    /**
     * getClass().toString() yields "class " followed by the qualified class name, and each log
     * call appends a method suffix such as ".open".
     */
    private final String TAG = this.getClass().toString();

    private Context context;
    private String tableName, keyField;
    private SQLiteDatabase Db;

    /**
     * Only Idle, Active and NoData are produced in this class, by getCurrentScheduleStatus;
     * Completed and Failed are set elsewhere, if at all.
     */
    public static final String SCHEDULE_STATUS_IDLE = "Idle", SCHEDULE_STATUS_ACTIVE = "Active", SCHEDULE_STATUS_COMPLETED = "Completed", SCHEDULE_STATUS_FAILED = "Failed", SCHEDULE_STATUS_NODATA = "NoData";

    /**
     * The database is not opened or closed here; the caller owns it and must keep it open for
     * every later call.
     */
    public ProjectSchedule(Context context, SQLiteDatabase Db) {
        this.context = context;
        this.Db = Db;
        this.tableName = DatabaseMM.TBL_PROJECT_SCHEDULE;
        // Used both in the WHERE clause of update and delete and as the null-column hint for
        // insert.
        this.keyField = "ID";
    }
    /**
     * Returns true when at least one row has this PID and SID pair, with PID being the ProjectId
     * argument. As a side effect it empties recordsList and resets the shared record, so any state
     * loaded earlier is lost.
     */
    public boolean  hasEvent(int ProjectId, int sid){
        Cursor cursor=null;
        boolean ret=false;
        try {
            recordsList.clear();
            record.clear();
            String sql = "SELECT * FROM "+tableName+"  WHERE PID=? AND SID=? ";
            cursor = Db.rawQuery(sql, new String[]{String.valueOf(ProjectId),String.valueOf(sid)});
            if (cursor != null) {
                if(cursor.getCount()>0){
                    if (cursor.moveToFirst()) {
                        ret= true;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG+".hasEvent", ex.toString());
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex1) {
                Log.e(TAG+".hasEvent", ex1.toString());
                // A failure while closing the cursor turns a found result into false.
                ret = false;
            }
        }
        return ret;
    }
    /**
     * The column list matches the fields of Record, and the trailing space lets callers append a
     * WHERE clause directly.
     */
    private String getSelectionSQL() {
        return "SELECT ID,PID,SID,EVENT_NAME,ENTRY_TIME,START_DATE,END_DATE,COMPLETED_DATE,DESCRIPTION,SCHEDULE_STATUS,ALERT_BEFORE_TYPE,ALERT_BEFORE,INCOMPLETE_REMINDER,INCOMPLETE_AFTER_TYPE,INCOMPLETE_AFTER,FAILURE_REMINDER,FAILURE_AFTER_TYPE,FAILURE_AFTER,DOCTOR_REMINDER,DOCTOR_REMINDER_AFTER_TYPE,DOCTOR_REMINDER_AFTER FROM " + tableName + " ";
    }

    /**
     * Loads one row by ID into the shared record and returns true, or returns false with both
     * record and list cleared. recordsList then holds that same record instance, so a later clear
     * of record also blanks the list entry.
     */
    public boolean open(int recordId) {
        Cursor cursor = null;
        try {
            recordsList.clear();
            record.clear();
            String sql = getSelectionSQL() + " WHERE " + keyField + "=? GROUP BY ID ";
            cursor = Db.rawQuery(sql, new String[]{String.valueOf(recordId)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // getColumnIndex returns -1 for an absent column, and reading -1 throws,
                        // so a schema mismatch ends in the catch and returns false.
                        record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                        record.PID = cursor.getInt(cursor.getColumnIndex("PID"));
                        record.SID = cursor.getInt(cursor.getColumnIndex("SID"));
                        record.EVENT_NAME = cursor.getString(cursor.getColumnIndex("EVENT_NAME"));
                        record.ENTRY_TIME = cursor.getString(cursor.getColumnIndex("ENTRY_TIME"));
                        record.START_DATE = cursor.getString(cursor.getColumnIndex("START_DATE"));
                        record.END_DATE = cursor.getString(cursor.getColumnIndex("END_DATE"));
                        record.COMPLETED_DATE = cursor.getString(cursor.getColumnIndex("COMPLETED_DATE"));
                        record.DESCRIPTION = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
                        record.SCHEDULE_STATUS = cursor.getString(cursor.getColumnIndex("SCHEDULE_STATUS"));
                        record.ALERT_BEFORE_TYPE = cursor.getString(cursor.getColumnIndex("ALERT_BEFORE_TYPE"));
                        record.ALERT_BEFORE = cursor.getInt(cursor.getColumnIndex("ALERT_BEFORE"));
                        record.INCOMPLETE_REMINDER = cursor.getString(cursor.getColumnIndex("INCOMPLETE_REMINDER"));
                        record.INCOMPLETE_AFTER_TYPE = cursor.getString(cursor.getColumnIndex("INCOMPLETE_AFTER_TYPE"));
                        record.INCOMPLETE_AFTER = cursor.getInt(cursor.getColumnIndex("INCOMPLETE_AFTER"));
                        record.FAILURE_REMINDER = cursor.getString(cursor.getColumnIndex("FAILURE_REMINDER"));
                        record.FAILURE_AFTER_TYPE = cursor.getString(cursor.getColumnIndex("FAILURE_AFTER_TYPE"));
                        record.FAILURE_AFTER = cursor.getInt(cursor.getColumnIndex("FAILURE_AFTER"));
                        record.DOCTOR_REMINDER = cursor.getString(cursor.getColumnIndex("DOCTOR_REMINDER"));
                        record.DOCTOR_REMINDER_AFTER_TYPE = cursor.getString(cursor.getColumnIndex("DOCTOR_REMINDER_AFTER_TYPE"));
                        record.DOCTOR_REMINDER_AFTER = cursor.getInt(cursor.getColumnIndex("DOCTOR_REMINDER_AFTER"));
                        recordsList.add(record);
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG+".open", ex.toString());
            return false;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex1) {
                Log.e(TAG+".open", ex1.toString());
            }
        }
    }
    /**
     * Fills recordsList with one new Record per row of project pid, ordered by START_DATE and then
     * EVENT_NAME. The shared record stays cleared.
     */
    public boolean openEvents(int pid) {
        Cursor cursor = null;
        try {
            recordsList.clear();
            record.clear();
            // START_DATE is sorted as stored text, so the order is chronological only when the
            // stored date strings sort that way.
            String sql = getSelectionSQL() + " WHERE PID=? GROUP BY ID ORDER BY START_DATE,EVENT_NAME";
            cursor = Db.rawQuery(sql, new String[]{String.valueOf(pid)});
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    // A fresh cursor sits before the first row, so moveToNext visits every row,
                    // including the first.
                    while (cursor.moveToNext()) {
                        // This local shadows the shared field; a new object per row keeps list
                        // entries from overwriting one another.
                        Record record=new Record();
                        record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                        record.PID = cursor.getInt(cursor.getColumnIndex("PID"));
                        record.SID = cursor.getInt(cursor.getColumnIndex("SID"));
                        record.EVENT_NAME = cursor.getString(cursor.getColumnIndex("EVENT_NAME"));
                        record.ENTRY_TIME = cursor.getString(cursor.getColumnIndex("ENTRY_TIME"));
                        record.START_DATE = cursor.getString(cursor.getColumnIndex("START_DATE"));
                        record.END_DATE = cursor.getString(cursor.getColumnIndex("END_DATE"));
                        record.COMPLETED_DATE = cursor.getString(cursor.getColumnIndex("COMPLETED_DATE"));
                        record.DESCRIPTION = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
                        record.SCHEDULE_STATUS = cursor.getString(cursor.getColumnIndex("SCHEDULE_STATUS"));
                        record.ALERT_BEFORE_TYPE = cursor.getString(cursor.getColumnIndex("ALERT_BEFORE_TYPE"));
                        record.ALERT_BEFORE = cursor.getInt(cursor.getColumnIndex("ALERT_BEFORE"));
                        record.INCOMPLETE_REMINDER = cursor.getString(cursor.getColumnIndex("INCOMPLETE_REMINDER"));
                        record.INCOMPLETE_AFTER_TYPE = cursor.getString(cursor.getColumnIndex("INCOMPLETE_AFTER_TYPE"));
                        record.INCOMPLETE_AFTER = cursor.getInt(cursor.getColumnIndex("INCOMPLETE_AFTER"));
                        record.FAILURE_REMINDER = cursor.getString(cursor.getColumnIndex("FAILURE_REMINDER"));
                        record.FAILURE_AFTER_TYPE = cursor.getString(cursor.getColumnIndex("FAILURE_AFTER_TYPE"));
                        record.FAILURE_AFTER = cursor.getInt(cursor.getColumnIndex("FAILURE_AFTER"));
                        record.DOCTOR_REMINDER = cursor.getString(cursor.getColumnIndex("DOCTOR_REMINDER"));
                        record.DOCTOR_REMINDER_AFTER_TYPE = cursor.getString(cursor.getColumnIndex("DOCTOR_REMINDER_AFTER_TYPE"));
                        record.DOCTOR_REMINDER_AFTER = cursor.getInt(cursor.getColumnIndex("DOCTOR_REMINDER_AFTER"));
                        recordsList.add(record);
                    }
                    // An empty result returns false with recordsList left empty, and callers such
                    // as deleteAll use that to skip work.
                    return true;
                }
            }
            return false;
        } catch (Exception ex) {
            Log.e(TAG+".openEvents", ex.toString());
            return false;
        } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception ex1) {
                Log.e(TAG+".openEvents", ex1.toString());
            }
        }
    }
    /**
     * True only when save returns a positive ID, so both an insert failure (-1) and an exception
     * (0) give false.
     */
    public boolean save() {
        return (save(record) > 0);
    }
    /**
     * An ID above 0 updates that row; otherwise a new row is inserted and its ID is written back
     * into the record, so saving the same record twice updates rather than inserts twice. After an
     * update the existing ID is returned however many rows the update changed.
     */
    public int save(Record record) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("PID", record.PID);
            cv.put("SID", record.SID);
            cv.put("EVENT_NAME", record.EVENT_NAME);
            cv.put("ENTRY_TIME", record.ENTRY_TIME);
            cv.put("START_DATE", record.START_DATE);
            cv.put("END_DATE", record.END_DATE);
            cv.put("COMPLETED_DATE", record.COMPLETED_DATE);
            cv.put("DESCRIPTION", record.DESCRIPTION);
            cv.put("SCHEDULE_STATUS", record.SCHEDULE_STATUS);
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
            if (record.ID > 0) {
                Db.update(tableName, cv, keyField + "=?", new String[]{String.valueOf(record.ID)});
            } else {
                // insert returns -1 on failure, so record.ID becomes -1. Later saves of that
                // record then insert again, because -1 is not above 0.
                long RecordId = Db.insert(tableName, keyField, cv);
                record.ID = (int) RecordId;
            }
            return record.ID;
        } catch (Exception ex) {
            Log.e(TAG+".save", ex.toString());
            return 0;
        }
    }
    /**
     * Moves every loaded record to PID and writes it. A failed save stops the loop and this
     * returns false.
     */
    public boolean saveAll(int PID){
        try{
            for (int i = 0; i < recordsList.size(); i++) {
                // Records that already carry an ID update their own rows, so this moves them to
                // the new project. Records with ID 0 are inserted under it; for example, three
                // entries with IDs 5, 0 and 7 give two updates and one insert. A failure part-way
                // leaves the earlier entries already written.
                recordsList.get(i).PID=PID;
                if (save(recordsList.get(i)) <= 0) return false;
            }
            return true;
        } catch (Exception ex) {
            Log.e(TAG+".saveAll", ex.toString());
            return false;
        }
    }

    /**
     * Only ID is overwritten on the shared record; the other fields keep whatever was loaded
     * before.
     */
    public boolean delete(int recordId, final boolean confirm, final Runnable postDelete) {
        record.ID = recordId;
        return delete(confirm, postDelete);
    }
    /**
     * A true confirm shows a Yes/No dialog and returns true at once, before the user answers.
     * The delete and postDelete run only on Yes, and No does nothing. This branch needs a context
     * that can show a dialog.
     */
    public boolean delete(boolean confirm, final Runnable postDelete) {
        try {
            if (confirm) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.label_confirm);
                builder.setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // record.ID is read when Yes is tapped, not when the dialog is
                                // built, so changing the shared record while the dialog is open
                                // changes which row is removed.
                                if (delete()) {
                                    if (postDelete != null) {
                                        postDelete.run();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();
                return true;
            } else {
                // Without confirmation the result mirrors delete(), and postDelete runs only on
                // success.
                if (delete()) {
                    if (postDelete != null) {
                        postDelete.run();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG+".delete", ex.toString());
            return false;
        }
    }
    /**
     * Returns true even when no row has the ID, because the count from Db.delete is not checked.
     * Only an exception gives false.
     */
    public boolean delete() {
        try {
            MyLogs myLogs = new MyLogs(context, Db);
            Db.delete(tableName, keyField + "=?", new String[]{String.valueOf(record.ID)});

            //Delete all logs of schedule entered
            myLogs.deleteAll(record.ID, "PRIT");
            return true;
        } catch (Exception ex) {
            Log.e(TAG+".delete", ex.toString());
            return false;
        }
    }
    /**
     * Removes every schedule row of the project, its reminders and the logs tied to each row and
     * to the project. Afterwards recordsList holds the removed events and the shared record is
     * cleared.
     */
    public boolean deleteAll(int pid){
        try {
            MyLogs myLogs = new MyLogs(context, Db);
            // The events are loaded before the rows are deleted because their IDs are needed
            // afterwards to find their logs.
            if(openEvents(pid)) {
                Db.delete(tableName, "PID=?", new String[]{String.valueOf(pid)});

                //delete reminders
                new ProjectScheduleReminders(context,Db).deleteAll(pid,0);

                //Delete all logs of schedule entered
                for (int i = 0; i < recordsList.size(); i++) {
                    myLogs.deleteAll(recordsList.get(i).ID, "PRIT");
                }
            }
            //Delete logs of project events
            myLogs.deleteAll(pid, "PRMN");
            return true;
        } catch (Exception ex) {
            // The tag uses ".delete" rather than ".deleteAll", so log lines from both methods
            // share one suffix.
            Log.e(TAG+".delete", ex.toString());
            return false;
        }
    }

    /**
     * Compares both dates with the current date from DateUtils. A start after now gives Idle, an
     * end before now gives NoData, and otherwise the result is Active. For example, start equal to
     * now with end after now fails all three tests and keeps the default Active. Any exception,
     * such as a null from getDate, also leaves Active.
     */
    public static String getCurrentScheduleStatus(String startDate,String endDate){
        String scheduleStatus=SCHEDULE_STATUS_ACTIVE;
        try{
            Date start=DateUtils.getDate(startDate);
            Date end=DateUtils.getDate(endDate);
            Date now=DateUtils.getDate(DateUtils.getDateStr());
            if(start.after(now)){
                scheduleStatus=SCHEDULE_STATUS_IDLE;
            }
            else if(end.before(now)){
                scheduleStatus=SCHEDULE_STATUS_NODATA;
            }
            else if((start.before(now))&&(end.after(now))){
                scheduleStatus=SCHEDULE_STATUS_ACTIVE;
            }
        } catch (Exception e) {
            // unparsable dates leave the status as active
        }

        return scheduleStatus;
    }

    /**
     * Shared single-row state: open fills it, save() and delete() read it, and every query method
     * resets it.
     */
    public final Record record = new Record();
    /**
     * Result list of the last query. After open its only entry is the record instance itself, not
     * a copy.
     */
    public final ArrayList<Record> recordsList = new ArrayList<Record>();
    /**
     * Holds one schedule row. ID 0 marks a record that has never been stored, which save uses to
     * choose insert over update.
     */
    public static class Record {
        public int ID = 0, PID = 0, SID = 0;
        public String EVENT_NAME = "", ENTRY_TIME = "", START_DATE = "", END_DATE = "", COMPLETED_DATE = "", DESCRIPTION = "", SCHEDULE_STATUS = "";
        public String ALERT_BEFORE_TYPE = "D";
        public int ALERT_BEFORE = 0;
        public String INCOMPLETE_REMINDER = "F";
        public String INCOMPLETE_AFTER_TYPE = "D";
        public int INCOMPLETE_AFTER = 0;
        public String FAILURE_REMINDER = "F";
        public String FAILURE_AFTER_TYPE = "D";
        public int FAILURE_AFTER = 0;
        public String DOCTOR_REMINDER = "F";
        public String DOCTOR_REMINDER_AFTER_TYPE = "D";
        public int DOCTOR_REMINDER_AFTER = 0;

        /**
         * Restores the same defaults as the field initializers and returns this so that a call can
         * be chained.
         */
        public Record clear() {
            this.ID = 0;
            this.PID = 0;
            this.SID = 0;
            this.EVENT_NAME = "";
            this.ENTRY_TIME = "";
            this.START_DATE = "";
            this.END_DATE = "";
            this.COMPLETED_DATE = "";
            this.DESCRIPTION = "";
            this.SCHEDULE_STATUS = "";
            this.ALERT_BEFORE_TYPE = "D";
            this.ALERT_BEFORE = 0;
            this.INCOMPLETE_REMINDER = "F";
            this.INCOMPLETE_AFTER_TYPE = "D";
            this.INCOMPLETE_AFTER = 0;
            this.FAILURE_REMINDER = "F";
            this.FAILURE_AFTER_TYPE = "D";
            this.FAILURE_AFTER = 0;
            this.DOCTOR_REMINDER = "F";
            this.DOCTOR_REMINDER_AFTER_TYPE = "D";
            this.DOCTOR_REMINDER_AFTER = 0;
            return this;
        }
        /**
         * A copy made this way keeps the source ID, so saving the copy updates the source's row;
         * set its ID to 0 first to insert a new row. String fields share their values, which is
         * harmless because Java strings are immutable.
         */
        public static Record from(Record source) {
            Record target = new Record();
            target.ID = source.ID;
            target.PID = source.PID;
            target.SID = source.SID;
            target.EVENT_NAME = source.EVENT_NAME;
            target.ENTRY_TIME = source.ENTRY_TIME;
            target.START_DATE = source.START_DATE;
            target.END_DATE = source.END_DATE;
            target.COMPLETED_DATE = source.COMPLETED_DATE;
            target.DESCRIPTION = source.DESCRIPTION;
            target.SCHEDULE_STATUS = source.SCHEDULE_STATUS;
            target.ALERT_BEFORE_TYPE = source.ALERT_BEFORE_TYPE;
            target.ALERT_BEFORE = source.ALERT_BEFORE;
            target.INCOMPLETE_REMINDER = source.INCOMPLETE_REMINDER;
            target.INCOMPLETE_AFTER_TYPE = source.INCOMPLETE_AFTER_TYPE;
            target.INCOMPLETE_AFTER = source.INCOMPLETE_AFTER;
            target.FAILURE_REMINDER = source.FAILURE_REMINDER;
            target.FAILURE_AFTER_TYPE = source.FAILURE_AFTER_TYPE;
            target.FAILURE_AFTER = source.FAILURE_AFTER;
            target.DOCTOR_REMINDER = source.DOCTOR_REMINDER;
            target.DOCTOR_REMINDER_AFTER_TYPE = source.DOCTOR_REMINDER_AFTER_TYPE;
            target.DOCTOR_REMINDER_AFTER = source.DOCTOR_REMINDER_AFTER;
            return target;
        }
    }
}
