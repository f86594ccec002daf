/*
 * Opens the SQLite database named by DATABASE_NAME at version 1 and creates the data_volume table
 * the first time the database is created. Its helpers pass raw SQL, inserts and updates straight
 * to the platform database: reads open a readable database and writes open a writable one.
 */
package main.java.com.selvavia._new_ui.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHandler_Analytics extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "analytics";

    public DatabaseHandler_Analytics(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(Table_DataVolume.getCreateTable());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

    public Cursor query(String sql){
        return query(sql, null);
    }
    /**
     * Each ? in sql is filled from parms in order. The cursor is returned open, so the caller must
     * close it.
     */
    public Cursor query(String sql, String[] parms){
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(sql, parms);
    }

    public void execute(String sql){
        execute(sql, null);
    }
    public void execute(String sql, Object[] parms){
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL(sql, parms);
    }

    /**
     * Returns the new row id, or -1 if SQLiteDatabase.insert failed.
     */
    public long insert(String tableName, String nullColumnHack, ContentValues contentValues) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.insert(tableName, nullColumnHack, contentValues);
    }

    /**
     * Returns how many rows the where clause matched and changed.
     */
    public int update(String tableName, ContentValues values, String where, String[] args) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.update(tableName, values, where, args);
    }
}
