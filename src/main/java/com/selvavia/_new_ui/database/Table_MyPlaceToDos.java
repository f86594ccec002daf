/*
 * Maps one row of the my_place_todos table, a to-do tied to a place, onto a ContentValues keyed by
 * column name. An object is filled by the constructor's defaults, by setData from a cursor row or
 * a map, or by open. save writes it back, inserting when ID is 0 or less and updating otherwise,
 * and getAll builds one object per matching row.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;

public class Table_MyPlaceToDos {

    public static final String TABLE_NAME = "my_place_todos";

    /**
     * The to-do type is stored under the column name PLACE_LAT; the create statement and every
     * query use this constant, so the name and the A/B values stay consistent across them.
     */
    public static final String FIELD_ID = "ID"
            , FIELD_PLACE_ID = "PLACE_ID"
            , FIELD_TODO_TYPE = "PLACE_LAT"//A=At Place, B=Before going
            , FIELD_TODO_DESC= "TODO_DESC"//TODO Description
            , FIELD_TODO_STATUS = "TODO_STATUS"//PENDING, COMPLETE
            , FIELD_TODO_ON = "TODO_ON",FIELD_FINISHED_ON = "FINISHED_ON"
            ;

    public static final String TODO_STATUS_PENDING = "PENDING"
            ,TODO_STATUS_COMPLETE = "COMPLETE"
            ,TODO_TYPE_AT_PLACE="A", TODO_TYPE_BEFORE_GO="B";

    /**
     * Every column value lives here and save passes the whole map to SQLite, so any key in it is
     * treated as a column; getData hands out this same instance, not a copy.
     */
    private ContentValues mData=new ContentValues();


    //Constructor
    public Table_MyPlaceToDos(){
        setID(0);
        setFieldPlaceId(0);
        setFieldTodoType("");
        setFieldTodoDesc("");
        setFieldTodoStatus(TODO_STATUS_PENDING);
        setFieldTodoOn(DateUtils.getDateTimeStr());
        setFieldFinishedOn("");
    }


    //Public Methods
    public void setData(Cursor cursor){
        // Skips loading when there is no cursor, no rows, or the cursor still sits before the
        // first row, so callers must move to a row first; columns are looked up by name, so the
        // query's column order does not matter.
        if(cursor!=null && cursor.getCount()!=0 && cursor.getPosition()>=0){
            setID(cursor.getInt(cursor.getColumnIndex(Table_MyPlaceToDos.FIELD_ID)));
            setFieldPlaceId(cursor.getInt(cursor.getColumnIndex(Table_MyPlaceToDos.FIELD_PLACE_ID)));
            setFieldTodoType(cursor.getString(cursor.getColumnIndex(Table_MyPlaceToDos.FIELD_TODO_TYPE)));
            setFieldTodoDesc(cursor.getString(cursor.getColumnIndex(Table_MyPlaceToDos.FIELD_TODO_DESC)));
            setFieldTodoStatus(cursor.getString(cursor.getColumnIndex(Table_MyPlaceToDos.FIELD_TODO_STATUS)));
            setFieldTodoOn(cursor.getString(cursor.getColumnIndex(Table_MyPlaceToDos.FIELD_TODO_ON)));
            setFieldFinishedOn(cursor.getString(cursor.getColumnIndex(Table_MyPlaceToDos.FIELD_FINISHED_ON)));
        }
    }

    public void setData(ContentValues values){
        // Merges: keys in values overwrite, and keys absent from values keep their current value.
        mData.putAll(values);
    }


    public ContentValues getData(){
        return mData;
    }

    //Setters and Getters
    public void setID(int value){
        mData.put(Table_MyPlaceToDos.FIELD_ID, value);
    }

    public int getID(){
        return mData.getAsInteger(Table_MyPlaceToDos.FIELD_ID);
    }

    /**
     * Puts any key into the map; since save sends all keys, the key must name a real column of the
     * table.
     */
    public void setFieldExtra(String key, String value){
        mData.put(key, value);
    }

    public String getFieldExtra(String key){
        return mData.getAsString(key);
    }

    public void setFieldPlaceId(int value){
        mData.put(Table_MyPlaceToDos.FIELD_PLACE_ID, value);
    }

    public int getFieldPlaceId(){
        return mData.getAsInteger(Table_MyPlaceToDos.FIELD_PLACE_ID);
    }

    public void setFieldTodoType(String value){
        mData.put(Table_MyPlaceToDos.FIELD_TODO_TYPE, value);
    }

    public String getFieldTodoType(){
        return mData.getAsString(Table_MyPlaceToDos.FIELD_TODO_TYPE);
    }

    public void setFieldTodoDesc(String value){
        mData.put(Table_MyPlaceToDos.FIELD_TODO_DESC, value);
    }

    public String getFieldTodoDesc(){
        return mData.getAsString(Table_MyPlaceToDos.FIELD_TODO_DESC);
    }

    public void setFieldTodoStatus(String value){
        mData.put(Table_MyPlaceToDos.FIELD_TODO_STATUS, value);
    }

    public String getFieldTodoStatus(){
        return mData.getAsString(Table_MyPlaceToDos.FIELD_TODO_STATUS);
    }

    public void setFieldTodoOn(String value){
        mData.put(Table_MyPlaceToDos.FIELD_TODO_ON, value);
    }

    public String getFieldTodoOn(){
        return mData.getAsString(Table_MyPlaceToDos.FIELD_TODO_ON);
    }

    public void setFieldFinishedOn(String value){
        mData.put(Table_MyPlaceToDos.FIELD_FINISHED_ON, value);
    }

    public String getFieldFinishedOn(){
        return mData.getAsString(Table_MyPlaceToDos.FIELD_FINISHED_ON);
    }

    //DB Methods
    public boolean open(int id, SQLiteDatabase db){
        // Returns true only when a row with this ID is found and loaded; an exception during the
        // query or while closing the cursor gives false, even if the fields were already loaded.
        Cursor cursor=null;
        boolean res=false;
        try{
                //Creating Cursor
            cursor=db.rawQuery("SELECT "+ Table_MyPlaceToDos.getAllFields()+" FROM "+ Table_MyPlaceToDos.TABLE_NAME+" " +
                    " WHERE "+ FIELD_ID+"=?",new String[]{""+id});
            if(cursor!=null){
                if(cursor.getCount()>0){
                    if(cursor.moveToFirst()){
                        setData(cursor);

                        res=true;
                    }
                }
            }
        }catch(Exception ex){
            res=false;
        }finally{
            try{
                if(cursor!=null)
                    cursor.close();
            }catch(Exception ex2){
                res=false;
            }
        }

        return res;
    }

    public void save(SQLiteDatabase db){
        // With ID 12 the row with ID 12 is updated; with ID 0 the ID key is removed so
        // AUTOINCREMENT assigns one, and the row id returned by insert, or -1 if the insert fails,
        // becomes the ID, so a second save updates that row.
        if(getID()>0){
            db.update(TABLE_NAME, mData,FIELD_ID+"=?",new String[]{""+getID()});
        }else{
            mData.remove(FIELD_ID);
            setID((int) db.insert(TABLE_NAME, FIELD_ID, mData));
        }
    }

    public void delete (SQLiteDatabase db){
        // An unsaved object, with ID 0 or less, is left alone.
        if(getID()>0){
            db.delete(TABLE_NAME, FIELD_ID+"=?", new String[]{""+ getID()});
        }
    }


    //Static Methods
    public static ArrayList<Table_MyPlaceToDos> getAll(SQLiteDatabase db, int placeId, String todoType) {
        Cursor cursor = null;
        ArrayList<Table_MyPlaceToDos> result = null;
        try {
            String query = "SELECT "+ Table_MyPlaceToDos.getAllFields()+" FROM "+ Table_MyPlaceToDos.TABLE_NAME+" ";
            query=query+" WHERE ID>0 ";
            if(placeId>0){
                query=query+" AND "+FIELD_PLACE_ID+"="+String.valueOf(placeId)+" ";
            }
            String[] args=null;
            if(!"".equals(todoType)){
                query=query+" AND "+FIELD_TODO_TYPE+"=? ";
                args=new String[]{todoType};
            }


            query=query+" ORDER BY "+Table_MyPlaceToDos.FIELD_TODO_ON+" ASC";
            cursor=db.rawQuery(query,args);
            if(cursor!=null)
                if(cursor.getCount()>0){
                    result=new ArrayList<Table_MyPlaceToDos>();
                    // A fresh cursor sits before the first row, so moveToNext visits every row,
                    // and setData's position check passes for each.
                    while(cursor.moveToNext()){
                        Table_MyPlaceToDos obj=new Table_MyPlaceToDos();
                        obj.setData(cursor);
                        result.add(obj);
                    }
                }
        } catch (Exception ex) {
            return null;
        } finally {
            try {
                if (cursor != null)
                    cursor.close();
            } catch (Exception ignored) {

            }
        }
        return result;
    }

    public static String getAllFields(){
        // Padded with spaces at both ends so it can be placed directly between SELECT and FROM.
        String res = " "+Table_MyPlaceToDos.FIELD_ID+","+Table_MyPlaceToDos.FIELD_PLACE_ID
                +","+Table_MyPlaceToDos.FIELD_TODO_TYPE+","+Table_MyPlaceToDos.FIELD_TODO_DESC
                +","+Table_MyPlaceToDos.FIELD_TODO_STATUS+","+Table_MyPlaceToDos.FIELD_TODO_ON
                +","+Table_MyPlaceToDos.FIELD_FINISHED_ON+" ";
        return res;
    }

    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
                +FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
                +FIELD_PLACE_ID+" INTEGER,"
                +FIELD_TODO_TYPE+" VARCHAR(4),"
                +FIELD_TODO_DESC+" VARCHAR(160),"
                +FIELD_TODO_STATUS+" VARCHAR(10),"
                +FIELD_TODO_ON+" DATETIME,"
                +FIELD_FINISHED_ON+" DATETIME"
                +")";
    }

    public static String[] getUpgradeTable(){return new String[]{    };}

    public static String[] getUpdates() {
        return new String[]{

        };
    }
}
