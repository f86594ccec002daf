/*
 * Opens the help_guidance SQLite database, whose only table comes from Table_Guidances, and wraps
 * raw query, execute, insert, update and delete calls. copyFromAssets resets the database to the
 * bundled asset file. It keeps each entry's current-item, last-show and last-action values across
 * the reset.
 */
package main.java.com.selvavia._new_ui._help_guidance;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

public class DatabaseHandler_Helps extends SQLiteOpenHelper {

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on devices with an older database.
     */
    private static final int DATABASE_VERSION = 4;
    private static final String DATABASE_NAME = "help_guidance";

    public final Context mContext;

    public DatabaseHandler_Helps(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.mContext = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        try {
            db.execSQL(Table_Guidances.getCreateTable());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //Create Tables...
        try {
            // Create is retried here, and any error is ignored, so an upgrade can add the table
            // where it is missing.
            db.execSQL(Table_Guidances.getCreateTable());
        } catch (Exception ignored) {
        }

        //After Table Creation, onUpgrade..
        String[] upgrades = Table_Guidances.getUpgrades();
        // Every upgrade statement runs whatever oldVersion is, each in its own try, so one failing
        // statement, such as a column that already exists, does not stop the rest.
        for (int xI = 0; xI < upgrades.length; xI++) {
            try {
                db.execSQL(upgrades[xI]);
            } catch (Exception ignored) {
            }
        }
    }

    //region MISC...
    public Cursor query(String qry) {
        return query(qry, null);
    }

    public Cursor query(String qry, String[] args) {
        // The returned cursor is open; the caller must close it.
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery(qry, args);
    }

    public void execute(String qry) {
        execute(qry, null);
    }

    public void execute(String qry, Object[] args) {
        SQLiteDatabase db = this.getWritableDatabase();
        // SQLiteDatabase.execSQL with a bind-args array rejects null, so a null args array uses
        // the plain overload.
        if (args == null)
            db.execSQL(qry);
        else
            db.execSQL(qry, args);
    }

    public long insert(String tableName, String nullColumnHack, ContentValues values) {
        return this.getWritableDatabase().insert(tableName, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return this.getWritableDatabase().update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return this.getWritableDatabase().delete(table, whereClause, whereArgs);
    }
    //endregion

    public static void copyFromAssets(Context context) {
        try {
            //region Backup the old table values -
            DatabaseHandler_Helps handler_old = new DatabaseHandler_Helps(context);
            // The path is read while open and used later as the copy target after this handler is
            // closed.
            File fileDB = new File(handler_old.getReadableDatabase().getPath());
            // An empty where clause reads every row, so all progress fields are kept before the
            // file is overwritten.
            ArrayList<Table_Guidances> alItems = Table_Guidances.getAll(handler_old, "");
            // Closed before the file is replaced, so no open handle points at the old database.
            handler_old.close();
            //endregion

            //Copy...
            DatabaseMM.copyAssetTo(context, DATABASE_NAME, fileDB);

            if (alItems != null && alItems.size() > 0) {
                DatabaseHandler_Helps handler_new = new DatabaseHandler_Helps(context);
                for (Table_Guidances oldItem : alItems) {
                    Table_Guidances newItem = new Table_Guidances();
                    // Each old row is matched in the new database by ID, and its progress fields
                    // are copied onto it.
                    newItem.open(handler_new, oldItem.getID());

                    newItem.setFieldCurrentItem(oldItem.getFieldCurrentItem());
                    newItem.setFieldLastShow(oldItem.getFieldLastShow());
                    newItem.setFieldLastAction(oldItem.getFieldLastAction());

                    // An entry marked DONE gets its last action cleared when
                    // Table_Guidances.metWithCondition returns true for the new copy.
                    if (TextUtils.equals("DONE", oldItem.getFieldLastAction()) && Table_Guidances.metWithCondition(handler_new, newItem))
                        newItem.setFieldLastAction("");

                    newItem.saveEx(handler_new);
                }
                handler_new.close();
            }
        } catch (Exception e) {
            // Any failure is only printed, so rows restored before the failure keep their copied
            // values and the rest keep the asset's values.
            e.printStackTrace();
        }
    }
}
