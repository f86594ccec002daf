/*
 * Maps rows of the custom_voice_command_modules table onto an in-memory ContentValues record; each
 * row links a command id to a module id and an integer module value. Reads build the SELECT from
 * getAllFields and copy each cursor row into a fresh instance through setData(Cursor). Writes go
 * through save(DBHelper), which updates when the record already has a positive id and inserts
 * otherwise. saveAll replaces a command's whole module set by calling deleteAll and then the
 * static save once per item. getCreateTable supplies the schema, and its column names match the
 * FIELD_ constants used in every query.
 */
package com.selvavia.speech.synthesis.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class Table_CustomVoiceCommandModules {
    /**
     * Holds one row keyed by the FIELD_ column names; both constructors seed all four keys, so
     * getFieldInt finds a value before anything is loaded.
     */
    private ContentValues mData;

    public static final String TABLE_NAME = "custom_voice_command_modules";
    public static final String FIELD_ID = "id";
    public static final String FIELD_CMD_ID = "cmd_id";
    public static final String FIELD_MODULE_ID = "module_id";
    public static final String FIELD_MODULE_DATA = "module_data";

    public ContentValues getData() {
        return mData;
    }
    /**
     * Copies the current row only when the cursor is positioned on one (position 0 or later); a
     * cursor still before its first row leaves the defaults untouched. All four columns,
     * module_data included, are read as integers.
     */
    public void setData(Cursor cursorData) {
        if(cursorData != null && cursorData.getCount() != 0 && cursorData.getPosition() >= 0) {
            mData.put(FIELD_ID, cursorData.getInt(cursorData.getColumnIndex(FIELD_ID)));
            mData.put(FIELD_CMD_ID, cursorData.getInt(cursorData.getColumnIndex(FIELD_CMD_ID)));
            mData.put(FIELD_MODULE_ID, cursorData.getInt(cursorData.getColumnIndex(FIELD_MODULE_ID)));
            mData.put(FIELD_MODULE_DATA, cursorData.getInt(cursorData.getColumnIndex(FIELD_MODULE_DATA)));
        }

    }
    public void setData(ContentValues contentValues) {
        // Merges the given values over the existing ones; keys absent from contentValues keep
        // their old values.
        mData.putAll(contentValues);
    }
    public String getField(String field)
    {
        return mData.getAsString(field);
    }
    public int getFieldInt(String field)
    {
        // The field must hold a value ContentValues can convert to an integer; a missing key makes
        // getAsInteger return null, and unboxing that null throws a NullPointerException.
        return mData.getAsInteger(field);
    }
    public void setField(String field, String value)
    {
        mData.put(field, value);
    }
    public void setFieldInt(String field, int value)
    {
        mData.put(field, value);
    }

    public Table_CustomVoiceCommandModules() {
        mData = new ContentValues();
        mData.put(FIELD_ID, 0);
        mData.put(FIELD_CMD_ID, 0);
        mData.put(FIELD_MODULE_ID, 0);
        mData.put(FIELD_MODULE_DATA, 0);
    }

    /**
     * Builds an unsaved record with id 0 and cmd_id 0; saveAll takes only module_id and
     * module_data from such items and supplies the command id itself.
     */
    public Table_CustomVoiceCommandModules(int moduleId, int moduleData) {
        mData = new ContentValues();
        mData.put(FIELD_ID, 0);
        mData.put(FIELD_CMD_ID, 0);
        mData.put(FIELD_MODULE_ID, moduleId);
        mData.put(FIELD_MODULE_DATA, moduleData);
    }

    public static void saveAll(DBHelper Db, int cmdId, ArrayList<Table_CustomVoiceCommandModules> items) {
        try {
            // Deleting first makes the list replace the stored set rather than add to it.
            // deleteAll reports failure only by its return value, which is ignored here, so
            // insertion goes on regardless.
            Table_CustomVoiceCommandModules.deleteAll(Db, cmdId);
            for(Table_CustomVoiceCommandModules it : items) {
                // The caller's item is only reset to id 0; rows are inserted through new records,
                // so the generated ids are not written back into the list items.
                it.setFieldInt(FIELD_ID, 0);
                Table_CustomVoiceCommandModules.save(Db, cmdId, it.getFieldInt(FIELD_MODULE_ID), it.getFieldInt(FIELD_MODULE_DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id assigned by the insert, or 0 if building or saving the record throws.
     */
    public static int save(DBHelper Db, int cmdId, int moduleId, int moduleData) {
        try {
            Table_CustomVoiceCommandModules item = new Table_CustomVoiceCommandModules();
            item.setFieldInt(FIELD_ID, 0);
            item.setFieldInt(FIELD_CMD_ID, cmdId);
            item.setFieldInt(FIELD_MODULE_ID, moduleId);
            item.setFieldInt(FIELD_MODULE_DATA, moduleData);
            item.save(Db);
            return item.getFieldInt(FIELD_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    public void save(DBHelper Db) {
        // A positive id means the row already exists, so it is updated in place by id.
        if(getFieldInt(FIELD_ID) > 0) {
            Db.update(TABLE_NAME, mData, FIELD_ID+"=?", new String[] { ""+getFieldInt(FIELD_ID) });
        }
        else {
            // Removing the key lets the AUTOINCREMENT primary key choose the id, because SQLite
            // would store an explicit 0 as the id. The value returned by insert is then kept as
            // the record's id.
            mData.remove(FIELD_ID);
            setFieldInt(FIELD_ID, (int)Db.insert(TABLE_NAME, "ID", mData));
        }
    }

    /**
     * cmdId is the command id (cmd_id), not the row id. Every module row of that command is removed.
     * Returns false on any exception.
     */
    public static boolean deleteAll(DBHelper Db, int cmdId) {
        try {
            Db.getWritableDatabase().delete(TABLE_NAME, FIELD_CMD_ID+"=?", new String[] { ""+cmdId });
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public static Table_CustomVoiceCommandModules get(DBHelper Db, int id) {
        return Table_CustomVoiceCommandModules.get(Db, FIELD_ID, id);
    }

    public static Table_CustomVoiceCommandModules get(DBHelper Db, String fieldId, int id) {
        try {
            // The id is concatenated into the SQL. Only the first matching row is used, and the
            // finally block closes the cursor even after the early return.
            Cursor cursorData = Db.query("SELECT "+Table_CustomVoiceCommandModules.getAllFields()+" FROM "+TABLE_NAME+" WHERE " + fieldId + "=" + id);
            try
            {
                if(cursorData != null && cursorData.getCount() > 0) {
                    if(cursorData.moveToFirst()) {
                        Table_CustomVoiceCommandModules object = new Table_CustomVoiceCommandModules();
                        object.setData(cursorData);
                        return object;
                    }
                }
            } finally {
                if(cursorData!=null) try {
                    cursorData.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(Exception e) {}
        // Reached when no row matches or any exception occurs, so callers must expect null.
        return null;
    }

    public static ArrayList<Table_CustomVoiceCommandModules> getAll(DBHelper Db) {
        // The blank filter is not empty for TextUtils.isEmpty, so it passes through unchanged and
        // the query returns every row with a positive id, ordered by cmd_id.
        return Table_CustomVoiceCommandModules.getList(Db.getReadableDatabase(), " ");
    }

    public static ArrayList<Table_CustomVoiceCommandModules> getList(DBHelper Db, int cmdId) {
        // The filter starts with AND so it can follow the fixed WHERE ID>0 clause in getList; for
        // cmdId 7 the query ends with WHERE ID>0  AND cmd_id='7' ORDER BY cmd_id ASC.
        return Table_CustomVoiceCommandModules.getList(Db.getReadableDatabase(), " AND "+FIELD_CMD_ID+"='"+cmdId+"'");
    }

    public static ArrayList<Table_CustomVoiceCommandModules> getList(SQLiteDatabase sqlDb, int cmdId) {
        return Table_CustomVoiceCommandModules.getList(sqlDb, " AND "+FIELD_CMD_ID+"='"+cmdId+"'");
    }

    /**
     * Returns null, not an empty list, when nothing matches or the query fails. SQLite column
     * names ignore case, so ID refers to the id column.
     */
    private static ArrayList<Table_CustomVoiceCommandModules> getList(SQLiteDatabase sqlDb, String filter) {
        if(TextUtils.isEmpty(filter)) filter = "";
        try {
            Cursor cursorData = sqlDb.rawQuery("SELECT " + Table_CustomVoiceCommandModules.getAllFields() + " FROM " + TABLE_NAME + " WHERE ID>0 " + filter + " ORDER BY "+FIELD_CMD_ID+" ASC", null);
            try
            {
                if(cursorData != null && cursorData.getCount() > 0) {
                    ArrayList<Table_CustomVoiceCommandModules> objects = new ArrayList<Table_CustomVoiceCommandModules>();
                    while(cursorData.moveToNext()) {
                        Table_CustomVoiceCommandModules object = new Table_CustomVoiceCommandModules();
                        object.setData(cursorData);
                        objects.add(object);
                    }
                    return objects;
                }
            } finally {
                if(cursorData!=null) try {
                    cursorData.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(Exception e) {}
        return null;
    }


    public static String getAllFields() {
        String fields =
                FIELD_ID+","+
                FIELD_CMD_ID+","+
                FIELD_MODULE_ID+","+
                FIELD_MODULE_DATA;
        // For example "id,cmd_id,module_id,module_data" becomes " id, cmd_id, module_id,
        // module_data ", padded with spaces so it can be placed directly between SELECT and FROM.
        return " "+fields.replace(",", ", ")+" ";
    }

    public static String getCreateTable()
    {
        String tableText =
                "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
                        FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        FIELD_CMD_ID+" INTEGER,"+
                        FIELD_MODULE_ID+" INTEGER,"+
                        FIELD_MODULE_DATA+" INTEGER"+
                        ")";
        return tableText;
    }

    /**
     * Both this array and the one from getUpdates are empty, so this table has no column additions
     * or data updates to apply.
     */
    public static String[] getUpgradeTable() {
        String[] str = {

        };
        return str;
    }

    public static String[] getUpdates() {
        String[] str = {

        };
        return str;
    }
}
