/*
 * Maps rows of the medicines_shared_contacts table onto the public fields of an instance, which
 * serves as both data access object and row value. get(id) loads one row into this instance, while
 * getAll(shareID) builds a fresh instance for each matching row. The argument form of set() resets
 * ID to 0 so that the plain set() inserts; a nonzero ID makes set() update the row instead. Each
 * row's SHARE_ID points at a medicines_shared row, as the join in
 * Table_SharedMedications.getShareInfo shows, and the static methods return the table's DDL and
 * migration statements.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_SharedMedicationContacts extends Table {

    /**
     * The same literal table name is also written directly into the join in
     * Table_SharedMedications.getShareInfo, so both places must change together.
     */
    public static final String TABLE = "medicines_shared_contacts";

    /**
     * ID 0 marks an instance not yet stored, and set() relies on that value to choose between
     * insert and update.
     */
    public int ID = 0;
    public int MID = 0;
    public int SHARE_ID = 0;
    public String DISPLAY_NAME = "";
    public String NUMBER = "";
    public String FCM_TOKEN = "";
    /**
     * Defaults to "T"; getShareInfo only counts contacts whose SELECTED is 'T'.
     */
    public String SELECTED = "T";

    public Table_SharedMedicationContacts(Context context, SQLiteDatabase db){
        super(context, db, TABLE, "ID");
    }

    /**
     * Needs a cursor already positioned on a row that carries all seven columns, which both
     * queries below select.
     */
    private void set(Cursor data){
        if (data != null) {
            ID = data.getInt(data.getColumnIndex("ID"));
            MID = data.getInt(data.getColumnIndex("MID"));
            SHARE_ID = data.getInt(data.getColumnIndex("SHARE_ID"));
            DISPLAY_NAME = data.getString(data.getColumnIndex("DISPLAY_NAME"));
            NUMBER = data.getString(data.getColumnIndex("NUMBER"));
            FCM_TOKEN = data.getString(data.getColumnIndex("FCM_TOKEN"));
            SELECTED = data.getString(data.getColumnIndex("SELECTED"));
        }
    }

    /**
     * Returns true only when a row with this ID exists; on no match or an exception the fields
     * keep their previous values, and the cursor is closed in finally before either return.
     */
    public boolean get(String id){
        Cursor data;
        try {
            data = Db.rawQuery("SELECT ID,MID,SHARE_ID,DISPLAY_NAME,NUMBER,FCM_TOKEN,SELECTED FROM " + tableName + " WHERE ID=?", new String[]{id});
            if(data != null){
                try {
                    if(data.getCount() > 0 && data.moveToFirst()) {
                        set(data);
                        return true;
                    }
                }
                finally {
                    if (data != null) data.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Returns a new list in ascending ID order, which is empty when nothing matches or any
     * exception occurs; each element is its own instance sharing this context and database.
     */
    public ArrayList<Table_SharedMedicationContacts> getAll(int shareID){
        ArrayList<Table_SharedMedicationContacts> contactItems = new ArrayList<>();
        Cursor data;
        try {
            data = Db.rawQuery("SELECT ID,MID,SHARE_ID,DISPLAY_NAME,NUMBER,FCM_TOKEN,SELECTED FROM " + tableName + " WHERE ID > 0 AND SHARE_ID='" + String.valueOf(shareID) + "'  ORDER BY ID ASC", null);
            if(data != null){
                try {
                    if(data.getCount() > 0) {
                        // The cursor starts before the first row, so moveToNext visits every row
                        // exactly once.
                        while (data.moveToNext()) {
                            Table_SharedMedicationContacts contact = new Table_SharedMedicationContacts(mContext, Db);
                            contact.set(data);
                            contactItems.add(contact);
                        }
                    }
                }
                finally {
                    if (data != null) data.close();
                }
            }
        } catch (Exception ignored) {
        }
        return contactItems;
    }

    public boolean set(int MID,
                       int SHARE_ID,
                       String DISPLAY_NAME,
                       String NUMBER,
                       String FCM_TOKEN,
                       String SELECTED) {
        // Forcing ID to 0 makes set() always insert a new row, even when this instance was loaded
        // earlier.
        this.ID = 0;
        this.MID = MID;
        this.SHARE_ID = SHARE_ID;
        this.DISPLAY_NAME = DISPLAY_NAME;
        this.NUMBER = NUMBER;
        this.FCM_TOKEN = FCM_TOKEN;
        this.SELECTED = SELECTED;

        return set();
    }

    /**
     * Returns true whenever nothing throws, so a failed insert shows up only as ID -1, the value
     * SQLiteDatabase.insert returns on failure.
     */
    public boolean set() {
        try {
            ContentValues cv = new ContentValues();
            cv.put("DISPLAY_NAME", this.DISPLAY_NAME);
            cv.put("NUMBER", this.NUMBER);
            cv.put("FCM_TOKEN", this.FCM_TOKEN);
            cv.put("SELECTED", this.SELECTED);

            // SHARE_ID and MID are written only on insert, so an update can never move a contact
            // to another share or medication.
            if (ID == 0) {
                cv.put("SHARE_ID", this.SHARE_ID);
                cv.put("MID", this.MID);

                ID = (int) Db.insert(tableName, keyField, cv);
            } else {
                Db.update(tableName, cv, "ID=?", new String[]{String.valueOf(ID)});
            }

            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean remove(){
        try {
            // Deletes by the current ID and still returns true when no row matched, for example
            // when ID is 0.
            Db.delete(tableName, "ID=?", new String[]{String.valueOf(ID)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean removeAll(int SHARE_ID){
        try {
            // Removes every contact of the given share, regardless of this instance's own fields.
            Db.delete(tableName, "SHARE_ID=?", new String[]{String.valueOf(SHARE_ID)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * With AUTOINCREMENT, SQLite never reuses an ID from a deleted row.
     */
    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS "+TABLE+"(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "MID INTEGER," +
                "SHARE_ID INTEGER," +
                "DISPLAY_NAME VARCHAR(100)," +
                "NUMBER VARCHAR(100)," +
                " FCM_TOKEN VARCHAR(255)," +
                " SELECTED VARCHAR(1)" +
                ")";
    }

    /**
     * The first statement gives rows whose SELECTED is empty or NULL the same 'T' default the
     * field uses.
     */
    public static String[] getUpdates(){
        return new String[]{
            "UPDATE "+TABLE+" SET SELECTED='T' WHERE SELECTED='' OR SELECTED IS NULL ",
            "DROP TABLE medications_shared_contacts"
        };
    }

    /**
     * Adding the column leaves existing rows with NULL in SELECTED, which the first getUpdates
     * statement then turns into 'T'.
     */
    public static String[] getUpgradeTable(){
        return new String[]{
                "ALTER TABLE "+TABLE+" ADD COLUMN SELECTED VARCHAR(1)"
        };
    }
}
