/*
 * Manages the lullabies table. It builds the create SQL, and set() either inserts a song row or
 * overwrites an existing one. getAll() reads every row into a Bundle keyed by column name, sorted
 * by NAME in descending order. The update and upgrade lists are empty.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;

public class Table_Lullabies {

    public static final String TABLE_NAME = "lullabies";

    public static String getCreateTable(){
        String qry="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
                +"ID INTEGER PRIMARY KEY,"
                +"FILE_URL VARCHAR(100), "
                +"NAME VARCHAR(100), "
                +"DESCRIPTION VARCHAR(100), "
                +"KEYWORDS TEXT,"
                +"LANGUAGE VARCHAR(50), "
                +"SONG_TYPE VARCHAR(50),"
                +"SIZE INTEGER) ";
        return qry;
    }
    public static String[] getUpdates() {
        String[] updates = {};
        return updates;
    }

    public static String[] getUpgradeTable() {
        String[] upgrades = {};
        return upgrades;
    }




    /**
     * An id of 0 means a new row. Any other id updates the row whose ID matches.
     */
    public static boolean set(SQLiteDatabase db, int id, String name, String language, String song_url, String keywords,
                                 int size ){
        try{
            ContentValues cv = new ContentValues();
            cv.put("FILE_URL", song_url);
            cv.put("NAME", name);
            cv.put("LANGUAGE", language);
            cv.put("KEYWORDS", keywords);
            cv.put("SIZE", size);
            // DESCRIPTION and SONG_TYPE are not parameters, so every call writes empty strings to
            // them. An update therefore clears any earlier values in those columns.
            cv.put("DESCRIPTION", "");
            cv.put("DESCRIPTION", "");
            cv.put("SONG_TYPE", "");
            if( id==0 ){
                // The id argument is not stored here. ID is an INTEGER PRIMARY KEY, so SQLite
                // assigns it. "ID" is passed as the null-column hack for inserting an empty row.
                db.insert(TABLE_NAME, "ID", cv);
            }else{
                db.update(TABLE_NAME, cv, "ID=?", new String[]{String.valueOf(id)});
            }
            // The method returns true whenever no exception is thrown. It does not check the row
            // id from insert or the count of changed rows from update, so an update that matches
            // nothing still returns true.
            return true;
        }catch (Exception e){
            // Any exception becomes false, and the cause is discarded.
            return false;
        }
    }





    public static ArrayList<Bundle> getAll(SQLiteDatabase db){
        ArrayList<Bundle> result = new ArrayList();
        Cursor c = null;
        try{
            // The SELECT names each column explicitly so that getColumnIndex below finds every key
            // that gets copied into the Bundle.
            String qry = "SELECT ID,FILE_URL,NAME,DESCRIPTION," +
                    "KEYWORDS,LANGUAGE,SONG_TYPE,SIZE " +
                    "FROM "+TABLE_NAME+" ORDER BY NAME DESC";
            c = db.rawQuery(qry, null);
            if( c!=null ){
                if( c.getCount()>0 ){
                    while (c.moveToNext()){
                        Bundle b = new Bundle();
                                b.putInt("ID", c.getInt(c.getColumnIndex("ID")) );
                                b.putString("FILE_URL", c.getString(c.getColumnIndex("FILE_URL")) );
                                b.putString("NAME", c.getString(c.getColumnIndex("NAME")) );
                                b.putString("DESCRIPTION", c.getString(c.getColumnIndex("DESCRIPTION")) );
                                b.putString("KEYWORDS", c.getString(c.getColumnIndex("KEYWORDS")) );
                                b.putString("LANGUAGE", c.getString(c.getColumnIndex("LANGUAGE")) );
                                b.putString("SONG_TYPE", c.getString(c.getColumnIndex("SONG_TYPE")) );
                                b.putInt("SIZE", c.getInt(c.getColumnIndex("SIZE")) );
                        result.add(b);
                    }
                }
            }
        }catch (Exception e){
            // An error stops the read, and the rows gathered so far are still returned.
            e.printStackTrace();
        }finally {
            try{
                if( c!=null ){ c.close(); }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return result;
    }
}
