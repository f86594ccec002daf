/*
 * Stores and edits rows of the quick_shares_custom table, where each row pairs a numeric share
 * source code with a share id and a DEFINED_ON value. One instance holds the fields of one row,
 * and it uses the database handle, table name and key field that it inherits from Table. get()
 * loads a row by ID, getAll() builds one instance per stored row, and set() writes the fields
 * back, inserting when ID is 0 and updating otherwise. delete(Context, Runnable) asks the user to
 * confirm before it removes the row, and getSourceText() turns a source code into a localized
 * label for display.
 */
package main.java.com.selvavia._new_ui.database;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_QuickShareCustom extends Table
{
    public static final String TABLE = "quick_shares_custom";

    /**
     * SELECTED is not a column, so set(Cursor) never loads it and set() never saves it.
     */
    public boolean SELECTED = false;
    /**
     * An ID of 0 marks an object whose row has not been inserted yet, and set() relies on this to
     * choose between insert and update.
     */
    public int ID = 0, SHARE_SRC = 0, SHARE_ID = 0;
    public String DEFINED_ON = "";

    public Table_QuickShareCustom(Context context, SQLiteDatabase db)
    {
       // "ID" becomes keyField, which set() passes to SQLiteDatabase.insert as its null-column
       // argument.
       super(context, db, TABLE, "ID");
    }

    public static String getCreateTable()
    {
        // With AUTOINCREMENT, stored IDs start at 1, so the 0 that marks an unsaved object never
        // matches a real row. SHARE_SRC holds the codes that getSourceText() understands.
        return "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "SHARE_SRC INTEGER," +
                "SHARE_ID INTEGER," +
                "DEFINED_ON DATETIME" +
                ")";
    }

    /**
     * No data-fix statements exist for this table.
     */
    public static String[] getUpdates()
    {
        return new String[] {};
    }

    /**
     * No column additions exist for this table.
     */
    public static String[] getUpgradeTable()
    {
        return new String[] {};
    }

    /**
     * Copies the cursor's current row into the fields. Every column named here must be in the
     * caller's SELECT, or getColumnIndex returns -1 and the read throws. A null cursor leaves the
     * fields unchanged.
     */
    private void set(Cursor cursor)
    {
        if (cursor != null) {
            ID = cursor.getInt(cursor.getColumnIndex("ID"));
            SHARE_ID = cursor.getInt(cursor.getColumnIndex("SHARE_ID"));
            SHARE_SRC = cursor.getInt(cursor.getColumnIndex("SHARE_SRC"));
            DEFINED_ON = cursor.getString(cursor.getColumnIndex("DEFINED_ON"));
        }
    }

    /**
     * pid is the row ID as text and is bound to the ? placeholder. The method returns true only
     * when a row was found and copied in. Any exception is swallowed and gives false, and the
     * cursor is always closed in the finally block.
     */
    public boolean get(String pid)
    {
        boolean result = false;
        Cursor c = null;
        try {
            String sql;
            sql = "SELECT ID,SHARE_ID,SHARE_SRC,DEFINED_ON FROM " + tableName + " WHERE ID=?";
            c = Db.rawQuery(sql, new String[]{pid});

            if (c == null) {
                return false;
            }
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    set(c);
                    result = true;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static ArrayList<Table_QuickShareCustom> getAll(Context _context, SQLiteDatabase _db)
    {
        ArrayList<Table_QuickShareCustom> list = new ArrayList<>();
        Cursor c = null;
        try {
            String sql;
            // Rows come out in descending order of the stored DEFINED_ON values. The ID > 0 test
            // lets every AUTOINCREMENT row through.
            sql = "SELECT ID,SHARE_ID,SHARE_SRC,DEFINED_ON"
                    + " FROM " + TABLE + " WHERE ID > 0 "
                    + " ORDER BY DEFINED_ON DESC";
            c = _db.rawQuery(sql, null);

            if (c == null) {
                return list;
            }
            if (c.getCount() > 0) {
                // A new cursor sits before the first row, so the first moveToNext() lands on row
                // one.
                while (c.moveToNext()) {
                    // Each row gets its own instance on the same context and database, so it can
                    // later call set() or delete() on itself.
                    Table_QuickShareCustom custom = new Table_QuickShareCustom(_context, _db);
                    custom.set(c);
                    list.add(custom);
                }
            }
        } catch (Exception e) {
            // On failure the list still holds any rows read before the exception.
            e.printStackTrace();
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * ID is forced to 0, so this overload always inserts a new row, even on an object that was
     * loaded from an existing row.
     */
    public boolean set(int _sid, int _s_src, String _defOn)
    {
        this.ID = 0;
        this.SHARE_ID = _sid;
        this.SHARE_SRC = _s_src;
        this.DEFINED_ON = _defOn;
        return set();
    }

    public boolean set()
    {
        try {
            ContentValues args;
            args = new ContentValues();
            args.put("SHARE_ID", SHARE_ID);
            args.put("SHARE_SRC", SHARE_SRC);
            args.put("DEFINED_ON", DEFINED_ON);

            // The insert's row id is cast to int and kept, so the next set() on this object
            // updates that row instead of inserting again.
            if (ID == 0) {
                ID = (int) Db.insert(tableName, keyField, args);
            } else {
                Db.update(tableName, args, "ID=?", new String[]{String.valueOf(ID)});
            }
            // true only means no exception was thrown; it does not mean a row changed.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shows a Yes/No dialog that names the label for SHARE_SRC. Yes runs delete() and then r, but
     * r runs only when delete() returned true and r is not null. No just closes the dialog. If
     * building or showing the dialog throws, for example with a context that cannot host a dialog,
     * the error is logged and nothing is deleted.
     */
    public void delete(final Context context, final Runnable r)
    {
        try{
            new AlertDialog.Builder(context)
                    .setTitle(R.string.label_confirm)
                    .setMessage(Lang.getString(context, R.string.label_confirm_delete_x,
                            getSourceText(context, SHARE_SRC)))
                    .setPositiveButton(R.string.action_yes_yes, (dialog, which) -> {
                        if(delete() && r != null){
                            r.run();
                        }
                    })
                    .setNegativeButton(R.string.action_no_no, null)
                    .show();
        }catch(Exception e){
            Log.e("delete", e.toString());
        }
    }

    @Override
    public boolean delete()
    {
        try {
            // Deletes by the current ID. An unsaved object with ID 0 matches no row.
            Db.delete(tableName, "ID=?", new String[]{String.valueOf(ID)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Maps a source code to its label. For example, 4000 gives the documents module label and 9500
     * gives the shopping list label. Any code without a case, such as 8000, gives the empty
     * string. The order of the cases does not affect the result.
     */
    public static String getSourceText(Context context, int shareSrc) {
        String result = "";
        switch (shareSrc) {
            case 1000: {
                result = Lang.getString(context, R.string.label_module_scribbles);
                break;
            }
            case 2000: {
                result = Lang.getString(context, R.string.label_module_assets);
                break;
            }
            case 3000: {
                result = Lang.getString(context, R.string.label_module_media);
                break;
            }
            case 5000: {
                result = Lang.getString(context, R.string.label_my_places);
                break;
            }
            case 4000: {
                result = Lang.getString(context, R.string.label_module_documents);
                break;
            }
            case 6000: {
                result = Lang.getString(context, R.string.label_memocard);
                break;
            }
            case 7000: {
                result = Lang.getString(context, R.string.label_memocard_voice);
                break;
            }
            case 9000: {
                result = Lang.getString(context, R.string.label_phone_modes);
                break;
            }
            case 9500: {
                result = Lang.getString(context, R.string.label_module_shopping_list);
                break;
            }
        }
        return result;
    }
}
