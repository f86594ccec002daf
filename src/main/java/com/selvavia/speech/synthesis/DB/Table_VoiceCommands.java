/*
 * Maps rows of the commands_list table onto ContentValues records. Each row holds a command
 * number, name, description and an integer command_what, and lookups and deletes go by command_id
 * rather than by row id. getList and openSearch read rows ordered by command_what, then
 * command_id. When their first attempt yields no rows, they run
 * VoiceCommands_Initializer.InitializeAndRecreate and query once more. openSearch joins
 * commands_keywords through QueryMaker, so each command's keyword column is part of the filter
 * expression; save follows the same update-or-insert rule by row id as the other table classes.
 */
package com.selvavia.speech.synthesis.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class Table_VoiceCommands {
    /**
     * The constructor seeds every column key, so integer reads succeed before any load.
     */
    private ContentValues mData;

    public static final String TABLE_NAME = "commands_list";
    public static final String FIELD_ID = "id";

    public static final String FIELD_COMMAND_ID = "command_id";
    public static final String FIELD_COMMAND_NAME = "command_name";
    public static final String FIELD_COMMAND_DESC = "command_desc";
    public static final String FIELD_COMMAND_WHAT = "command_what";

    public ContentValues getData() {
        return mData;
    }
    /**
     * Reads only when the cursor sits on a row; command_id and command_what are read as integers,
     * name and description as strings.
     */
    public void setData(Cursor cursorData) {
        if(cursorData != null && cursorData.getCount() != 0 && cursorData.getPosition() >= 0) {
            mData.put(FIELD_ID, cursorData.getInt(cursorData.getColumnIndex(FIELD_ID)));
            mData.put(FIELD_COMMAND_ID, cursorData.getInt(cursorData.getColumnIndex(FIELD_COMMAND_ID)));
            mData.put(FIELD_COMMAND_NAME, cursorData.getString(cursorData.getColumnIndex(FIELD_COMMAND_NAME)));
            mData.put(FIELD_COMMAND_DESC, cursorData.getString(cursorData.getColumnIndex(FIELD_COMMAND_DESC)));
            mData.put(FIELD_COMMAND_WHAT, cursorData.getInt(cursorData.getColumnIndex(FIELD_COMMAND_WHAT)));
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

    public Table_VoiceCommands() {
        mData = new ContentValues();

        mData.put(FIELD_ID, 0);
        mData.put(FIELD_COMMAND_ID, 0);
        mData.put(FIELD_COMMAND_NAME, "");
        mData.put(FIELD_COMMAND_DESC, "");
        mData.put(FIELD_COMMAND_WHAT, 0);
    }

    public void save(DBHelper Db) {
        // Both the update and the insert go through the writable database.
        save(Db.getWritableDatabase());
    }

    public void save(SQLiteDatabase sqlDb) {
        if(getFieldInt(FIELD_ID) > 0) {
            sqlDb.update(TABLE_NAME, mData, FIELD_ID+"=?", new String[] { ""+getFieldInt(FIELD_ID) });
        }
        else {
            // Without the id key, SQLite's AUTOINCREMENT picks the row id, whereas an explicit 0
            // would be stored as the id. The id returned by insert is then kept.
            mData.remove(FIELD_ID);
            setFieldInt(FIELD_ID, (int)sqlDb.insert(TABLE_NAME, "ID", mData));
        }
    }

    /**
     * Removes every row whose command_id matches, which can be more than one row; the row id plays
     * no part, and exceptions are not caught here.
     */
    public static void delete(SQLiteDatabase sqlDb, int commandId) {
        sqlDb.delete(TABLE_NAME, FIELD_COMMAND_ID+"="+commandId, null);
    }

    /**
     * The lookup key is command_id, not the row id, so the first row carrying that command number
     * is returned.
     */
    public static Table_VoiceCommands get(DBHelper Db, int commandId) {
        return Table_VoiceCommands.get(Db.getReadableDatabase(), FIELD_COMMAND_ID, commandId);
    }

    public static Table_VoiceCommands get(SQLiteDatabase sqlDb, int commandId) {
        return Table_VoiceCommands.get(sqlDb, FIELD_COMMAND_ID, commandId);
    }

    public static Table_VoiceCommands get(SQLiteDatabase sqlDb, String fieldCommandId, int commandId) {
        try {
            // The finally block closes the cursor even after the early return; null comes back
            // when no row matches or any exception occurs.
            Cursor cursorData = sqlDb.rawQuery("SELECT "+Table_VoiceCommands.getAllFields()+" FROM "+ TABLE_NAME + " WHERE " + fieldCommandId + "=" + commandId, null);
            try
            {
                if(cursorData != null && cursorData.getCount() > 0) {
                    if(cursorData.moveToFirst()) {
                        Table_VoiceCommands object = new Table_VoiceCommands();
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

    public static ArrayList<Table_VoiceCommands> getList(DBHelper Db, boolean includeHiddenCommands) {
        // Passes lastCall true, so an empty result triggers one initialization and a single retry.
        return Table_VoiceCommands.getList(Db.getReadableDatabase(), "", includeHiddenCommands, true);
    }

    public static ArrayList<Table_VoiceCommands> getList(SQLiteDatabase sqlDb, String filter, boolean includeHiddenCommands, boolean lastCall) {
        if(TextUtils.isEmpty(filter)) filter = "";
        try {
            // When includeHiddenCommands is false, rows with command_id 50000 are left out. With
            // an empty filter the SQL reads WHERE ID>0  AND command_id NOT IN (50000)  ORDER BY
            // command_what,command_id ASC; command_what also sorts ascending, by SQLite's default.
            Cursor cursorData = sqlDb.rawQuery("SELECT " + Table_VoiceCommands.getAllFields() + " FROM " + TABLE_NAME + " WHERE ID>0 " + filter + (!includeHiddenCommands ? " AND "+FIELD_COMMAND_ID+" NOT IN (50000) " : "") + " ORDER BY "+FIELD_COMMAND_WHAT+","+FIELD_COMMAND_ID+" ASC", null);
            try
            {
                if(cursorData != null && cursorData.getCount() > 0) {
                    ArrayList<Table_VoiceCommands> objects = new ArrayList<Table_VoiceCommands>();
                    while(cursorData.moveToNext()) {
                        Table_VoiceCommands object = new Table_VoiceCommands();
                        object.setData(cursorData);
                        objects.add(object);
                    }
                    return objects;
                } else if(lastCall) {//nothing loaded: initialize the commands table and query again
                    // The first cursor stays open during the nested call and is closed by the
                    // finally block once that call returns.
                    VoiceCommands_Initializer.InitializeAndRecreate(sqlDb);
                    return getList(sqlDb, filter, includeHiddenCommands, false);//no further retry, prevents an infinite loop
                }
            } finally {
                if(cursorData!=null) try {
                    cursorData.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch(Exception e) { }
        return null;
    }

    public static String getAllFields() {
        return getAllFields("");
    }

    /**
     * With prefix "m." the result is " m.id, m.command_id, m.command_name, m.command_desc,
     * m.command_what "; an empty prefix gives the bare column names.
     */
    public static String getAllFields(String prefix) {
        String fields =
                prefix+FIELD_ID+","+
                prefix+FIELD_COMMAND_ID+","+
                prefix+FIELD_COMMAND_NAME+","+
                prefix+FIELD_COMMAND_DESC+","+
                prefix+FIELD_COMMAND_WHAT;
        return " "+fields.replace(",", ", ")+" ";
    }

    public static ArrayList<Table_VoiceCommands> openSearch(DBHelper Db, String whereString, String filter, int take) {
        return Table_VoiceCommands.openSearch(Db, whereString, filter, take, true);
    }

    public static ArrayList<Table_VoiceCommands> openSearch(DBHelper Db, String whereString, String filter, int take, boolean lastCall) {
        try {
            // Trimming drops the padding spaces, so the list joins cleanly with ",
            // k.command_keyword" and works as the select list for the "m" alias.
            String selectFields = Table_VoiceCommands.getAllFields("m.").trim();
            String fields =
                    selectFields+", "+
                    "k.command_keyword";
            ArrayList<Table_VoiceCommands> mResultsItems = new ArrayList<Table_VoiceCommands>();
            QueryMaker QM = new QueryMaker(null, Db.getReadableDatabase());
            QM.select(selectFields);
            QM.from(TABLE_NAME + " m ");
            // LEFT JOIN keeps commands that have no keywords; the GROUP BY on m.ID then collapses
            // a command with several keywords into one row.
            QM.join("LEFT JOIN commands_keywords k ON k.command_id=m."+FIELD_COMMAND_ID);
            QM.filter(filter);
            QM.where(" WHERE m.ID>0 "+whereString);
            QM.groupBy("m.ID");
            QM.orderBy(FIELD_COMMAND_WHAT, "ASC, "+FIELD_COMMAND_ID+" ASC");
            // Wraps each column in IFNULL and joins them with single spaces into one text value,
            // with nulls as empty strings; for example "m.id, k.command_keyword" becomes
            // "(IFNULL(m.id,'')||' '||IFNULL( k.command_keyword,''))".
            QM.filterFields("(IFNULL("+fields.replace(",", ",'')||' '||IFNULL(")+",''))");
            // take goes to generateSearchSQL, and the generated SQL runs through the DBHelper's
            // query rather than directly on a database handle.
            Cursor cursorData = Db.query(QM.generateSearchSQL(take));
            try {
                if (cursorData != null && cursorData.getCount() > 0) {
                    while (cursorData.moveToNext()) {
                        Table_VoiceCommands item = new Table_VoiceCommands();
                        item.setData(cursorData);
                        mResultsItems.add(item);
                    }
                    return mResultsItems;
                } else if(lastCall) {//nothing loaded: initialize the commands table and query again
                    // Unlike the query, initialization is given the writable database.
                    VoiceCommands_Initializer.InitializeAndRecreate(Db.getWritableDatabase());
                    return openSearch(Db, whereString, filter, take, false);//no further retry, prevents an infinite loop
                }
            }  catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursorData!=null) cursorData.close();
            }
        } catch(Exception e) {}
        return null;
    }

    public static String getCreateTable()
    {
        // Column names here must match the FIELD_ constants, because every SELECT and setData call
        // looks columns up by those names.
        String tableText =
            "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
                    FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                    FIELD_COMMAND_ID+" INTEGER,"+
                    FIELD_COMMAND_NAME+" VARCHAR(100),"+
                    FIELD_COMMAND_DESC+" TEXT,"+
                    FIELD_COMMAND_WHAT+" INTEGER"+
            ")";
        return tableText;
    }

    public static String[] getUpgradeTable() {
        // Both this array and the one from getUpdates are empty, so this table has no column
        // additions or data updates to apply.
        String[] str = {

        };
        return str;
    }

    public static String[] getUpdates() {
        String[] str = {};
        return str;
    }
}
