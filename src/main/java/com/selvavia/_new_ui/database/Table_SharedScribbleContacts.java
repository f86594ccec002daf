/*
 * Maps rows of the scribbles_shared_contacts table to instances whose public fields mirror the
 * columns, one instance per row. get and getAll fill the fields from a cursor through the private
 * set(Cursor). The public set overloads write the fields back, inserting when ID is 0 and updating
 * otherwise. getAll and removeAll both work on all contacts that share one SHARE_ID. The static
 * methods return the SQL text for creating and upgrading the table.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_SharedScribbleContacts extends Table {
    public static final String TABLE = "scribbles_shared_contacts";

    /**
     * ID 0 marks an instance that has not been stored yet; set() relies on it to choose insert
     * over update.
     */
    public int ID = 0,SCRIBBLE_ID = 0, SHARE_ID = 0;
    public String DISPLAY_NAME = "", NUMBER = "", FCM_TOKEN = "", SELECTED = "";

    public Table_SharedScribbleContacts(Context context, SQLiteDatabase db){
        super(context, db, TABLE, "ID");
    }

    /**
     * Expects the cursor to be on a row and to hold every column named here; getColumnIndex
     * returns -1 for a missing column, and the getter then throws.
     */
    private void set(Cursor rset) {
        if(rset != null){
            ID = rset.getInt(rset.getColumnIndex("ID"));
            SCRIBBLE_ID = rset.getInt(rset.getColumnIndex("SCRIBBLE_ID"));
            SHARE_ID = rset.getInt(rset.getColumnIndex("SHARE_ID"));
            DISPLAY_NAME = rset.getString(rset.getColumnIndex("DISPLAY_NAME"));
            NUMBER = rset.getString(rset.getColumnIndex("NUMBER"));
            FCM_TOKEN = rset.getString(rset.getColumnIndex("FCM_TOKEN"));
            SELECTED = rset.getString(rset.getColumnIndex("SELECTED"));
        }
    }

    /**
     * Loads the single row whose ID matches, with the value bound as a parameter; the fields
     * change only when a row is found, and false comes back when none matches or the query throws.
     */
    public boolean get(String ID){
        Cursor rset = null;
        try{
            rset = Db.rawQuery("SELECT ID,SCRIBBLE_ID,SHARE_ID,DISPLAY_NAME,NUMBER,"
                    + "FCM_TOKEN,SELECTED FROM " + this.tableName
                    + " WHERE ID=?", new String[]{ ID });
            if (rset == null) return false;
            if (rset.getCount() > 0 && rset.moveToFirst()) {
                set(rset);
                return true;
            }
        }
        catch (Exception e){ return false; }
        finally{
            // A failure while closing also yields false, because a return inside finally replaces
            // any earlier result.
            try{ if(rset != null) rset.close(); }
            catch (Exception e){ return false; }
        }
        return false;
    }

    /**
     * Each row becomes a new instance that shares this one's context and database. The catch
     * returns the same list, so rows read before an exception stay in it.
     */
    public ArrayList<Table_SharedScribbleContacts> getAll(int SHARE_ID){
        ArrayList<Table_SharedScribbleContacts> arrayList = new ArrayList<>();
        Cursor rset = null;
        try{
            rset = Db.rawQuery("SELECT ID,SCRIBBLE_ID,SHARE_ID,DISPLAY_NAME,NUMBER,"
                    + "FCM_TOKEN,SELECTED FROM " + this.tableName
                    + " WHERE ID > 0 AND SHARE_ID='" + String.valueOf(SHARE_ID) + "' "
                    + " ORDER BY ID ASC", null);
            if (rset == null) return arrayList;
            if (rset.getCount() > 0){
                // A fresh cursor sits before the first row, so moveToNext visits every row, the
                // first included.
                while (rset.moveToNext()) {
                    Table_SharedScribbleContacts model = new Table_SharedScribbleContacts(mContext, Db);
                    model.set(rset);
                    arrayList.add(model);
                }
            }
        }
        catch (Exception e){ return arrayList; }
        finally{
            try{ if(rset != null) rset.close(); }
            catch (Exception e){ return arrayList; }
        }
        return arrayList;
    }

    public boolean set(int SCRIBBLE_ID, int SHARE_ID, String DISPLAY_NAME, String NUMBER, String FCM_TOKEN, String SELECTED){
        // Clearing ID makes set() insert a new row even if this instance was loaded from an
        // existing one.
        this.ID = 0;
        this.SCRIBBLE_ID = SCRIBBLE_ID;
        this.SHARE_ID = SHARE_ID;
        this.DISPLAY_NAME = DISPLAY_NAME;
        this.NUMBER = NUMBER;
        this.FCM_TOKEN = FCM_TOKEN;
        this.SELECTED = SELECTED;
        return set();
    }

    public boolean set(){
        try{
            ContentValues Args = new ContentValues();
            Args.put("DISPLAY_NAME", this.DISPLAY_NAME);
            Args.put("NUMBER", this.NUMBER);
            Args.put("FCM_TOKEN", this.FCM_TOKEN);
            Args.put("SELECTED", this.SELECTED);
            // SHARE_ID and SCRIBBLE_ID are written only on insert, so an update never moves a
            // contact to another share or scribble.
            if(this.ID == 0){
                Args.put("SHARE_ID", this.SHARE_ID);
                Args.put("SCRIBBLE_ID", this.SCRIBBLE_ID);
                // insert returns the new row id, or -1 when the row is not inserted, and that
                // value becomes ID; the method reports true whenever no exception is thrown.
                this.ID = (int)Db.insert(this.tableName, this.keyField, Args);
            }
            else Db.update(this.tableName, Args, "ID=?", new String[]{ String.valueOf(ID) });
            return true;
        }
        catch (Exception e){ return false; }
    }

    public boolean remove(){
        try{
            Db.delete(this.tableName, "ID=?", new String[]{ String.valueOf(ID) });
            return true;
        }
        catch (Exception e){ return false; }
    }

    public boolean removeAll(int SHARE_ID){
        try{
            // Deletes every contact row of the given share in one statement and returns true even
            // when no row matched.
            Db.delete(this.tableName, "SHARE_ID=?", new String[]{ String.valueOf(SHARE_ID) });
            return true;
        }
        catch (Exception e){ return false; }
    }

    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS " + TABLE + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "SCRIBBLE_ID INTEGER,"
                + "SHARE_ID INTEGER,"
                + "DISPLAY_NAME VARCHAR(100),"
                + "NUMBER VARCHAR(100), "
                + "FCM_TOKEN VARCHAR(255), "
                + "SELECTED VARCHAR(1))";
    }

    public static String[] getUpgradeTable() {
        return new String[]{
                "ALTER TABLE " + TABLE + " ADD COLUMN SELECTED VARCHAR(1)"
        };
    }

    @SuppressWarnings("unused")
    public static String[] getUpdates(){
        // Sets SELECTED to 'T' on rows where it is empty or NULL, such as rows that were stored
        // before the column existed.
        return new String[]{
                "UPDATE " + TABLE + " SET SELECTED='T' WHERE" +
                        " SELECTED='' OR SELECTED IS NULL "
        };
    }
}
