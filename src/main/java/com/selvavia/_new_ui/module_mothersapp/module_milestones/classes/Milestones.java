/*
 * Loads, saves and deletes milestone rows of the DatabaseMM.TBL_MILESTONES table through a
 * caller-supplied SQLiteDatabase. Each open method first empties the shared record and
 * recordsList, then fills them from a query built on getSelectionSQL, with rows turned into Record
 * objects by Record.set. Saving picks insert or update from record ID, and deleting removes the
 * row whose key is in record.ID, optionally after a Yes/No dialog. Failures are logged and
 * reported as false instead of thrown, and every call on one instance overwrites the results of
 * the one before.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes;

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

public class Milestones {
    /**
     * Built from getClass().toString(), so the log tag carries the "class " prefix and the full
     * class name; each method appends its own name.
     */
    private final String TAG = getClass().toString();

    private Context         context;
    private SQLiteDatabase  Db;
    private String          tableName,
                            keyField;

    /**
     * One milestone row; Serializable so it can be passed whole, and its defaults are what clear()
     * restores.
     */
    public static class Record implements Serializable {
        public int     ID                      = 0,
                        MID                     = 0,
                        MEMBER_ID               = 0,
                        MILESTONE_DURATION      = 0;
        public String  MILESTONE_NAME          = "",
                        MILESTONE_DURATION_TYPE = "D",
                        ENTRY_TIME              = "",
                        START_DATE              = "",
                        END_DATE                = "",
                        DESCRIPTION             = "";
        /**
         * Not a table column: set() computes it from the dates and save() never writes it.
         */
        public boolean IS_ACTIVE = false;

        /**
         * Returns this so a reset can be chained; the open methods call it on the shared record
         * before each query.
         */
        public Record clear() {
            ID = 0;
            MID = 0;
            MEMBER_ID = 0;
            MILESTONE_NAME = "";
            MILESTONE_DURATION = 0;
            MILESTONE_DURATION_TYPE = "D";
            ENTRY_TIME = "";
            START_DATE = "";
            END_DATE = "";
            DESCRIPTION = "";
            IS_ACTIVE = false;

            return this;
        }

        /**
         * This copies every field into a new Record, so the copy can change without touching source.
         */
        public static Record from(Record source) {
            Record copy = new Record();

            copy.ID                        = source.ID;
            copy.MID                       = source.MID;
            copy.MEMBER_ID                 = source.MEMBER_ID;
            copy.MILESTONE_NAME            = source.MILESTONE_NAME;
            copy.MILESTONE_DURATION        = source.MILESTONE_DURATION;
            copy.MILESTONE_DURATION_TYPE   = source.MILESTONE_DURATION_TYPE;
            copy.ENTRY_TIME                = source.ENTRY_TIME;
            copy.START_DATE                = source.START_DATE;
            copy.END_DATE                  = source.END_DATE;
            copy.DESCRIPTION               = source.DESCRIPTION;
            copy.IS_ACTIVE                 = source.IS_ACTIVE;

            return copy;
        }

        /**
         * Reads the cursor's current row, so the caller must have positioned it; every column read
         * here must be in getSelectionSQL, or getColumnIndex will not find it.
         */
        public void set(Cursor c) {
            ID                          = c.getInt(c.getColumnIndex("ID"));
            MID                         = c.getInt(c.getColumnIndex("MID"));
            MEMBER_ID                   = c.getInt(c.getColumnIndex("MEMBER_ID"));
            MILESTONE_NAME              = c.getString(c.getColumnIndex("MILESTONE_NAME"));
            MILESTONE_DURATION          = c.getInt(c.getColumnIndex("MILESTONE_DURATION"));
            MILESTONE_DURATION_TYPE     = c.getString(c.getColumnIndex("MILESTONE_DURATION_TYPE"));
            ENTRY_TIME                  = c.getString(c.getColumnIndex("ENTRY_TIME"));
            START_DATE                  = c.getString(c.getColumnIndex("START_DATE"));
            END_DATE                    = c.getString(c.getColumnIndex("END_DATE"));
            DESCRIPTION                 = c.getString(c.getColumnIndex("DESCRIPTION"));
            // Derived from START_DATE and END_DATE through DateUtils.inRange after they are read,
            // so it reflects the stored dates at load time.
            IS_ACTIVE                   = DateUtils.inRange(START_DATE, END_DATE);
        }

        /**
         * Gives each row its own object, which keeps list entries independent of each other and of
         * the shared record.
         */
        public static Record from(Cursor c) {
            Record record = new Record();
            record.set(c);
            return record;
        }
    }

    /**
     * Shared working row: open fills it, save() and the delete overloads act on it, and the
     * ID-taking delete overloads overwrite its ID.
     */
    public final Record record             = new Record();
    public final ArrayList<Record> recordsList   = new ArrayList<>();

    public Milestones(Context context, SQLiteDatabase db) {
        this.context    = context;
        this.Db         = db;
        this.tableName  = DatabaseMM.TBL_MILESTONES;
        this.keyField   = "ID";
    }

    /**
     * The column list matches what Record.set reads; the trailing space lets callers append WHERE
     * or ORDER BY directly.
     */
    private String getSelectionSQL() {
        return "SELECT ID,MID,MEMBER_ID,MILESTONE_NAME,MILESTONE_DURATION,MILESTONE_DURATION_TYPE,\n" +
                "ENTRY_TIME,START_DATE,END_DATE,DESCRIPTION FROM "+tableName+" ";
    }

    public boolean open(int iID) {
        Cursor mCursor = null;
        try {
            recordsList.clear();
            record.clear();
            // The ID goes in as a bound argument, so at most the first matching row is used.
            mCursor = this.Db.rawQuery(getSelectionSQL()+" WHERE ID=?",new String[]{String.valueOf(iID)});
            if(mCursor != null && mCursor.getCount() > 0) {
                if(mCursor.moveToFirst()) {
                    record.set(mCursor);
                    // The list holds the same object as record, so later changes to record also
                    // show in recordsList.get(0).
                    recordsList.add(record);
                    return true;
                }
            }
            // Reached when no row has the ID; record and list are then left cleared.
            return false;
        } catch(Exception ex) {
            Log.e(TAG+".open", ex.toString());
            return false;
        } finally {
            if(mCursor != null)
                mCursor.close();
        }
    }

    public boolean openAll() {
        Cursor mCursor = null;
        try {
            recordsList.clear();
            record.clear();
            // A fresh cursor sits before the first row, so moveToNext visits every row; the order
            // is by START_DATE, then MILESTONE_NAME.
            mCursor = this.Db.rawQuery(getSelectionSQL()+" ORDER BY START_DATE,MILESTONE_NAME",null);
            if(mCursor != null && mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    recordsList.add(Record.from(mCursor));
                }
                // Here record stays cleared; results are only in recordsList.
                return true;
            }
            return false;
        } catch(Exception ex) {
            Log.e(TAG+".openAll", ex.toString());
            return false;
        } finally {
            if(mCursor != null)
                mCursor.close();
        }
    }

    public boolean openByMIDandMEMBERID(int iMID, int iMemberID) {
        Cursor mCursor = null;
        try {
            recordsList.clear();
            record.clear();
            // Both ints are joined into the SQL text rather than bound; rows come back sorted like
            // openAll.
            mCursor = this.Db.rawQuery(getSelectionSQL()+" WHERE MID="+String.valueOf(iMID)+" AND MEMBER_ID="+String.valueOf(iMemberID)+"  ORDER BY START_DATE,MILESTONE_NAME",null);
            if(mCursor != null && mCursor.getCount() > 0) {
                while (mCursor.moveToNext()) {
                    recordsList.add(Record.from(mCursor));
                }
                return true;
            }
            return false;
        } catch(Exception ex) {
            Log.e(TAG+".openByMIDandMEMBERID", ex.toString());
            return false;
        } finally {
            if(mCursor != null)
                mCursor.close();
        }
    }

    public boolean save() {
        return save(this.record);
    }

    /**
     * Inserts when record.ID is 0 or less, otherwise updates that ID; ID and IS_ACTIVE are not in
     * the values written.
     */
    public boolean save(Record record) {
        try {
            ContentValues values = new ContentValues();

            values.put("MID", record.MID);
            values.put("MEMBER_ID", record.MEMBER_ID);
            values.put("MILESTONE_NAME", record.MILESTONE_NAME);
            values.put("MILESTONE_DURATION", record.MILESTONE_DURATION);
            values.put("MILESTONE_DURATION_TYPE", record.MILESTONE_DURATION_TYPE);
            values.put("ENTRY_TIME", record.ENTRY_TIME);
            values.put("START_DATE", record.START_DATE);
            values.put("END_DATE", record.END_DATE);
            values.put("DESCRIPTION", record.DESCRIPTION);

            // The number of rows updated is not checked, so an ID with no row still returns true.
            if (record.ID > 0)
                this.Db.update(tableName, values, "ID=?", new String[]{String.valueOf(record.ID)});
            else {
                // SQLiteDatabase.insert returns -1 on failure; "ID" is the column used if values
                // were ever empty.
                long newId = this.Db.insert(tableName, "ID", values);
                if (newId == -1)
                    return false;
                // Writing the new key back means a second save of the same record updates it: ID 0
                // inserts, say as row 17, ID becomes 17, and the next save updates row 17.
                record.ID = (int) newId;
            }

            return true;
        } catch(Exception ex) {
            Log.e(TAG+".save", ex.toString());
            return false;
        }
    }

    /**
     * Sets the shared record's ID before deleting, so record no longer matches the row it was
     * loaded from.
     */
    public boolean delete(int id, boolean confirm, final Runnable confirmActionReceiver) {
        record.ID = id;
        return delete(confirm, confirmActionReceiver);
    }

    /**
     * With confirm true the dialog is only shown and true is returned at once; the delete and the
     * callback happen later, on Yes, and use whatever record.ID is at that moment.
     */
    public boolean delete(boolean confirm, final Runnable confirmActionReceiver) {
        try
        {
            if(confirm) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback runs only if delete() reports success; No just
                                // closes the dialog.
                                if(Milestones.this.delete()) {
                                    if(confirmActionReceiver != null)
                                        confirmActionReceiver.run();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();

                return true;
            } else {
                // Without confirmation the delete is immediate and the callback runs on the same
                // thread before returning.
                if(this.delete()) {
                    if(confirmActionReceiver != null)
                        confirmActionReceiver.run();

                    return true;
                }
                return false;
            }
        }
        catch(Exception ex)
        {
            Log.e(TAG+".delete", ex.toString());
            return false;
        }
    }

    public boolean delete(int id) {
        record.ID = id;
        return delete();
    }

    /**
     * Deletes by keyField and record.ID, returning true whenever the call does not throw.
     */
    public boolean delete() {
        try
        {
            this.Db.delete(this.tableName, this.keyField+"=?", new String[]{String.valueOf(record.ID)});
            return true;
        }
        catch(Exception ex)
        {
            Log.e(TAG+".delete", ex.toString());
            return false;
        }
    }
}
