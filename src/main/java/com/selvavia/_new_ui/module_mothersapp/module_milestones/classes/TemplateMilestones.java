/*
 * Loads, saves and deletes rows of the milestone template table through a caller-supplied SQLite
 * database. One shared Record holds the current row for save and delete. The recordsList field
 * receives the rows loaded by open or openAll, and both are reset at the start of each load. Reads
 * share one SELECT prefix, so every query returns the same four columns that Record.set reads.
 * Deletion can go through a yes/no dialog built on the stored Context, in which case the row is
 * removed only when the user confirms.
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

public class TemplateMilestones {
    /**
     * Working row that save and delete act on; open fills it in place rather than replacing it, so
     * references to it held elsewhere keep seeing the loaded values.
     */
    public final Record record;

    public final ArrayList<TemplateMilestones.Record> recordsList;
    private final String TAG = this.getClass().toString();
    private SQLiteDatabase Db;
    private String keyField;
    private String tableName;
    private Context context;

    public TemplateMilestones(Context cx, SQLiteDatabase db) {
        record = new Record();
        recordsList = new ArrayList<>();

        context = cx;
        Db = db;
        tableName = DatabaseMM.TBL_TEMPLATE_MILESTONES;
        keyField = "ID";
    }

    /**
     * Ends with a trailing space so callers can append a WHERE or ORDER BY clause directly; the
     * column list must match the names read in Record.set.
     */
    private String getSelectionSQL() {
        String sql = "SELECT ";
        sql += "ID,";
        sql += "MILESTONE_NAME,";
        sql += "MILESTONE_DURATION,";
        sql += "MILESTONE_DURATION_TYPE ";
        sql += "FROM " + tableName + " ";
        return sql;
    }

    public boolean open(int id) {
        boolean returnvalue = true;
        Cursor c = null;
        try {
            recordsList.clear();
            record.clear();

            // The id is passed as a bound argument rather than concatenated into the SQL.
            String query = getSelectionSQL() + " WHERE ID=?";
            c = Db.rawQuery(query, new String[]{String.valueOf(id)});
            // A null cursor, zero rows or a failed move each leave record cleared and return
            // false.
            if (c != null)
                if (c.getCount() > 0)
                    if (c.moveToFirst()) {
                        record.set(c);
                        // The list holds the same object as record, not a copy, so editing record
                        // also changes this entry.
                        recordsList.add(record);
                    } else returnvalue = false;
                else returnvalue = false;
            else returnvalue = false;
        } catch (Exception e) {
            returnvalue = false;
            Log.e(TAG + ".open", e.toString());
        } finally {
            if (c != null) c.close();
        }
        return returnvalue;
    }

    public boolean openAll() {
        boolean returnvalue = true;
        Cursor c = null;

        try {
            recordsList.clear();
            record.clear();

            String query = getSelectionSQL() + " ORDER BY MILESTONE_NAME";
            c = Db.rawQuery(query, null);
            if (c != null)
                if (c.getCount() > 0) {
                    // A fresh cursor sits before the first row, so moveToNext visits each row
                    // once; each row gets its own Record through Record.from, and record itself
                    // stays cleared.
                    while (c.moveToNext()) {
                        recordsList.add(Record.from(c));
                    }
                } else returnvalue = false;
            else returnvalue = false;
        } catch (Exception e) {
            returnvalue = false;
            Log.e(TAG + ".openAll", e.toString());
        } finally {
            if (c != null) c.close();
        }
        return returnvalue;
    }

    public boolean save() {
        boolean returnvalue = false;
        try {
            ContentValues cv = new ContentValues();
            cv.put("MILESTONE_NAME", record.MILESTONE_NAME);
            cv.put("MILESTONE_DURATION", record.MILESTONE_DURATION);
            cv.put("MILESTONE_DURATION_TYPE", record.MILESTONE_DURATION_TYPE);

            // A positive ID updates that row; zero (as after clear) inserts a new row and stores
            // the generated id back into record.ID. Example: a fresh record with ID 0 that is
            // inserted as row 7 leaves record.ID at 7, so a second save updates row 7 instead of
            // adding another.
            if (record.ID > 0)
                Db.update(tableName, cv, "ID=?", new String[]{String.valueOf(record.ID)});
            else record.ID = (int) Db.insert(tableName, keyField, cv);
            // SQLiteDatabase.insert returns -1 on failure, which becomes false here; on the update
            // path ID is already positive, so the result is true unless an exception was thrown.
            returnvalue = record.ID != -1;
        } catch (Exception e) {
            returnvalue = false;
            Log.e(TAG + ".save", e.toString());
        }
        return returnvalue;
    }

    public boolean delete(int ID, boolean confirm, final Runnable afterDelete) {
        // Overwrites the working record's ID, so a later save on this object targets the same row.
        record.ID = ID;
        return delete(confirm, afterDelete);
    }

    public boolean delete(boolean confirm, final Runnable afterDelete) {
        boolean returnvalue = false;
        try {
            if (confirm) {
                // The row is deleted only inside the Yes handler, which runs afterDelete only if
                // that delete succeeded; No just dismisses the dialog.
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (delete()) if (afterDelete != null) afterDelete.run();
                            }

                        })
                        .setNegativeButton(R.string.action_no_no, null).show();
                returnvalue = true; //should change based on user selection at dialog.. async
            } else {
                returnvalue = delete();
                if (returnvalue) if (afterDelete != null) afterDelete.run();
            }
        } catch (Exception e) {
            returnvalue = false;
            Log.e(TAG + ".delete", e.toString());
        }
        return returnvalue;
    }

    public boolean delete(int ID) {
        record.ID = ID;
        return delete();
    }

    /**
     * Returns true whenever the delete call does not throw, including when no row has that ID.
     */
    public boolean delete() {
        boolean returnvalue = false;
        try {
            Db.delete(tableName, "ID=?", new String[]{String.valueOf(record.ID)});
            returnvalue = true;
        } catch (Exception e) {
            returnvalue = false;
            Log.e(TAG + ".delete", e.toString());
        }
        return returnvalue;
    }

    /**
     * Holder for one row; its field names match the column names used in the SQL and ContentValues
     * above.
     */
    public static class Record {
        public int ID;
        public String MILESTONE_NAME;
        public int MILESTONE_DURATION;
        public String MILESTONE_DURATION_TYPE;

        public Record() {
            ID = 0;
            MILESTONE_NAME = "";
            MILESTONE_DURATION = 0;
            // Defaults mirror clear(), so a new Record and a cleared one look the same, and save
            // treats both as new because ID is 0.
            MILESTONE_DURATION_TYPE = "D";
        }

        public TemplateMilestones.Record clear() {
            ID = 0;
            MILESTONE_NAME = "";
            MILESTONE_DURATION = 0;
            MILESTONE_DURATION_TYPE = "D";
            return this;
        }

        /**
         * Copies field by field into a new Record; the two String fields share references, which
         * Strings allow because they cannot be changed in place.
         */
        public static TemplateMilestones.Record from(TemplateMilestones.Record r) {
            TemplateMilestones.Record rec = new TemplateMilestones.Record();
            rec.ID = r.ID;
            rec.MILESTONE_NAME = r.MILESTONE_NAME;
            rec.MILESTONE_DURATION = r.MILESTONE_DURATION;
            rec.MILESTONE_DURATION_TYPE = r.MILESTONE_DURATION_TYPE;
            return rec;
        }

        /**
         * Reads by column name from the cursor's current row, so the cursor must already be
         * positioned on a row that includes all four columns.
         */
        public void set(Cursor c) {
            ID = c.getInt(c.getColumnIndex("ID"));
            MILESTONE_NAME = c.getString(c.getColumnIndex("MILESTONE_NAME"));
            MILESTONE_DURATION = c.getInt(c.getColumnIndex("MILESTONE_DURATION"));
            MILESTONE_DURATION_TYPE = c.getString(c.getColumnIndex("MILESTONE_DURATION_TYPE"));
        }

        public static TemplateMilestones.Record from(Cursor c) {
            TemplateMilestones.Record r = new TemplateMilestones.Record();
            r.set(c);
            return r;
        }
    }
}
