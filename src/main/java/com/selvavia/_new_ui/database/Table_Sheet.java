/*
 * Maps rows of the scribble_sheet table, each holding three text cells, a color and an edit flag
 * for one scribble, onto a mutable object that loads, saves and deletes itself through the
 * database given to the base class. get and getAll fill objects from query cursors through the
 * private set(Cursor). The public set methods write the fields back: they insert when ID is 0 and
 * update otherwise, so a loaded or just-inserted object can be edited and saved again. Static
 * helpers supply the table's SQL and pad strings with spaces.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_Sheet extends Table {
    public static final String TABLE = "scribble_sheet";

    public static final String SHEET_META = "xxxxx-sheet-meta-key-xxxxx";

    public int ID;
    public int SCRIBBLE_ID;
    public String COL1;
    public String COL2;
    public String COL3;
    public int COL_COLOR;
    public int ITEM_EDITED;
    /**
     * Holds the edit flag as last loaded or set, while ITEM_EDITED may change; only ITEM_EDITED is
     * ever written to the database.
     */
    public int ITEM_EDITED_EX;
    /**
     * Starts as an unsaved row: ID 0 makes the next set() insert rather than update.
     */
    public Table_Sheet(Context context, SQLiteDatabase sqliteDb) {
        super(context, sqliteDb, TABLE, "ID");
        ID = 0;
        SCRIBBLE_ID = 0;
        COL1 = "";
        COL2 = "";
        COL3 = "";
        COL_COLOR = 0;
        ITEM_EDITED = 0;
        ITEM_EDITED_EX = 0;
    }

    /**
     * Copies every field including ID, so saving the copy updates the same row instead of
     * inserting a new one.
     */
    public Table_Sheet(Table_Sheet source) {
        super(source.mContext, source.Db, TABLE, "ID");
        ID = source.ID;
        SCRIBBLE_ID = source.SCRIBBLE_ID;
        COL1 = source.COL1;
        COL2 = source.COL2;
        COL3 = source.COL3;
        COL_COLOR = source.COL_COLOR;
        ITEM_EDITED = source.ITEM_EDITED;
        ITEM_EDITED_EX = source.ITEM_EDITED_EX;
    }

    /**
     * True when all three cells are null or "", whatever the color and flags hold.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(COL1) && TextUtils.isEmpty(COL2) && TextUtils.isEmpty(COL3);
    }

    /**
     * Expects a cursor positioned on a row that selects every column read here, as the queries in
     * get and getAll do.
     */
    private void set(Cursor c) {
        if (c != null) {
            ID = (c.getInt(c.getColumnIndex("ID")));
            SCRIBBLE_ID = (c.getInt(c.getColumnIndex("SCRIBBLE_ID")));
            COL1 = (c.getString(c.getColumnIndex("COL1")));
            COL2 = (c.getString(c.getColumnIndex("COL2")));
            COL3 = (c.getString(c.getColumnIndex("COL3")));
            COL_COLOR = (c.getInt(c.getColumnIndex("COL_COLOR")));
            ITEM_EDITED = (c.getInt(c.getColumnIndex("ITEM_EDITED")));
            // The stored edit flag is kept as the original value
            ITEM_EDITED_EX = (c.getInt(c.getColumnIndex("ITEM_EDITED")));
        }
    }

    /**
     * Returns true only when a row with this ID was found and loaded. With no row, or on any
     * exception, it returns false and leaves the fields as they were. The cursor is closed in
     * every case.
     */
    public boolean get(String id) {
        Cursor c = null;
        try {
            c = Db.rawQuery("SELECT ID,SCRIBBLE_ID,COL1,COL2,COL3,COL_COLOR,ITEM_EDITED FROM " + TABLE + " WHERE ID=?", new String[]{String.valueOf(id)});
            if (c == null) {
                return false;
            }
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    set(c);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the scribble's rows in ID order, each as a new object, and leaves out IDs of 0 or
     * less. On an exception it returns the rows collected so far, so the result is never null.
     */
    public ArrayList<Table_Sheet> getAll(int scribble_id) {
        ArrayList<Table_Sheet> list = new ArrayList<Table_Sheet>();

        Cursor c = null;
        try {
            c = Db.rawQuery("SELECT ID,SCRIBBLE_ID,COL1,COL2,COL3,COL_COLOR,ITEM_EDITED FROM " + TABLE + " WHERE ID > 0 AND SCRIBBLE_ID='" + String.valueOf(scribble_id) + "'  ORDER BY ID ASC", null);
            if (c == null)
                return list;

            if (c.getCount() > 0) {
                // The cursor starts before the first row, so moveToNext visits every row,
                // including the first.
                while (c.moveToNext()) {
                    Table_Sheet sheet = new Table_Sheet(mContext, Db);
                    sheet.set(c);
                    list.add(sheet);
                }
            }
            return list;
        } catch (Exception e) {
            return list;
        } finally {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Resets ID to 0, so this always inserts a new row, even on an object that was loaded before.
     */
    public boolean set(int scribble_id, String col1, String col2, String col3, int color, int edited) {
        this.ID = 0;
        this.SCRIBBLE_ID = scribble_id;
        this.COL1 = col1;
        this.COL2 = col2;
        this.COL3 = col3;
        this.COL_COLOR = color;
        this.ITEM_EDITED = edited;
        this.ITEM_EDITED_EX = edited;

        return set();
    }

    /**
     * Returns true unless the database call throws. SCRIBBLE_ID is written only on insert, so
     * changing it on a saved object does not move the row.
     */
    public boolean set() {

        try {
            ContentValues cVal = new ContentValues();
            cVal.put("COL1", this.COL1);
            cVal.put("COL2", this.COL2);
            cVal.put("COL3", this.COL3);
            cVal.put("COL_COLOR", this.COL_COLOR);
            cVal.put("ITEM_EDITED", this.ITEM_EDITED);
            if (this.ID == 0) {
                cVal.put("SCRIBBLE_ID", this.SCRIBBLE_ID);
                // The row id returned by insert becomes ID, so later set() calls update this row.
                // A failed insert returns -1.
                this.ID = (int) Db.insert(TABLE, keyField, cVal);
            } else {
                Db.update(TABLE, cVal, "ID=?", new String[]{String.valueOf(this.ID)});
            }

            return true;

        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes by the current ID. An ID of 0 matches no row, and the fields are left unchanged.
     */
    public boolean remove() {
        try {
            Db.delete(TABLE, "ID=?", new String[]{String.valueOf(this.ID)});
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Deletes every sheet row of the given scribble, independent of this object's own fields.
     */
    public boolean removeAll(int scribble_id) {
        try {
            Db.delete(TABLE, "SCRIBBLE_ID=?", new String[]{String.valueOf(scribble_id)});
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Appends standardLen spaces after the text, with null treated as "": for example "ab" and 3
     * give "ab" followed by three spaces. A standardLen of 0 or less leaves the text unchanged.
     */
    public static String spaceFilledEx(String str, int standardLen) {
        if (str == null) {
            str = "";
        }

        return spaceFilled(str, str.length() + standardLen);

    }

    public static String spaceFilled(String str, int standardLen) {
        return spaceFilled(str, standardLen, " ");
    }

    /**
     * Appends spaceStr once for each character the text falls short of standardLen: "ab" with 5
     * appends it 3 times. Text already that long comes back unchanged. A longer spaceStr makes the
     * result exceed standardLen.
     */
    public static String spaceFilled(String str, int standardLen, String spaceStr) {
        int strLen = str.length();
        int len = (standardLen - strLen);
        for (int i = 0; i < len; i++) {
            str += spaceStr;
        }
        return str;
    }

    /**
     * ID autoincrements, so a deleted row's id is not handed out again.
     */
    public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS "
                + TABLE
                + "("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "SCRIBBLE_ID INTEGER,"
                + "COL1 VARCHAR(100), "
                + "COL2 VARCHAR(100), "
                + "COL3 VARCHAR(100),"
                + "COL_COLOR INTEGER,"
                + "ITEM_EDITED INTEGER"
                + ")";
    }

    /**
     * Backfills NULL edit flags with 0.
     */
    public static String[] getUpdates() {

        return new String[]{"UPDATE " + TABLE + " SET ITEM_EDITED=0 WHERE ITEM_EDITED IS NULL "};
    }

    /**
     * No column changes exist for this table, so the array is empty.
     */
    public static String[] getUpgradeTable() {
        return new String[]{};
    }

}
