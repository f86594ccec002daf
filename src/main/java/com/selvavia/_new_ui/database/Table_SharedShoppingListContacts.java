/*
 * Same record pattern for shopping_list_shared_contacts, where each row is one recipient of a
 * share. A row links to a share row through SHARE_ID and to the shopping list through SHOPPING_ID.
 * get and getAll copy rows into the public fields of this instance or of new instances. set()
 * inserts when ID is 0 and updates otherwise, and remove/removeAll delete by ID or by share.
 * getShareInfo in the share table reads these rows through a join on both link columns and counts
 * only rows whose SELECTED is "T".
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_SharedShoppingListContacts extends Table {
    public static final String TABLE = "shopping_list_shared_contacts";

    public Table_SharedShoppingListContacts(Context context, SQLiteDatabase db) {
        super(context, db, TABLE, "ID");
    }

    public int ID = 0;
    public int SHOPPING_ID = 0;
    public int SHARE_ID = 0;
    public String DISPLAY_NAME = "";
    public String NUMBER = "";
    public String FCM_TOKEN = "";
    /**
     * "T" marks a contact as included; getUpdates turns empty or null values into "T".
     */
    public String SELECTED = "";

    /**
     * The cursor must hold all seven columns named here, as both queries in this class select
     * them.
     */
    private void set(Cursor cursor) {
        if (cursor != null) {
            ID = cursor.getInt(cursor.getColumnIndex("ID"));
            SHOPPING_ID = cursor.getInt(cursor.getColumnIndex("SHOPPING_ID"));
            SHARE_ID = cursor.getInt(cursor.getColumnIndex("SHARE_ID"));
            DISPLAY_NAME = cursor.getString(cursor.getColumnIndex("DISPLAY_NAME"));
            NUMBER = cursor.getString(cursor.getColumnIndex("NUMBER"));
            FCM_TOKEN = cursor.getString(cursor.getColumnIndex("FCM_TOKEN"));
            SELECTED = cursor.getString(cursor.getColumnIndex("SELECTED"));
        }
    }

    /**
     * The ID arrives as a String and is bound as a query parameter. It returns false when no row
     * matches or an exception occurs, and the fields then keep their old values.
     */
    public boolean get(String ID) {
        try {
            Cursor cursor = Db.rawQuery("SELECT ID,SHOPPING_ID,SHARE_ID,DISPLAY_NAME,NUMBER,FCM_TOKEN,SELECTED FROM " + tableName + " WHERE ID=?", new String[]{String.valueOf(ID)});
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0 && cursor.moveToFirst())
                        set(cursor);
                    else
                        return false;
                } finally {
                    cursor.close();
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns every contact of one share in insertion order. The result is empty when nothing
     * matches and holds the rows read so far if reading fails.
     */
    public ArrayList<Table_SharedShoppingListContacts> getAll(int SHARE_ID) {
        ArrayList<Table_SharedShoppingListContacts> arrayItems = new ArrayList<Table_SharedShoppingListContacts>();
        try {
            Cursor cursor = Db.rawQuery("SELECT ID,SHOPPING_ID,SHARE_ID,DISPLAY_NAME,NUMBER,FCM_TOKEN,SELECTED FROM " + tableName + " WHERE ID > 0 AND SHARE_ID='" + String.valueOf(SHARE_ID) + "'  ORDER BY ID ASC", null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            Table_SharedShoppingListContacts item = new Table_SharedShoppingListContacts(mContext, Db);
                            item.set(cursor);
                            arrayItems.add(item);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            return arrayItems;
        }
        return arrayItems;
    }

    /**
     * Resetting ID to 0 makes this always insert a new contact row.
     */
    public boolean set(int SHOPPING_ID, int SHARE_ID, String DISPLAY_NAME, String NUMBER, String FCM_TOKEN, String SELECTED) {
        this.ID = 0;
        this.SHOPPING_ID = SHOPPING_ID;
        this.SHARE_ID = SHARE_ID;
        this.DISPLAY_NAME = DISPLAY_NAME;
        this.NUMBER = NUMBER;
        this.FCM_TOKEN = FCM_TOKEN;
        this.SELECTED = SELECTED;
        return this.set();
    }

    /**
     * SHARE_ID and SHOPPING_ID are written only on insert, so updating a loaded row never moves it
     * to another share or list.
     */
    public boolean set() {
        try {
            ContentValues content = new ContentValues();
            content.put("DISPLAY_NAME", DISPLAY_NAME);
            content.put("NUMBER", NUMBER);
            content.put("FCM_TOKEN", FCM_TOKEN);
            content.put("SELECTED", SELECTED);

            if (ID == 0) {
                content.put("SHARE_ID", SHARE_ID);
                content.put("SHOPPING_ID", SHOPPING_ID);
                ID = (int) Db.insert(tableName, keyField, content);
            } else
                Db.update(tableName, content, "ID=?", new String[]{String.valueOf(ID)});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Returns false only on an exception, not when no row had the current ID.
     */
    public boolean remove() {
        try {
            Db.delete(tableName, "ID=?", new String[]{String.valueOf(ID)});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Deletes every contact linked to one share row; the share row itself is left in place.
     */
    public boolean removeAll(int SHARE_ID) {
        try {
            Db.delete(tableName, "SHARE_ID=?", new String[]{String.valueOf(SHARE_ID)});
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "SHOPPING_ID INTEGER," +
                "SHARE_ID INTEGER," +
                "DISPLAY_NAME VARCHAR(100)," +
                "NUMBER VARCHAR(100), " +
                "FCM_TOKEN VARCHAR(255), " +
                "SELECTED VARCHAR(1))";
    }

    /**
     * Rows that held no value in SELECTED become "T", so getShareInfo's SELECTED='T' filter still
     * counts them.
     */
    public static String[] getUpdates() {
        return new String[]{
                "UPDATE " + TABLE + " SET SELECTED='T' WHERE SELECTED='' OR SELECTED IS NULL "
        };
    }

    /**
     * Adds the SELECTED column to a table that does not have it yet; existing rows hold NULL until
     * getUpdates sets them to "T".
     */
    public static String[] getUpgradeTable() {
        return new String[]{
                "ALTER TABLE " + TABLE + " ADD COLUMN SELECTED VARCHAR(1)"
        };
    }
}
