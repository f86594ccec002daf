/*
 * Reads and writes rows of the projects table through an SQLiteDatabase supplied by the caller,
 * turning each row into a Record. Every open method first clears both the shared record and
 * recordsList. open then fills the shared record and adds that same object to the list, while the
 * multi-row methods add new Record objects and leave record cleared. save and delete work from a
 * Record's ID: a positive ID updates, anything else inserts and writes the new row ID back. Errors
 * are logged and returned as false or 0 instead of being thrown, and IS_ACTIVE is worked out at
 * load time and is never written to the table.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.io.Serializable;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

public class Projects {
    /**
     * Runtime class name, used as the prefix of every log tag below.
     */
    private final String TAG = this.getClass().toString();
    private Context context;
    /**
     * Database handle owned by the caller; no method here opens or closes it.
     */
    private SQLiteDatabase Db;
    /**
     * keyField is passed to insert as its nullColumnHack column.
     */
    private String tableName, keyField;

    /**
     * Shared working row: open fills it, every open method clears it, and save() and delete() with
     * no arguments act on it. The reference is final, but its fields change on each call.
     */
    public final Record record;
    /**
     * Results of the latest open call; it is cleared at the start of each one, so earlier results
     * are lost.
     */
    public final ArrayList<Record> recordsList;

    public Projects(Context context, SQLiteDatabase db) {
        this.record = new Record();
        this.recordsList = new ArrayList<>();
        this.context = context;
        this.Db = db;
        this.tableName = DatabaseMM.TBL_PROJECTS;
        this.keyField = "ID";
    }

    /**
     * IS_ACTIVE is not selected because it is not stored; the trailing space lets callers append
     * WHERE and ORDER BY clauses directly.
     */
    private String getSelectionSQL() {
        return "SELECT ID,PID,MID,PROJECT_NAME,PROJECT_DURATION,PROJECT_DURATION_TYPE,ENTRY_TIME,START_DATE,END_DATE,DESCRIPTION,PROJECT_TYPE,"
                + "PARENT_PROJECT,PARENT_SCHEDULE"
                + " FROM " + this.tableName + " ";
    }

    /**
     * Loads at most one row by primary key into record, and also puts it in recordsList, returning
     * whether it was found.
     */
    public boolean open(int id) {
        boolean isFound = false;
        Cursor cursor = null;

        try {
            this.recordsList.clear();
            // Clearing first means a missing ID leaves record with ID 0 and default values rather
            // than data from an earlier load.
            this.record.clear();

            cursor = this.Db.rawQuery(getSelectionSQL() + " WHERE ID=?"
                    , new String[]{String.valueOf(id)});

            // Only the first row is read, which is enough because the query matches a single ID.
            if(cursor !=null && cursor.getCount() >0 && cursor.moveToFirst()) {
                this.record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                this.record.PID = cursor.getInt(cursor.getColumnIndex("PID"));
                this.record.MID = cursor.getInt(cursor.getColumnIndex("MID"));
                this.record.PROJECT_NAME = cursor.getString(cursor.getColumnIndex("PROJECT_NAME"));
                this.record.PROJECT_DURATION = cursor.getInt(cursor.getColumnIndex("PROJECT_DURATION"));
                this.record.PROJECT_DURATION_TYPE = cursor.getString(cursor.getColumnIndex("PROJECT_DURATION_TYPE"));
                this.record.ENTRY_TIME = cursor.getString(cursor.getColumnIndex("ENTRY_TIME"));
                this.record.START_DATE = cursor.getString(cursor.getColumnIndex("START_DATE"));
                this.record.END_DATE = cursor.getString(cursor.getColumnIndex("END_DATE"));
                this.record.DESCRIPTION = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
                this.record.PROJECT_TYPE = cursor.getString(cursor.getColumnIndex("PROJECT_TYPE"));
                this.record.PARENT_PROJECT = cursor.getInt(cursor.getColumnIndex("PARENT_PROJECT"));
                this.record.PARENT_SCHEDULE = cursor.getInt(cursor.getColumnIndex("PARENT_SCHEDULE"));
                // Derived from the two date strings by DateUtils.inRange rather than read from a
                // column.
                this.record.IS_ACTIVE = DateUtils.inRange(this.record.START_DATE, this.record.END_DATE);

                // The list holds the same object as record, so later edits to record also show in
                // recordsList.get(0).
                this.recordsList.add(this.record);
                isFound = true;
            }
        }
        catch(Exception e) { Log.e(TAG + ".open", e.toString()); }
        finally { if(cursor !=null) cursor.close(); }

        // False both when no row matches and when the query throws.
        return isFound;
    }

    /**
     * Loads every matching project into recordsList, sorted by START_DATE and then PROJECT_NAME.
     * For projectType "X", PID 5 and isAllTypeProject true, the clause becomes: ID>0 AND
     * PROJECT_TYPE=? AND PID=5 AND ((PARENT_PROJECT=0 AND PARENT_SCHEDULE=0) OR PID=<ID of
     * Motherhood.PROJECT_BABYCARE>).
     */
    public boolean openAll(String projectType, int PID, boolean isAllTypeProject) {
        boolean isFound = false;
        Cursor cursor = null;

        try {
            ArrayList<String> args = new ArrayList<>();
            // ID>0 is a base condition, so each later filter can simply begin with AND.
            String wClause = " WHERE ID>0 ";
            // A null or empty projectType drops the type filter; it is the only value bound as a
            // parameter.
            if (projectType != null && !projectType.equals("")) {   wClause += " AND PROJECT_TYPE=?"; args.add(projectType); }
            // A PID of 0 means no PID filter.
            wClause += (PID == 0) ? "" : " AND PID="+String.valueOf(PID);
            // Keeps top-level projects, where both parent fields are 0, plus any row whose PID
            // equals the babycare project's ID.
            if (isAllTypeProject) { wClause += " AND ((PARENT_PROJECT=0 AND PARENT_SCHEDULE=0) OR PID="+String.valueOf(Motherhood.PROJECT_BABYCARE.ID)+") ";
            }

            this.recordsList.clear();
            this.record.clear();

            // When no type was given there is no ? placeholder, so null is passed instead of an
            // empty argument array.
            cursor = this.Db.rawQuery(getSelectionSQL()+wClause+" ORDER BY START_DATE,PROJECT_NAME"
                    , args.isEmpty() ? null : args.toArray(new String[0]));

            // A new cursor sits before the first row, so the first moveToNext lands on row one.
            if(cursor !=null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    // A new Record is created for each row so the list entries stay separate
                    // objects.
                    Record record = new Record();
                    record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                    record.PID = cursor.getInt(cursor.getColumnIndex("PID"));
                    record.MID = cursor.getInt(cursor.getColumnIndex("MID"));
                    record.PROJECT_NAME = cursor.getString(cursor.getColumnIndex("PROJECT_NAME"));
                    record.PROJECT_DURATION = cursor.getInt(cursor.getColumnIndex("PROJECT_DURATION"));
                    record.PROJECT_DURATION_TYPE = cursor.getString(cursor.getColumnIndex("PROJECT_DURATION_TYPE"));
                    record.ENTRY_TIME = cursor.getString(cursor.getColumnIndex("ENTRY_TIME"));
                    record.START_DATE = cursor.getString(cursor.getColumnIndex("START_DATE"));
                    record.END_DATE = cursor.getString(cursor.getColumnIndex("END_DATE"));
                    record.DESCRIPTION = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
                    record.PROJECT_TYPE = cursor.getString(cursor.getColumnIndex("PROJECT_TYPE"));
                    record.PARENT_PROJECT = cursor.getInt(cursor.getColumnIndex("PARENT_PROJECT"));
                    record.PARENT_SCHEDULE = cursor.getInt(cursor.getColumnIndex("PARENT_SCHEDULE"));
                    record.IS_ACTIVE = DateUtils.inRange(record.START_DATE, record.END_DATE);

                    this.recordsList.add(record);
                }
                // Set only when at least one row came back.
                isFound = true;
            }
        }
        catch(Exception e) { Log.e(TAG + ".openAll", e.toString()); }
        finally { if(cursor !=null) cursor.close(); }

        return isFound;
    }

    /**
     * Loads projects matching PID, MID and type, all three always applied, so a 0 filters for rows
     * that are actually 0 rather than turning the filter off.
     */
    public boolean openByPIDandMID(int PID, int MID, String projectType) {
        boolean isFound = false;
        Cursor cursor = null;

        try {
            this.recordsList.clear();
            this.record.clear();

            cursor = this.Db.rawQuery(getSelectionSQL()
                            + " WHERE PID="+String.valueOf(PID)
                            + " AND MID="+String.valueOf(MID)
                            + " AND PROJECT_TYPE=?"
                            + " ORDER BY START_DATE,PROJECT_NAME"
                    , new String[]{String.valueOf(projectType)});

            // Multi-row read, same as openAll; record itself stays cleared.
            if(cursor !=null && cursor.getCount() >0) {
                while (cursor.moveToNext()) {
                    Record record = new Record();
                    record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                    record.PID = cursor.getInt(cursor.getColumnIndex("PID"));
                    record.MID = cursor.getInt(cursor.getColumnIndex("MID"));
                    record.PROJECT_NAME = cursor.getString(cursor.getColumnIndex("PROJECT_NAME"));
                    record.PROJECT_DURATION = cursor.getInt(cursor.getColumnIndex("PROJECT_DURATION"));
                    record.PROJECT_DURATION_TYPE = cursor.getString(cursor.getColumnIndex("PROJECT_DURATION_TYPE"));
                    record.ENTRY_TIME = cursor.getString(cursor.getColumnIndex("ENTRY_TIME"));
                    record.START_DATE = cursor.getString(cursor.getColumnIndex("START_DATE"));
                    record.END_DATE = cursor.getString(cursor.getColumnIndex("END_DATE"));
                    record.DESCRIPTION = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
                    record.PROJECT_TYPE = cursor.getString(cursor.getColumnIndex("PROJECT_TYPE"));
                    record.PARENT_PROJECT = cursor.getInt(cursor.getColumnIndex("PARENT_PROJECT"));
                    record.PARENT_SCHEDULE = cursor.getInt(cursor.getColumnIndex("PARENT_SCHEDULE"));
                    record.IS_ACTIVE = DateUtils.inRange(record.START_DATE, record.END_DATE);

                    this.recordsList.add(record);
                }
                isFound = true;
            }
        }
        catch(Exception e) { Log.e(TAG + ".openByPIDandMID", e.toString()); }
        finally { if(cursor !=null) cursor.close(); }

        return isFound;
    }

    /**
     * Loads projects under a given parent project and schedule into recordsList.
     */
    public boolean openSubProjects(int parentProject, int parentSchedule) {
        boolean isFound = false;
        Cursor cursor = null;

        try {
            String wClause = " WHERE ID>0 ";
            // A parentProject of 0 drops both parent filters, so every row with a positive ID is
            // returned; parentSchedule only takes effect when parentProject is non-zero.
            wClause += (parentProject == 0) ? "" : " AND PARENT_PROJECT="+String.valueOf(parentProject);
            wClause += (parentProject == 0) ? "" : " AND PARENT_SCHEDULE="+String.valueOf(parentSchedule);

            this.recordsList.clear();
            this.record.clear();

            // Both values are concatenated into the SQL text, so no arguments are bound.
            cursor = this.Db.rawQuery(getSelectionSQL()+wClause+" ORDER BY START_DATE,PROJECT_NAME"
                    , null);

            if(cursor !=null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    Record record = new Record();
                    record.ID = cursor.getInt(cursor.getColumnIndex("ID"));
                    record.PID = cursor.getInt(cursor.getColumnIndex("PID"));
                    record.MID = cursor.getInt(cursor.getColumnIndex("MID"));
                    record.PROJECT_NAME = cursor.getString(cursor.getColumnIndex("PROJECT_NAME"));
                    record.PROJECT_DURATION = cursor.getInt(cursor.getColumnIndex("PROJECT_DURATION"));
                    record.PROJECT_DURATION_TYPE = cursor.getString(cursor.getColumnIndex("PROJECT_DURATION_TYPE"));
                    record.ENTRY_TIME = cursor.getString(cursor.getColumnIndex("ENTRY_TIME"));
                    record.START_DATE = cursor.getString(cursor.getColumnIndex("START_DATE"));
                    record.END_DATE = cursor.getString(cursor.getColumnIndex("END_DATE"));
                    record.DESCRIPTION = cursor.getString(cursor.getColumnIndex("DESCRIPTION"));
                    record.PROJECT_TYPE = cursor.getString(cursor.getColumnIndex("PROJECT_TYPE"));
                    record.PARENT_PROJECT = cursor.getInt(cursor.getColumnIndex("PARENT_PROJECT"));
                    record.PARENT_SCHEDULE = cursor.getInt(cursor.getColumnIndex("PARENT_SCHEDULE"));
                    record.IS_ACTIVE = DateUtils.inRange(record.START_DATE, record.END_DATE);

                    this.recordsList.add(record);
                }
                isFound = true;
            }
        }
        catch(Exception e) { Log.e(TAG + ".openSubProjects", e.toString()); }
        finally { if(cursor !=null) cursor.close(); }

        return isFound;
    }

    /**
     * Looks up the PID of one project by ID; returns 0 when there is no such row or the query
     * fails, which looks the same as a stored PID of 0.
     */
    public int getProjectPID(int projectID) {
        int projectPID = 0;
        Cursor cursor = null;

        try {
            cursor = this.Db.rawQuery("SELECT PID"+" FROM "+this.tableName + "  WHERE ID=? "
                    , new String[] { String.valueOf(projectID)});

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                // Column 0 is PID, the only column selected.
                projectPID = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG + ".getProjectPID", e.toString());
        } finally {
            if(cursor != null) cursor.close();
        }

        return projectPID;
    }

    /**
     * Reads the SID column from the project schedule table, matching the SID argument against that
     * table's ID column and PID against its PID column; returns 0 when not found.
     */
    public int getProjectScheduleSID(int SID, int PID) {
        int scheduleSID = 0;
        Cursor cursor = null;

        try {
            cursor = this.Db.rawQuery("SELECT SID" + " FROM " + DatabaseMM.TBL_PROJECT_SCHEDULE + "  WHERE PID=? AND ID=?"
                    , new String[]{String.valueOf(PID), String.valueOf(SID)});

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                scheduleSID = cursor.getInt(0);
            }
        } catch (Exception e) {
            Log.e(TAG + ".getProjectScheduleSID", e.toString());
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }

        return scheduleSID;
    }

    /**
     * Reports whether any project under mainPID has the given parent project and parent schedule;
     * only the row count is used, not the row contents.
     */
    public boolean hasSubProject(int mainPID, int PARENT_PROJECT, int PARENT_SCHEDULE) {
        boolean isFound = false;
        Cursor cursor = null;

        try {
            cursor = this.Db.rawQuery("SELECT * FROM "+this.tableName + "  WHERE PID=? AND PARENT_PROJECT=? AND PARENT_SCHEDULE=? "
                    , new String[] { String.valueOf(mainPID), String.valueOf(PARENT_PROJECT), String.valueOf(PARENT_SCHEDULE)});

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                isFound = true;
            }
        } catch (Exception e) {
            Log.e(TAG + ".hasEvent", e.toString());
        } finally {
            if(cursor != null) cursor.close();
        }

        return isFound;

    }

    /**
     * Same check as above, but across all PIDs.
     */
    public boolean hasSubProject(int PARENT_PROJECT, int PARENT_SCHEDULE) {
        boolean isFound = false;
        Cursor cursor = null;

        try {
            cursor = this.Db.rawQuery("SELECT * FROM "+this.tableName + "  WHERE PARENT_PROJECT=? AND PARENT_SCHEDULE=? "
                    , new String[] { String.valueOf(PARENT_PROJECT), String.valueOf(PARENT_SCHEDULE)});

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                isFound = true;
            }
        } catch (Exception e) {
            Log.e(TAG + ".hasEvent", e.toString());
        } finally {
            if(cursor != null) cursor.close();
        }

        return isFound;

    }

    /**
     * Saves the shared record, so an ID set by a previous insert makes the next call an update.
     */
    public boolean save() {
        return save(this.record);
    }

    /**
     * Inserts or updates one row and returns false only if the insert fails or an exception is
     * thrown.
     */
    public boolean save(Record record) {

        try {
            // ID is left out so the database assigns it on insert, and IS_ACTIVE is left out
            // because it has no column.
            ContentValues cv_record = new ContentValues();
            cv_record.put("PID", record.PID);
            cv_record.put("MID", record.MID);
            cv_record.put("PROJECT_DURATION", record.PROJECT_DURATION);
            cv_record.put("PROJECT_DURATION_TYPE", record.PROJECT_DURATION_TYPE);
            cv_record.put("PROJECT_NAME", record.PROJECT_NAME);
            cv_record.put("ENTRY_TIME", record.ENTRY_TIME);
            cv_record.put("START_DATE", record.START_DATE);
            cv_record.put("END_DATE", record.END_DATE);
            cv_record.put("DESCRIPTION", record.DESCRIPTION);
            cv_record.put("PROJECT_TYPE", record.PROJECT_TYPE);
            cv_record.put("PARENT_PROJECT", record.PARENT_PROJECT);
            cv_record.put("PARENT_SCHEDULE", record.PARENT_SCHEDULE);

            // The number of updated rows is ignored, so an ID with no matching row still returns
            // true.
            if(record.ID > 0) {
                this.Db.update(this.tableName, cv_record, "ID=?", new String[]{String.valueOf(record.ID)});
            }
            else {
                // insert returns -1 when it fails, which is reported as false without touching
                // record.ID.
                long newId = this.Db.insert(this.tableName, this.keyField, cv_record);
                if (newId == -1) return false;
                // Writing the new ID back makes a later save of the same Record update this row
                // instead of adding another.
                record.ID = (int) newId;
            }

            return true;
        } catch (Exception e) {
            Log.e(TAG + ".save", e.toString());
            return false;
        }
    }

    /**
     * Overwrites the shared record's ID before deleting, so record now points at this row.
     */
    public boolean delete(int id, boolean confirm, final Runnable onDeleted) {
        this.record.ID = id;
        return delete(confirm, onDeleted);
    }

    /**
     * With confirm set, this shows a dialog built on the constructor's context and returns true at
     * once, before the user answers. The row is deleted, and onDeleted is run, only after Yes is
     * chosen and delete() succeeds.
     */
    public boolean delete(boolean confirm, final Runnable onDeleted) {

        try {
            if(confirm) {
                new AlertDialog.Builder(this.context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(this.context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // record.ID is read at click time, so changing it while the dialog
                                // is open changes which row gets deleted.
                                if (delete()) {
                                    if(onDeleted != null) onDeleted.run();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();

                return true;
            }
            else {
                // Without confirmation the delete happens right away, and onDeleted runs only on
                // success.
                if (delete()) {
                    if(onDeleted != null) onDeleted.run();

                    return true;
                }
                else {
                    return false;
                }
            }
        }
        catch(Exception e) {
            Log.e(TAG + ".delete", e.toString());
            return false;
        }
    }

    /**
     * Sets the shared record's ID and deletes that row with no prompt.
     */
    public boolean delete(int id) {
        this.record.ID = id;
        return delete();
    }

    /**
     * Deletes the row whose ID is in the shared record; the number of deleted rows is ignored, so
     * false means only that an exception was thrown.
     */
    public boolean delete() {

        try {
            this.Db.delete(this.tableName, "ID=?", new String[]{String.valueOf(record.ID)});
            return true;
        } catch (Exception e) {
            Log.e(TAG + ".delete", e.toString());
            return false;
        }
    }

    /**
     * One project row in memory; field names match the column names used in the queries and in
     * save.
     */
    public static  class Record implements Serializable {
        public int ID;
        public int PID;
        public int MID;
        public String PROJECT_NAME;
        public int PROJECT_DURATION;
        public String PROJECT_DURATION_TYPE;
        public String ENTRY_TIME;
        public String START_DATE;
        public String END_DATE;
        public String DESCRIPTION;
        public String PROJECT_TYPE;
        public int PARENT_PROJECT;
        public int PARENT_SCHEDULE;
        public boolean IS_ACTIVE;

        /**
         * Strings start empty rather than null and the duration type starts as "D", so a new
         * Record that is saved as-is writes those values.
         */
        public Record(){
            this.ID = 0;
            this.PID = 0;
            this.MID = 0;
            this.PROJECT_DURATION = 0;
            this.PROJECT_DURATION_TYPE = "D";
            this.PROJECT_NAME = "";
            this.ENTRY_TIME = "";
            this.START_DATE = "";
            this.END_DATE = "";
            this.DESCRIPTION = "";
            this.PROJECT_TYPE = "";
            this.PARENT_PROJECT = 0;
            this.PARENT_SCHEDULE = 0;
            this.IS_ACTIVE = false;
        }

        /**
         * Resets to the same values as the constructor and returns this so calls can be chained.
         */
        public Record clear() {
            this.ID = 0;
            this.PID = 0;
            this.MID = 0;
            this.PROJECT_DURATION = 0;
            this.PROJECT_DURATION_TYPE = "D";
            this.PROJECT_NAME = "";
            this.ENTRY_TIME = "";
            this.START_DATE = "";
            this.END_DATE = "";
            this.DESCRIPTION = "";
            this.PROJECT_TYPE = "";
            this.PARENT_PROJECT = 0;
            this.PARENT_SCHEDULE = 0;
            this.IS_ACTIVE = false;

            return this;
        }

        /**
         * Copies each field into a new Record; the String fields are shared, but since Strings are
         * immutable, changing one record does not affect the other.
         */
        public static Record from(Record record) {
            Record copy = new Record();

            copy.ID = record.ID;
            copy.PID = record.PID;
            copy.MID = record.MID;
            copy.PROJECT_DURATION = record.PROJECT_DURATION;
            copy.PROJECT_DURATION_TYPE = record.PROJECT_DURATION_TYPE;
            copy.PROJECT_NAME = record.PROJECT_NAME;
            copy.ENTRY_TIME = record.ENTRY_TIME;
            copy.START_DATE = record.START_DATE;
            copy.END_DATE = record.END_DATE;
            copy.DESCRIPTION = record.DESCRIPTION;
            copy.PROJECT_TYPE = record.PROJECT_TYPE;
            copy.PARENT_PROJECT = record.PARENT_PROJECT;
            copy.PARENT_SCHEDULE = record.PARENT_SCHEDULE;
            copy.IS_ACTIVE = record.IS_ACTIVE;

            return  copy;
        }
    }
}
