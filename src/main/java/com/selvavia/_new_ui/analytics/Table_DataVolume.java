/*
 * Holds one row of the data_volume table in a ContentValues keyed by column name, and reads and
 * writes rows through DatabaseHandler_Analytics. getToday loads the row whose VOLUME_DATE equals
 * DateUtils.getDateStr(). getPending loads every row whose UPDATED_ON is null or empty. save
 * writes the object back, choosing update or insert by its ID, so an object loaded by either
 * finder is updated in place.
 */
package main.java.com.selvavia._new_ui.analytics;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;

public class Table_DataVolume {
    /**
     * Keys are the FIELD_ column names, so this map is passed unchanged to insert and update in
     * save.
     */
    private ContentValues mData = new ContentValues();

    // 		ID INTEGER PRIMARY KEY AUTOINCREMENT,VOLUME_DATE DATE,VOLUME_DATA TEXT,UPDATED_ON DATETIME
    public static final String FIELD_ID = "ID";
    public static final String FIELD_VOLUME_DATE = "VOLUME_DATE";
    public static final String FIELD_VOLUME_DATA = "VOLUME_DATA";
    public static final String FIELD_UPDATED_ON = "UPDATED_ON";


    /**
     * An ID of 0 marks an unsaved row, so save inserts it. The strings default to empty, not null,
     * so a row saved without setUpdatedOn still has UPDATED_ON '' and is returned by getPending.
     */
    public Table_DataVolume(){
        mData = new ContentValues();

        setID(0);
        setVolumeDate("");
        setVolumeData("");
        setUpdatedOn("");
    }

    public void setData(Cursor c){
        // Returns without change when the cursor is null, empty or before its first row, so
        // callers must move the cursor first. All four columns must be in the select, or
        // getColumnIndex fails.
        if (c == null || c.getCount() == 0 || c.getPosition() < 0) return;

        setID(c.getInt(c.getColumnIndex(FIELD_ID)));
        setVolumeDate(c.getString(c.getColumnIndex(FIELD_VOLUME_DATE)));
        setVolumeData(c.getString(c.getColumnIndex(FIELD_VOLUME_DATA)));
        setUpdatedOn(c.getString(c.getColumnIndex(FIELD_UPDATED_ON)));
    }

    /**
     * Merges, so keys missing from cv keep their current values.
     */
    public void setData(ContentValues cv) {
        mData.putAll(cv);
    }

    /**
     * Returns the live map, so changes made through it change this row.
     */
    public ContentValues getData() {
        return mData;
    }



    private static final String TABLE_NAME = "data_volume";

    public void setID(int ID){
        mData.put(FIELD_ID,ID);
    }
    public int getID(){
        // Needs ID in mData. After an insert, save puts the new row id there.
        return mData.getAsInteger(FIELD_ID);
    }

    public void setVolumeDate(String VolumeDate){
        mData.put(FIELD_VOLUME_DATE,VolumeDate);
    }
    public String getVolumeDate(){
        return mData.getAsString(FIELD_VOLUME_DATE);
    }

    public void setVolumeData(String VolumeData){
        mData.put(FIELD_VOLUME_DATA,VolumeData);
    }
    public String getVolumeData(){
        return mData.getAsString(FIELD_VOLUME_DATA);
    }

    public void setUpdatedOn(String UpdatedOn){
        mData.put(FIELD_UPDATED_ON,UpdatedOn);
    }
    public String getUpdatedOn(){
        return mData.getAsString(FIELD_UPDATED_ON);
    }

    /**
     * An ID above 0 updates that row. Otherwise ID is dropped so AUTOINCREMENT assigns one, and
     * the new id (-1 if the insert failed) is written back into mData.
     */
    public void save(DatabaseHandler_Analytics db){
        if (getID()>0)
            db.update(TABLE_NAME,mData,FIELD_ID+"=?",new String[]{getID()+""});
        else{
            mData.remove(FIELD_ID);
            setID((int) db.insert(TABLE_NAME,FIELD_ID,mData));
        }
    }


    public static Table_DataVolume getToday(DatabaseHandler_Analytics db){
        Cursor c=null;
        try{
            // The column list matches the four names setData reads.
            String query = "SELECT "+FIELD_ID+","+FIELD_VOLUME_DATE+","+FIELD_VOLUME_DATA+","+FIELD_UPDATED_ON+" FROM "+TABLE_NAME+
                    " WHERE "+FIELD_VOLUME_DATE+"=?";
            // The date is bound as a parameter, so a row matches only if VOLUME_DATE holds exactly
            // the string getDateStr returns.
            c = db.query(query, new String[]{DateUtils.getDateStr()});
            // If several rows share today's date, only the first returned is used.
            if(c!=null)
                if(c.getCount() > 0){
                    c.moveToFirst();
                    Table_DataVolume me = new Table_DataVolume();
                    me.setData(c);
                    return me;
                }
        }catch (Exception ex){

        }finally {
            try {
                if (c!=null) c.close();
            }catch (Exception e){}
        }
        // Null when no row matches, or when the query threw, because the exception is swallowed.
        return null;
    }
    public static List<Table_DataVolume> getPending(DatabaseHandler_Analytics db){
        Cursor c=null;
        try{
            // Both NULL and '' count as pending, because the constructor stores '' while the
            // column itself may hold NULL.
            String query = "SELECT "+FIELD_ID+","+FIELD_VOLUME_DATE+","+FIELD_VOLUME_DATA+","+FIELD_UPDATED_ON+" FROM "+TABLE_NAME+
                    " WHERE "+FIELD_UPDATED_ON +" IS NULL OR "+FIELD_UPDATED_ON +"=''";
            c = db.query(query);
            if(c!=null)
                if(c.getCount() > 0){
                    List<Table_DataVolume> _list = new ArrayList<>();
                    // The cursor starts before the first row, so each moveToNext visits every row
                    // in turn, starting with the first.
                    while (c.moveToNext()){
                        Table_DataVolume me = new Table_DataVolume();
                        me.setData(c);
                        _list.add(me);
                    }
                    return _list;
                }
        }catch (Exception ex){

        }finally {
            try {
                if (c!=null) c.close();
            }catch (Exception e){}
        }
        // Gives null rather than an empty list when nothing is pending, so callers must check for
        // null.
        return null;
    }

    public static String getCreateTable(){
        // IF NOT EXISTS makes running this statement again harmless. In SQLite, DATE and DATETIME
        // get NUMERIC affinity, so non-numeric date strings are stored as text.
        String create_table = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"(";
        create_table+=FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,";
        create_table+=FIELD_VOLUME_DATE+" DATE,";
        create_table+=FIELD_VOLUME_DATA+" TEXT,";
        create_table+=FIELD_UPDATED_ON+" DATETIME";

        create_table+=")";

        return create_table;

    }
}
