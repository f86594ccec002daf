/*
 * Maps rows of scribble_sheet_column, each holding an ordering key, a name, a one-letter type, a
 * width, a visibility flag and an extra width for one scribble, onto a mutable object. Persistence
 * follows the same pattern: get and getAll fill objects through the private set(Cursor), and set()
 * inserts when ID is 0 and updates otherwise. Visibility is stored as the text "T" or "F". The
 * Bundle methods convert single objects and lists to and from Android Bundles under keys named
 * after the columns. fromBundle binds each rebuilt object to the shared ActivityEx.Db.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_SheetColumn extends Table {
    public static final String TABLE = "scribble_sheet_column";

    public int ID;
    public int SCRIBBLE_ID;
    public int COL_ID;
    public String COL_NAME;
    public String COL_TYPE;
    public int COL_WIDTH;
    public boolean COL_VISIBLE;
    public int EXT_WIDTH;

    /**
     * Defaults for a column built without loading. ID 0 makes the first set() insert it.
     */
    public Table_SheetColumn(Context context, SQLiteDatabase sqliteDb) {
        super(context, sqliteDb, TABLE, "ID");
        ID = 0;
        SCRIBBLE_ID = 0;
        COL_ID = 0;
        COL_NAME = "Description";
        COL_TYPE = "S";
        COL_WIDTH = 33;
        COL_VISIBLE = true;
        EXT_WIDTH = 0;
    }

    private void set(Cursor c) {
        if (c != null) {
            ID = (c.getInt(c.getColumnIndex("ID")));
            SCRIBBLE_ID = (c.getInt(c.getColumnIndex("SCRIBBLE_ID")));
            COL_ID = (c.getInt(c.getColumnIndex("COL_ID")));
            COL_NAME = (c.getString(c.getColumnIndex("COL_NAME")));
            COL_TYPE = (c.getString(c.getColumnIndex("COL_TYPE")));

            // getInt reads a NULL width as 0, which triggers the fallback below. For example, a
            // loaded row with ID 7 and width 0 gets 25, and only an object whose ID is 0 gets 50.
            COL_WIDTH = c.getInt(c.getColumnIndex("COL_WIDTH"));
            // Missing width falls back to a default
            if(COL_WIDTH==0) {
                if(ID==0) {
                    COL_WIDTH = 50;
                } else {
                    COL_WIDTH = 25;
                }
            }
            // Visible only when the stored text is exactly "T". "F", NULL and any other value give
            // false.
            COL_VISIBLE = TextUtils.equals("T", c.getString(c.getColumnIndex("COL_VISIBLE")));

            EXT_WIDTH = c.getInt(c.getColumnIndex("EXT_WIDTH"));
        }
    }

    /**
     * Returns true when the row was found and loaded. With no row, or on an exception, it returns
     * false and leaves the fields unchanged. The cursor is always closed.
     */
    public boolean get(int id) {
        Cursor c = null;
        try {
            c = Db.rawQuery("SELECT ID,SCRIBBLE_ID,COL_ID,COL_NAME,COL_TYPE,COL_WIDTH,COL_VISIBLE,EXT_WIDTH FROM " + TABLE + " WHERE ID='" + String.valueOf(id) + "'", null);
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
     * Sorts by COL_ID, then by ID, so COL_ID sets the order and ties keep insertion order. For
     * example, rows (COL_ID 0, ID 5), (0, 3) and (1, 2) come back as ID 3, ID 5, ID 2. The list is
     * never null.
     */
    public ArrayList<Table_SheetColumn> getAll(int scribble_id) {
        ArrayList<Table_SheetColumn> list = new ArrayList<Table_SheetColumn>();

        Cursor c = null;
        try {
            c = Db.rawQuery("SELECT ID,SCRIBBLE_ID,COL_ID,COL_NAME,COL_TYPE,COL_WIDTH,COL_VISIBLE,EXT_WIDTH FROM " + TABLE + " WHERE ID > 0 AND SCRIBBLE_ID='" + String.valueOf(scribble_id) + "'  ORDER BY COL_ID,ID ASC", null);
            if (c == null)
                return list;

            if (c.getCount() > 0) {
                while (c.moveToNext()) {
                    Table_SheetColumn column = new Table_SheetColumn(mContext, Db);
                    column.set(c);
                    list.add(column);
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
     * Resets ID to 0, so this always inserts a new row.
     */
    public boolean set(int scribble_id, int col_id, String col_name, String col_type, int col_width, boolean col_visible, int ext_width) {
        this.ID = 0;
        this.SCRIBBLE_ID = scribble_id;
        this.COL_ID = col_id;
        this.COL_NAME = col_name;
        this.COL_TYPE = col_type;
        this.COL_WIDTH = col_width;
        this.COL_VISIBLE = col_visible;
        this.EXT_WIDTH = ext_width;
        return set();
    }

    /**
     * Returns true unless the database call throws. SCRIBBLE_ID is written only on insert, so
     * changing it later does not move the row.
     */
    public boolean set() {

        try {
            ContentValues cVal = new ContentValues();
            cVal.put("COL_ID", this.COL_ID);
            cVal.put("COL_NAME", this.COL_NAME);
            cVal.put("COL_TYPE", this.COL_TYPE);
            cVal.put("COL_WIDTH", this.COL_WIDTH);
            cVal.put("COL_VISIBLE", this.COL_VISIBLE ? "T" : "F");
            cVal.put("EXT_WIDTH", this.EXT_WIDTH);
            if (this.ID == 0) {
                cVal.put("SCRIBBLE_ID", this.SCRIBBLE_ID);
                // The new row id becomes ID, so later calls update this row. A failed insert
                // returns -1.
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
     * Deletes by the current ID. ID 0 matches no row.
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
     * Deletes every column row of the given scribble, whatever this object holds.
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
     * Reads the keys written by toBundle. A missing int key gives 0, a missing string gives null
     * and a missing boolean gives false. An exception, such as a null Bundle, is printed and keeps
     * whatever fields were already assigned.
     */
    public void setBundle(Bundle b) {
        try {
            this.ID = b.getInt("ID");
            this.SCRIBBLE_ID = b.getInt("SCRIBBLE_ID");
            this.COL_ID = b.getInt("COL_ID");
            this.COL_NAME = b.getString("COL_NAME");
            this.COL_TYPE = b.getString("COL_TYPE");
            this.COL_WIDTH = b.getInt("COL_WIDTH");
            this.COL_VISIBLE = b.getBoolean("COL_VISIBLE");
            this.EXT_WIDTH = b.getInt("EXT_WIDTH");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The keys match setBundle, so a round trip restores every field including ID, and a restored
     * object updates its original row on set().
     */
    public Bundle toBundle() {
        try {
            Bundle b = new Bundle();
            b.putInt("ID", this.ID);
            b.putInt("SCRIBBLE_ID", this.SCRIBBLE_ID);
            b.putInt("COL_ID", this.COL_ID);
            b.putString("COL_NAME", this.COL_NAME);
            b.putString("COL_TYPE", this.COL_TYPE);
            b.putInt("COL_WIDTH", COL_WIDTH);
            b.putBoolean("COL_VISIBLE", this.COL_VISIBLE);
            b.putInt("EXT_WIDTH", this.EXT_WIDTH);
            return b;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns one Bundle per column, in list order. A null list throws inside the try, so the
     * method returns null.
     */
    public static ArrayList<Bundle> toBundle(ArrayList<Table_SheetColumn> list) {
        try {
            ArrayList<Bundle> bundleList = new ArrayList<Bundle>();
            for (Table_SheetColumn obj : list) {
                bundleList.add(obj.toBundle());
            }
            return bundleList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Rebuilt objects use the shared ActivityEx.Db rather than a database passed in, while the
     * given context is passed through.
     */
    public static ArrayList<Table_SheetColumn> fromBundle(Context context, ArrayList<Bundle> list) {
        try {
            ArrayList<Table_SheetColumn> bundleList = new ArrayList<Table_SheetColumn>();
            for (Bundle item : list) {
                Table_SheetColumn obj = new Table_SheetColumn(context, ActivityEx.Db);
                obj.setBundle(item);
                bundleList.add(obj);
            }
            return bundleList;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * ID autoincrements, so ids of deleted rows are not reused.
     */
    public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS "
                + TABLE
                + "("
                + "ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "SCRIBBLE_ID INTEGER,"
                + "COL_ID INTEGER,"
                + "COL_NAME VARCHAR(100), "
                + "COL_TYPE VARCHAR(1), "
                + "COL_WIDTH INTEGER, "
                + "COL_VISIBLE VARCHAR(1),"
                + "EXT_WIDTH VARCHAR(1)"
                + ")";
    }

    /**
     * No data fixes exist for this table, so the array is empty.
     */
    public static String[] getUpdates() {

        ArrayList<String> updateSqlList = new ArrayList<String>();

        return updateSqlList.toArray(new String[updateSqlList.size()]);
    }

    /**
     * Adds the width columns to a table created without them.
     */
    public static String[] getUpgradeTable() {
        return new String[]{
                "ALTER TABLE " + TABLE + " ADD COLUMN COL_WIDTH INTEGER",
                "ALTER TABLE " + TABLE + " ADD COLUMN EXT_WIDTH INTEGER"
        };
    }

}
