/*
 * Reads and writes the mylog_types table, where each Record is one type row and TRN_PARENT links a
 * type to its parent type code. Each open method clears recordsList and the shared record first,
 * then fills them from a query. The single-row opens put the shared record instance itself into
 * recordsList, so later edits to record show up there as well. save inserts or updates depending
 * on ID. delete removes the row plus the rows whose TRN_PARENT is its TRN_TYPE, optionally after a
 * confirmation dialog.
 */
package main.java.com.selvavia._new_ui.module_mylogs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.database.Table_MyLogTypes;

public class MyLogTypes {
    private final String TAG = this.getClass().toString();
    private Context context;
    private SQLiteDatabase Db;

    private String tableName;
    private String keyField;
    /**
     * This current row is final and reused: single-row opens fill it, save() writes it, and
     * delete() removes by its ID and TRN_TYPE.
     */
    public final Record record = new Record();
    public final ArrayList<Record> recordsList = new ArrayList<>();

    public static class Record {
        public int ID = 0;
        public String TRN_TYPE = "";
        public String TRN_PARENT = "";
        public String TRN_NAME = "";
        public String HEALTH_RELATED = "";

        public Record() {
        }

        /**
         * Returns this so a reset can be chained.
         */
        public Record clear() {
            ID = 0;
            TRN_TYPE = "";
            TRN_PARENT = "";
            TRN_NAME = "";
            HEALTH_RELATED = "";
            return this;
        }

        /**
         * Reads columns by name, so the cursor must be positioned on a row and include all five
         * columns selected by getSelectionSQL.
         */
        public void set(Cursor dataSet) {
            ID = dataSet.getInt(dataSet.getColumnIndex("ID"));
            TRN_TYPE = dataSet.getString(dataSet.getColumnIndex("TRN_TYPE"));
            TRN_PARENT = dataSet.getString(dataSet.getColumnIndex("TRN_PARENT"));
            TRN_NAME = dataSet.getString(dataSet.getColumnIndex("TRN_NAME"));
            HEALTH_RELATED = dataSet.getString(dataSet.getColumnIndex("HEALTH_RELATED"));
        }

        /**
         * Copies field by field, giving a separate Record whose later changes do not affect the
         * original.
         */
        public static Record from(Record old) {
            Record clone = new Record();
            clone.ID = old.ID;
            clone.TRN_TYPE = old.TRN_TYPE;
            clone.TRN_PARENT = old.TRN_PARENT;
            clone.TRN_NAME = old.TRN_NAME;
            clone.HEALTH_RELATED = old.HEALTH_RELATED;
            return clone;
        }

        public static Record from(Cursor dataSet) {
            Record record = new Record();
            record.set(dataSet);
            return record;
        }
    }

    public MyLogTypes(Context m_context, SQLiteDatabase db) {
        context = m_context;
        Db = db;

        tableName = "mylog_types";
        keyField = "ID";
    }

    /**
     * The trailing space lets callers append WHERE, GROUP BY or ORDER BY directly.
     */
    private String getSelectionSQL() {
        return "" +
                "SELECT ID,TRN_TYPE,TRN_PARENT,TRN_NAME,HEALTH_RELATED " +
                "FROM " + tableName + " ";
    }

    /**
     * Returns false when no row matches, leaving record cleared and recordsList empty.
     */
    public boolean open(int iD) {
        try {
            recordsList.clear();
            record.clear();
            Cursor cursor = Db.rawQuery(getSelectionSQL() + " WHERE ID=? GROUP BY ID "//
                    , new String[]{String.valueOf(iD)});
            try {
                if (cursor == null) return false;
                if (cursor.getCount() <= 0) return false;
                if (!cursor.moveToFirst()) return false;
                record.set(cursor);
                // The shared record itself is added, not a copy.
                recordsList.add(record);
            } finally {
                // Runs on the early returns as well, so the cursor is always closed.
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            Log.e(TAG + ".open", ex.toString());
            return false;
        }
        return true;
    }


    public boolean openChildren(String parent) {
        return openChildren(parent, false);
    }

    /**
     * When exclSpl is true, the special codes from Table_MyLogTypes are excluded. An empty or null
     * parent also matches NULL parents, so parent "" gives "WHERE (TRN_PARENT=? OR TRN_PARENT IS
     * NULL)" bound to "", which returns top-level types.
     */
    public boolean openChildren(String parent, boolean exclSpl) {
        try {
            recordsList.clear();
            record.clear();
            String specialFilter = (!exclSpl ? "" : " AND TRN_TYPE NOT IN (" + Table_MyLogTypes.getSpecialCodes() + ") ");
            String nullParentFilter = (!TextUtils.isEmpty(parent) ? "" : " OR TRN_PARENT IS NULL");
            // a null bind argument is rejected, so an empty parent is bound instead
            Cursor cursor = Db.rawQuery(getSelectionSQL() + " WHERE (TRN_PARENT=? " + nullParentFilter + ") " + specialFilter + " ORDER BY TRN_NAME"//
                    , new String[]{parent == null ? "" : parent});
            try {
                if (cursor == null) return false;
                // No rows gives false, with record cleared and recordsList empty.
                if (cursor.getCount() <= 0) return false;
                while (cursor.moveToNext()) {
                    recordsList.add(Record.from(cursor));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            Log.e(TAG + ".open", ex.toString());
            return false;
        }
        return true;
    }

    /**
     * Looks up a type by its code and keeps only the first matching row.
     */
    public boolean openBy(String trnType) {
        try {
            recordsList.clear();
            record.clear();
            Cursor cursor = Db.rawQuery(getSelectionSQL() + " WHERE TRN_TYPE=? GROUP BY ID "//
                    , new String[]{trnType});
            try {
                if (cursor == null) return false;
                if (cursor.getCount() <= 0) return false;
                if (!cursor.moveToFirst()) return false;
                record.set(cursor);
                recordsList.add(record);
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            Log.e(TAG + ".open", ex.toString());
            return false;
        }
        return true;
    }

    /**
     * Unlike the other opens, this one has no row-count check, so an empty table still returns
     * true with an empty list.
     */
    public boolean openAll() {
        try {
            recordsList.clear();
            record.clear();
            Cursor cursor = Db.rawQuery(getSelectionSQL() + " GROUP BY ID ORDER BY TRN_NAME"//
                    , null);
            try {
                if (cursor == null) return false;
                while (cursor.moveToNext()) {
                    recordsList.add(Record.from(cursor));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception ex) {
            Log.e(TAG + ".openAll", ex.toString());
            return false;
        }
        return true;
    }


    /**
     * Saves the shared record; any new ID is written back into it.
     */
    public int save() {
        try {
            return save(record);
        } catch (Exception ex) {
            Log.e(TAG + ".save", ex.toString());
        }
        return 0;
    }

    public int save(Record newRecord) {
        try {
            ContentValues cv = new ContentValues();

            cv.put("TRN_TYPE", newRecord.TRN_TYPE);
            cv.put("TRN_PARENT", newRecord.TRN_PARENT);
            cv.put("TRN_NAME", newRecord.TRN_NAME);
            cv.put("HEALTH_RELATED", newRecord.HEALTH_RELATED);

            // A positive ID updates that row; otherwise the row is inserted and the new row ID
            // stored. SQLiteDatabase.insert returns -1 on failure, which then becomes the ID
            // returned.
            if (newRecord.ID > 0)
                Db.update(tableName, cv, keyField + "=?", new String[]{String.valueOf(newRecord.ID)});
            else
                newRecord.ID = (int) Db.insert(tableName, keyField, cv);

            return newRecord.ID;
        } catch (Exception ex) {
            Log.e(TAG + ".save", ex.toString());
        }
        // 0 signals an exception during save.
        return 0;
    }

    /**
     * @param iD
     * @param promptUser
     * @param afterDelete
     */
    public boolean delete(int iD, boolean promptUser, final Runnable afterDelete) {
        // Only the ID is set. The child cleanup in delete() uses record.TRN_TYPE only when iD is
        // the row last opened; for any other ID the record is cleared first.
        if (record.ID != iD) record.clear();
        // With a prompt, the dialog deletes only on "Yes"; until then the record keeps this ID.
        record.ID = iD;
        return delete(promptUser, afterDelete);
    }

    /**
     * With a prompt, this returns true as soon as the dialog is shown, before any delete; "No"
     * does nothing. Without a prompt, it returns the result of delete().
     */
    public boolean delete(boolean promptUser, final Runnable afterDelete) {
        try {
            if (promptUser) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The callback runs only when the delete succeeded.
                                if (delete()) if (afterDelete != null) afterDelete.run();
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();
                return true;
            } else {
                if (delete()) {
                    if (afterDelete != null) afterDelete.run();
                    return true;
                }
                return false;
            }
        } catch (Exception ex) {
            Log.e(TAG + ".delete", ex.toString());
        }
        return false;
    }

    /**
     * Deletes the row by record.ID and then only its direct children, the rows whose TRN_PARENT
     * equals its TRN_TYPE; deeper descendants are not touched.
     */
    public boolean delete() {
        try {
            Db.delete(tableName, keyField + "=?", new String[]{String.valueOf(record.ID)});
            // Skipped for an empty TRN_TYPE, since deleting where TRN_PARENT equals "" would
            // remove every row with an empty parent.
            if (!record.TRN_TYPE.equals("")) {
                Db.delete(tableName, "TRN_PARENT=?", new String[]{record.TRN_TYPE});
            }
        } catch (Exception ex) {
            Log.e(TAG + ".delete", ex.toString());
            return false;
        }
        return true;
    }
}
