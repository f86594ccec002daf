/*
 * Maps rows of the custom_voice_commands table onto an in-memory ContentValues record. Each row
 * holds a command name, a one-letter action code, a one-letter share action and a share target.
 * Loading builds a SELECT from getAllFields and fills new instances through setData(Cursor). save
 * updates an existing row by positive id, or inserts a new one and keeps the returned id. Deleting
 * a command also clears the rows in the keyword and module tables whose cmd_id equals the
 * command's id, optionally after a yes/no dialog; getCreateTable and getUpgradeTable supply the
 * schema statements.
 */
package com.selvavia.speech.synthesis.DB;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;

import net.gotev.speech.R;

public class Table_CustomVoiceCommands {
    /**
     * The constructor seeds every key, so getFieldInt(FIELD_ID) works on a new, unsaved record.
     */
    private ContentValues mData;

    public static final String TABLE_NAME = "custom_voice_commands";
    public static final String FIELD_ID = "id";
    public static final String FIELD_CMD_NAME = "cmd_name";
    public static final String FIELD_CMD_ACTION = "cmd_action";
    public static final String FIELD_SHARE_ACTION = "share_action";
    public static final String FIELD_SHARE_TO = "share_to";

    public ContentValues getData() {
        return mData;
    }
    /**
     * Reads only from a cursor positioned on a row; every column except id is read as a string.
     */
    public void setData(Cursor cursorData) {
        if(cursorData != null && cursorData.getCount() != 0 && cursorData.getPosition() >= 0) {
            mData.put(FIELD_ID, cursorData.getInt(cursorData.getColumnIndex(FIELD_ID)));
            mData.put(FIELD_CMD_NAME, cursorData.getString(cursorData.getColumnIndex(FIELD_CMD_NAME)));
            mData.put(FIELD_CMD_ACTION, cursorData.getString(cursorData.getColumnIndex(FIELD_CMD_ACTION)));
            mData.put(FIELD_SHARE_ACTION, cursorData.getString(cursorData.getColumnIndex(FIELD_SHARE_ACTION)));
            mData.put(FIELD_SHARE_TO, cursorData.getString(cursorData.getColumnIndex(FIELD_SHARE_TO)));
        }
    }
    public void setData(ContentValues contentValues) {
        mData.putAll(contentValues);
    }
    public String getField(String field)
    {
        return mData.getAsString(field);
    }
    public int getFieldInt(String field)
    {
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

    /**
     * New commands default to action "V" and share action "S", with an empty name and target; id 0
     * marks the record as not yet inserted.
     */
    public Table_CustomVoiceCommands() {
        mData = new ContentValues();
        mData.put(FIELD_ID, 0);
        mData.put(FIELD_CMD_NAME, "");
        mData.put(FIELD_CMD_ACTION, "V");
        mData.put(FIELD_SHARE_ACTION, "S");
        mData.put(FIELD_SHARE_TO, "");
    }

    public void save(DBHelper Db) {
        if(getFieldInt(FIELD_ID) > 0) {
            Db.update(TABLE_NAME, mData, FIELD_ID+"=?", new String[] { ""+getFieldInt(FIELD_ID) });
        }
        else {
            // Dropping the id key lets SQLite's AUTOINCREMENT assign one, since an explicit 0
            // would be stored as given. The returned id is then kept in the record.
            mData.remove(FIELD_ID);
            setFieldInt(FIELD_ID, (int)Db.insert(TABLE_NAME, "ID", mData));
        }
    }

    /**
     * With confirm set, the dialog is built on the DBHelper's context, so the call has to come
     * from a thread that can show dialogs. In either branch, onComplete runs only after a
     * successful delete.
     */
    public static boolean delete(final DBHelper Db, final int ID, boolean confirm, final Runnable onComplete) {
        try {
            if(confirm) {
                new AlertDialog.Builder(Db.mContext)
                        .setTitle(R.string.speech_label_confirm)
                        .setMessage(R.string.speech_label_confirm_delete)
                        .setPositiveButton(R.string.speech_action_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(Table_CustomVoiceCommands.delete(Db, ID))
                                    if (onComplete != null) onComplete.run();
                            }
                        })
                        .setNegativeButton(R.string.speech_action_no, null)
                        .show();
                // True here means the dialog was shown, not that anything was deleted; the
                // deletion happens later, and only if the user taps yes.
                return true;
            } else
                if(delete(Db, ID)) {
                    if(onComplete !=null) onComplete.run();
                    return true;
                }
        } catch(Exception e) {
            Log.e("delete", e.toString());
        }
        return false;
    }

    /**
     * Deletes the command row first, then its keyword rows, then its module rows. Execution stops
     * at the first statement that throws and false is returned; any deletions already made stay in
     * place.
     */
    public static boolean delete(DBHelper Db, int ID) {
        try {
            Db.execute("DELETE FROM "+TABLE_NAME+" WHERE id='"+ID+"'");
            Db.execute("DELETE FROM custom_voice_command_keywords WHERE cmd_id='"+ID+"'");
            Db.execute("DELETE FROM custom_voice_command_modules WHERE cmd_id='"+ID+"'");
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public static Table_CustomVoiceCommands get(DBHelper Db, int id) {
        return Table_CustomVoiceCommands.get(Db.getReadableDatabase(), FIELD_ID, id);
    }

    public static Table_CustomVoiceCommands get(SQLiteDatabase sqlDb, int id) {
        return Table_CustomVoiceCommands.get(sqlDb, FIELD_ID, id);
    }

    public static Table_CustomVoiceCommands get(SQLiteDatabase sqlDb, String fieldId, int id) {
        try {
            // Only the first matching row is returned. The finally block closes the cursor even
            // after the early return, and null comes back when nothing matches or an exception
            // occurs.
            Cursor cursorData = sqlDb.rawQuery("SELECT "+Table_CustomVoiceCommands.getAllFields()+" FROM "+ TABLE_NAME + " WHERE " + fieldId + "=" + id, null);
            try
            {
                if(cursorData != null && cursorData.getCount() > 0) {
                    if(cursorData.moveToFirst()) {
                        Table_CustomVoiceCommands object = new Table_CustomVoiceCommands();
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
        return null;
    }

    public static ArrayList<Table_CustomVoiceCommands> getAll(DBHelper Db) {
        return Table_CustomVoiceCommands.getAll(Db.getReadableDatabase());
    }

    public static ArrayList<Table_CustomVoiceCommands> getAll(SQLiteDatabase sqlDb) {
        try {
            // Rows come back sorted by cmd_name. The method returns null rather than an empty list
            // when the table is empty or the query fails.
            Cursor cursorData = sqlDb.rawQuery("SELECT " + Table_CustomVoiceCommands.getAllFields() + " FROM " + TABLE_NAME + " ORDER BY "+FIELD_CMD_NAME+" ASC", null);
            try
            {
                if(cursorData != null && cursorData.getCount() > 0) {
                    ArrayList<Table_CustomVoiceCommands> objects = new ArrayList<Table_CustomVoiceCommands>();
                    while(cursorData.moveToNext()) {
                        Table_CustomVoiceCommands object = new Table_CustomVoiceCommands();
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
                FIELD_CMD_NAME+","+
                FIELD_CMD_ACTION+","+
                FIELD_SHARE_ACTION+","+
                FIELD_SHARE_TO;
        // For example the joined names become " id, cmd_name, cmd_action, share_action, share_to
        // ", with spaces on both ends so the text fits directly between SELECT and FROM.
        return " "+fields.replace(",", ", ")+" ";
    }

    public static String getCreateTable()
    {
        // SQLite applies type affinity here and does not enforce the VARCHAR lengths.
        String tableText =
                "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
                        FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                        FIELD_CMD_NAME+" VARCHAR(50),"+
                        FIELD_CMD_ACTION+" VARCHAR(1),"+
                        FIELD_SHARE_ACTION+" VARCHAR(1),"+
                        FIELD_SHARE_TO+" VARCHAR(100)"+
                        ")";
        return tableText;
    }

    public static String[] getUpgradeTable() {
        // Each statement adds one of the share_action and share_to columns to a table that lacks
        // them; a table made by the current getCreateTable already has both.
        String[] str = {
            "ALTER TABLE "+TABLE_NAME+" ADD COLUMN share_action VARCHAR(1) ",
            "ALTER TABLE "+TABLE_NAME+" ADD COLUMN share_to VARCHAR(100) ",
        };
        return str;
    }

    public static String[] getUpdates() {
        String[] str = {

        };
        return str;
    }


}
