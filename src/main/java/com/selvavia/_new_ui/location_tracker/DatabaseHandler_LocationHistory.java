package main.java.com.selvavia._new_ui.location_tracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Helper for the location history database, which holds the history table. Each call asks
 * SQLiteOpenHelper for the database, and SQLiteOpenHelper reuses the connection after the first
 * open.
 */
public class DatabaseHandler_LocationHistory extends SQLiteOpenHelper {

    /**
     * Raising this number makes existing installs run onUpgrade on their next open.
     */
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "location_history";

    public final Context mContext;

    public DatabaseHandler_LocationHistory(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, not on later opens.
        db.execSQL(Table_History.getCreateTable());
    }

    /**
     * Every upgrade statement runs whatever oldVersion is. Failures are swallowed one by one,
     * because each statement adds a column that a table may already have.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            db.execSQL(Table_History.getCreateTable());
        } catch (Exception ignored) {
        }

        String[] upgrades = Table_History.getUpgrades();
        for (String upgrade : upgrades) {
            try {
                db.execSQL(upgrade);
            } catch (Exception ignored) {
            }
        }
    }

    public Cursor query(String sql) {
        return query(sql, null);
    }

    /**
     * The caller owns the returned cursor and must close it. Values in parms bind to the ?
     * placeholders in order; pass null when there are none.
     */
    public Cursor query(String sql, String[] parms) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(sql, parms);
    }

    public void execute(String sql) {
        execute(sql, null);
    }

    public void execute(String sql, Object[] parms) {
        SQLiteDatabase db = this.getWritableDatabase();
        if (parms == null)
            db.execSQL(sql);
        else
            db.execSQL(sql, parms);
    }

    public long insert(String tableName, String nullColumnHack, ContentValues contentValues) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Returns the new row id, or -1 if the insert fails.
        return db.insert(tableName, nullColumnHack, contentValues);
    }

    public int update(String tableName, ContentValues values, String where, String[] args) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.update(tableName, values, where, args);
    }

    public int delete(String tableName, String where, String[] args) {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete(tableName, where, args);
    }
}
