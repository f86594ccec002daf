/*
 * Loads, saves and deletes rows of the project-schedule reminder table, each tied to a project
 * (PID) and schedule (SID), and keeps a linked Reminder in step with each row. The public record
 * is one working buffer: open fills it, save writes it out, delete reads its ID, and
 * createAndSaveAllReminders refills it for each row it inserts. openAll instead builds a fresh
 * Record per row in recordsList. Each linked reminder is stored under type "P" and keyed by this
 * table's row ID, so save writes the row before the reminder, and delete removes both.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

public class ProjectScheduleReminders {

    /**
     * Class.toString puts "class " before the name, so log tags read like "class
     * ...ProjectScheduleReminders.open".
     */
    private final String TAG = this.getClass().toString();
    private Context context;
    private SQLiteDatabase Db;
    /**
     * Shared buffer that open, save, createAndSaveAllReminders and delete(int) all overwrite, so
     * callers must read it before the next call.
     */
    public final Record record = new Record();
    /**
     * Rebuilt on every open and openAll; after open its one entry is the record object itself, not
     * a copy.
     */
    public final ArrayList<Record> recordsList = new ArrayList<>();
    private String tableName, keyField;

    public ProjectScheduleReminders(Context context, SQLiteDatabase Db) {
        this.context = context;
        this.Db = Db;
        tableName = DatabaseMM.TBL_PROJECT_SCHEDULE_REMINDER;
        // Passed to insert as the null-column-hack name.
        keyField = "ID";
    }

    /**
     * One table row plus ReminderStr, the text form of its linked Reminder as produced by
     * Reminder.getString, blank when no reminder is linked.
     */
    public static class Record {
        public int ID = 0;
        public int PID = 0;
        public int SID = 0;
        public String ALERT_WHAT = "";

        /**
         * Starts null, unlike the other fields, until clear or a load sets it; save treats null
         * and empty the same way.
         */
        public String ReminderStr;

        /**
         * Returns this so calls can be chained.
         */
        public Record clear() {
            this.ID = 0;
            this.PID = 0;
            this.SID = 0;
            this.ALERT_WHAT = "";
            this.ReminderStr = "";
            return this;
        }

        /**
         * Copies field by field into a new object, so later reuse of the shared buffer leaves the
         * copy unchanged; the strings are shared references, which is harmless because Java
         * strings are immutable.
         */
        public static Record from(ProjectScheduleReminders.Record record) {
            Record rec = new Record();
            rec.ID = record.ID;
            rec.PID = record.PID;
            rec.SID = record.SID;
            rec.ALERT_WHAT = record.ALERT_WHAT;
            rec.ReminderStr = record.ReminderStr;
            return rec;
        }
    }

    /**
     * Column list every load reads; callers append their own WHERE and GROUP BY.
     */
    private String getSelectionSQL() {
        return "SELECT ID,PID,SID,ALERT_WHAT " +
                " FROM " + tableName + " ";
    }

    /**
     * Loads the single row with this ID into record and recordsList; returns false when none
     * exists or the query throws, leaving both cleared.
     */
    public boolean open(int ID) {
        try {
            // Cleared first so a failed lookup leaves no data from an earlier call.
            recordsList.clear();
            record.clear();
            //------------------------------------------------
            String sql = getSelectionSQL();
            // The ID is a bound parameter, and with ID fixed, GROUP BY ID yields at most one row.
            sql = sql + " WHERE ID=? GROUP BY ID ";
            Cursor cursor = Db.rawQuery(sql, new String[]{String.valueOf(ID)});
            try {
                // The finally block still closes the cursor on these early returns.
                if (cursor == null) return false;
                if (!(cursor.getCount() > 0)) return false;
                if (!cursor.moveToFirst()) return false;
                //------------------------------------------------
                Reminder reminder = new Reminder(context,Db);
                //------------------------------------------------
                record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                record.PID = cursor.getInt(cursor.getColumnIndex("PID"));
                record.SID = cursor.getInt(cursor.getColumnIndex("SID"));
                record.ALERT_WHAT = cursor.getString(cursor.getColumnIndex("ALERT_WHAT"));
                // Linked reminders use this table's ID with type "P"; when none is found the
                // string is blanked rather than left null.
                if(reminder.open(record.ID, "P")) {
                    record.ReminderStr = reminder.getString();
                } else record.ReminderStr = "";
                //------------------------------------------------
                recordsList.add(record);
            } finally {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable ignore) {
                }
            }
            //------------------------------------------------
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".open", e.toString());
            return false;
        }
    }

    /**
     * Loads every row of project PID, narrowed to schedule SID only when SID > 0, so openAll(7, 0)
     * returns all schedules of project 7. Returns false when nothing matches, with the list left
     * empty.
     */
    public boolean openAll(int PID, int SID) {
        try {
            recordsList.clear();
            record.clear();
            //------------------------------------------------
            String sql = getSelectionSQL();
            // For openAll(7, 3) this appends "WHERE PID=7 AND SID=3 GROUP BY ID"; for SID 0 the
            // SID clause is dropped.
            sql = sql + " WHERE PID=" + String.valueOf(PID) + (SID > 0 ? " AND SID=" + String.valueOf(SID) : "") + " GROUP BY ID ";
            Cursor cursor = Db.rawQuery(sql, null);
            try {
                if (cursor == null) return false;
                // Unlike open, record stays cleared here; results exist only in recordsList.
                if (!(cursor.getCount() > 0)) return false;
                //------------------------------------------------
                Reminder reminder = new Reminder(context,Db);
                //------------------------------------------------
                while (cursor.moveToNext()) {
                    // A new Record per row keeps list entries distinct; the single Reminder is
                    // reused because each open call reloads it.
                    ProjectScheduleReminders.Record record = new ProjectScheduleReminders.Record();
                    record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                    record.PID = cursor.getInt(cursor.getColumnIndex("PID"));
                    record.SID = cursor.getInt(cursor.getColumnIndex("SID"));
                    record.ALERT_WHAT = cursor.getString(cursor.getColumnIndex("ALERT_WHAT"));
                    if(reminder.open(record.ID, "P")) {
                        record.ReminderStr = reminder.getString();
                    } else record.ReminderStr = "";
                    //------------------------------------------------
                    recordsList.add(record);
                }
            } finally {
                if (cursor != null) try {
                    cursor.close();
                } catch (Throwable ignore) {
                }
            }
            //------------------------------------------------
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".open", e.toString());
            return false;
        }
    }

    /**
     * Writes the buffer: an ID above 0 updates that row, otherwise a new row is inserted and its
     * ID stored back in record.ID.
     */
    public boolean save() {
        try {

            // ID is left out here because it is the key used in the update's WHERE clause or is
            // assigned by insert.
            ContentValues cv = new ContentValues();
            cv.put("PID", this.record.PID);
            cv.put("SID", this.record.SID);
            cv.put("ALERT_WHAT", this.record.ALERT_WHAT);
            //------------------------------------------------
            Reminder reminder = null;
            // A null or empty ReminderStr leaves any existing linked reminder untouched; only a
            // non-empty one is parsed and saved.
            if (this.record.ReminderStr != null && !this.record.ReminderStr.equals("")) {
                reminder = new Reminder(context,Db);
                reminder.setString(this.record.ReminderStr);
            }
            //------------------------------------------------
            if (this.record.ID > 0) {
                Db.update(tableName, cv, "ID=?", new String[]{String.valueOf(this.record.ID)});
            } else
                this.record.ID = (int) Db.insert(tableName, keyField, cv);
            // insert returns -1 on failure: nothing was stored, so no reminder is keyed by it.
            if (this.record.ID == -1)
                return false;
            //------------------------------------------------
            if (reminder != null) {
                // Saved only once the row ID is final, because the reminder is keyed by it; for a
                // new row, saving earlier would key it by 0.
                reminder.save(this.record.ID, "P");
            }
            //------------------------------------------------
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".save", e.toString());
            return false;
        }
    }

    /**
     * Takes the alert settings from a schedule record and passes them to the full overload.
     */
    public boolean createAndSaveAllReminders(
            ProjectSchedule.Record schedule,
            int ProjectId,
            int ScheduleId,
            String startDateTime,
            String endDateTime) {
        return createAndSaveAllReminders(
                ProjectId,
                ScheduleId,
                startDateTime,
                endDateTime,
                schedule.ALERT_BEFORE,
                schedule.ALERT_BEFORE_TYPE,
                schedule.INCOMPLETE_REMINDER,
                schedule.INCOMPLETE_AFTER,
                schedule.INCOMPLETE_AFTER_TYPE,
                schedule.FAILURE_REMINDER,
                schedule.FAILURE_AFTER,
                schedule.FAILURE_AFTER_TYPE
        );
    }

    /**
     * Same as the schedule overload, but reads the settings from a template schedule.
     */
    public boolean createAndSaveAllReminders(
            TemplateProjectSchedule.Record templateSchedule,
            int ProjectId,
            int ScheduleId,
            String startDateTime,
            String endDateTime) {
        return createAndSaveAllReminders(
                ProjectId,
                ScheduleId,
                startDateTime,
                endDateTime,
                templateSchedule.ALERT_BEFORE,
                templateSchedule.ALERT_BEFORE_TYPE,
                templateSchedule.INCOMPLETE_REMINDER,
                templateSchedule.INCOMPLETE_AFTER,
                templateSchedule.INCOMPLETE_AFTER_TYPE,
                templateSchedule.FAILURE_REMINDER,
                templateSchedule.FAILURE_AFTER,
                templateSchedule.FAILURE_AFTER_TYPE
        );
    }

    /**
     * Inserts up to three rows for one schedule, each with its own reminder: ALERT_BEFORE before
     * the start, INCOMPLETE_DAYS and FAILURE_DAYS after the end. Each step is independent, so any
     * subset may be created, and true means only that no exception escaped, since save results are
     * not checked.
     */
    public boolean createAndSaveAllReminders(
            int ProjectId,
            int ScheduleId,
            String startDateTime,
            String endDateTime,
            int ALERT_BEFORE,
            String ALERT_BEFORE_TYPE,
            String INCOMPLETE_REMINDER,
            int INCOMPLETE_AFTER,
            String INCOMPLETE_AFTER_TYPE,
            String FAILURE_REMINDER,
            int FAILURE_AFTER,
            String FAILURE_AFTER_TYPE
    ) {
        try {
            // When getDateTime returns null for the value, the current time from getTimeStr is
            // appended, so a bare date becomes that date at the present time of day.
            if (DateUtils.getDateTime(startDateTime) == null) {
                startDateTime = startDateTime + " " + DateUtils.getTimeStr();
            }
            if (DateUtils.getDateTime(endDateTime) == null) {
                endDateTime = endDateTime + " " + DateUtils.getTimeStr();
            }
            //------------------------------------------------
            Reminder reminder = new Reminder(context,Db);
            //------------------------------------------------
            if (ALERT_BEFORE >= 0) {
                // Maps the TYPE string to the unit form addDateTime takes.
                String mode = DateUtils.modeToScaled(ALERT_BEFORE_TYPE);
                reminder.enabled = true;
                reminder.reminded = false;
                reminder.changed = true;
                reminder.type = "P";
                // The offset is negated to count backwards: ALERT_BEFORE 2 gives start minus 2
                // units, and 0 puts the reminder at the start itself. A negative value skips this
                // row.
                reminder.remindOn = DateUtils.getDateTimeStr(DateUtils.addDateTime(startDateTime, ALERT_BEFORE * (-1), mode));
                reminder.repeatFrq = "N";
                reminder.msgMode = "JAM";
                reminder.msgAlt = "JAM";
                reminder.frqDays = 1;
                reminder.snooze_total = 0.0;
                //------------------------------------------------
                this.record.ID = 0;
                this.record.PID = ProjectId;
                this.record.SID = ScheduleId;
                this.record.ALERT_WHAT = "ALERT_BEFORE";
                this.record.ReminderStr = reminder.getString();
                save();
            }
            //------------------------------------------------
            if ("T".equals(INCOMPLETE_REMINDER)) {
                String mode = DateUtils.modeToScaled(INCOMPLETE_AFTER_TYPE);
                reminder.enabled = true;
                reminder.reminded = false;
                reminder.changed = true;
                reminder.type = "P";
                // Counted forwards from the end: INCOMPLETE_AFTER 1 gives end plus one unit.
                reminder.remindOn = DateUtils.getDateTimeStr(DateUtils.addDateTime(endDateTime, INCOMPLETE_AFTER, mode));
                reminder.repeatFrq = "N";
                reminder.msgMode = "JAM";
                reminder.msgAlt = "JAM";
                reminder.frqDays = 1;
                reminder.snooze_total = 0.0;
                //------------------------------------------------
                this.record.ID = 0;
                this.record.PID = ProjectId;
                this.record.SID = ScheduleId;
                this.record.ALERT_WHAT = "INCOMPLETE_DAYS";
                this.record.ReminderStr = reminder.getString();
                save();
            }
            //------------------------------------------------
            if ("T".equals(FAILURE_REMINDER)) {
                String mode = DateUtils.modeToScaled(FAILURE_AFTER_TYPE);
                reminder.enabled = true;
                reminder.reminded = false;
                reminder.changed = true;
                reminder.type = "P";
                // Counted from the end like the incomplete reminder, but with its own offset and
                // unit.
                reminder.remindOn = DateUtils.getDateTimeStr(DateUtils.addDateTime(endDateTime, FAILURE_AFTER, mode));
                reminder.repeatFrq = "N";
                reminder.msgMode = "JAM";
                reminder.msgAlt = "JAM";
                reminder.frqDays = 1;
                reminder.snooze_total = 0.0;
                //------------------------------------------------
                this.record.ID = 0;
                this.record.PID = ProjectId;
                this.record.SID = ScheduleId;
                this.record.ALERT_WHAT = "FAILURE_DAYS";
                this.record.ReminderStr = reminder.getString();
                save();
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".createAndSaveAllReminders", e.toString());
            return false;
        }
    }

    /**
     * Finds rows through openAll and removes each one with its reminder, for the project and, when
     * SID > 0, only that schedule. No matches still returns true.
     */
    public boolean deleteAll(int PID, int SID) {
        try {
            if (openAll(PID, SID)) {
                for (int i = 0; i < recordsList.size(); i++) {
                    // delete(int) overwrites record.ID on each pass, so the buffer ends up holding
                    // the last deleted ID.
                    delete(recordsList.get(i).ID);
                }
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".deleteAll", e.toString());
            return false;
        }
    }

    /**
     * Sets the buffer's ID, then deletes through the shared path.
     */
    public boolean delete(int ID) {
        this.record.ID = ID;
        return delete();
    }

    public boolean delete() {
        try {
            // An ID with no row deletes nothing and still returns true.
            Db.delete(tableName, "ID=?", new String[]{String.valueOf(this.record.ID)});
            deleteReminder(this.record.ID);
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".delete", e.toString());
            return false;
        }
    }

    public boolean deleteReminder(int rowID) {
        try {
            // In the reminder table, PID holds this table's row ID, so rowID selects the reminders
            // that save linked to the row.
            Db.delete(DatabaseMM.TBL_DATA_REMINDER, "TYPE=? AND PID=?", new String[]{"P", String.valueOf(rowID)});
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".delete", e.toString());
            return false;
        }
    }

}
