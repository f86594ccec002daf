/*
 * Wraps one SQLite table that has a key column. It keeps the last row read in recordResult, the
 * last list of rows in recordResultList and the last error text in sError. The open and openAll
 * methods run raw SELECTs and fill these fields, while insert, update and delete use the
 * SQLiteDatabase helpers with the ID field as the key value. Each operation first clears the
 * error, so isError and the returned value describe only the latest call. Rows are read into
 * ContentValues as strings, stored under both lower- and upper-case column names.
 */
package main.java.com.selvavia._new_ui.custom_classes.libraries;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Locale;

public class Table {
    protected Context mContext;
    protected SQLiteDatabase Db;
    protected String tableName;
    protected String keyField;
    /**
     * The key value used by open, update and delete. The overloads that take recId set it before
     * delegating.
     */
    public int ID;
    /**
     * "" means no error. Otherwise it holds the exception text or "empty result".
     */
    protected String sError;
    protected ContentValues recordResult;
    protected ArrayList<ContentValues> recordResultList;

    public Table(Context context, SQLiteDatabase DB, String tableName, String KeyField){
        this.mContext= context;
        // These defaults are overwritten right below by the constructor arguments.
        this.Db = null;
        this.tableName= "";
        this.keyField= "ID";
        this.ID=0;
        this.sError="";
        this.recordResult= null;
        this.recordResultList= null;

        this.Db= DB;
        this.tableName= tableName;
        this.keyField= KeyField;
        this.clearError();
    }

    public Context getContext(){
        return this.mContext;
    }
    public void updateContext(Context ctx){
        this.mContext= ctx;
    }

    public void clear(){
        this.recordResult= null;
        // Leaves empty, non-null containers, so updateField and recordList can be used before any
        // query.
        this.recordResult= new ContentValues();
        this.recordResultList= null;
        this.recordResultList= new ArrayList<>();
        this.clearError();
    }

    public boolean open(int recId) {
        this.ID= recId;
        return open();
    }

    public boolean open(){
        // The ID is quoted, so ID 7 gives WHERE ID='7'. For a column with INTEGER affinity, SQLite
        // converts '7' to 7 before comparing.
        return open("SELECT * FROM "+tableName+" WHERE "+keyField+"='"+String.valueOf(ID)+"'");
    }

    public boolean openCnd(String Condition){
        String qry= "";
        // An empty condition selects the whole table. Any other condition text is appended as it
        // is.
        if(!Condition.equals("")){
            qry= " WHERE "+Condition;
        }
        return open("SELECT * FROM "+tableName+qry);
    }

    public boolean open(String sqlCommand){
        Cursor cursor;
        this.clearError();
        try {
            // recordResult is reset before the query, so after a failure record() returns an empty
            // set rather than the previous row.
            recordResult= new ContentValues();
            cursor = Db.rawQuery(sqlCommand, null);
        } catch (Exception e) {
            sError= e.toString();
            Log.e("open", e.toString());
            return false;
        }
        boolean found= false;
        try {
            // Only the first row is kept, even when the query matches several.
            if(cursor!=null && cursor.moveToFirst()){
                recordResult= cursorToContentValues(cursor);
                found= true;
            }else{
                // When there are no rows, open returns false with sError set to "empty result",
                // and isError reports that the same way as a real failure.
                sError="empty result";
            }
        } catch (Exception e) {
            // close quietly, the read error is the one reported
            if(cursor!=null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
            sError= e.toString();
            Log.e("open", e.toString());
            return false;
        }
        try {
            if(cursor!=null) cursor.close();
        } catch (Exception e) {
            sError= e.toString();
            Log.e("open", e.toString());
            return false;
        }
        // A failure to close turns a found row into false, even though recordResult already holds
        // that row.
        return found;
    }

    public boolean openAll(){
        return openAll("SELECT * FROM "+tableName);
    }

    public boolean openAll(String sqlCommand){
        Cursor cursor;
        this.clearError();
        try {
            // The list is replaced before querying, so a failed call leaves an empty list and
            // never the previous rows.
            recordResultList=new ArrayList<>();
            cursor = Db.rawQuery(sqlCommand, null);
        } catch (Exception e) {
            sError= e.toString();
            Log.e("openAll", e.toString());
            return false;
        }
        boolean found= false;
        try {
            // getCount is checked first so an empty query is reported as "empty result". The
            // cursor starts before the first row, so moveToNext visits every row.
            if(cursor!=null && cursor.getCount() > 0){
                while(cursor.moveToNext()) {
                    recordResultList.add(cursorToContentValues(cursor));
                }
                found= true;
            }else{
                sError="empty result";
            }
        } catch (Exception e) {
            // close quietly, the read error is the one reported
            if(cursor!=null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
            sError= e.toString();
            Log.e("openAll", e.toString());
            return false;
        }
        try {
            if(cursor!=null) cursor.close();
        } catch (Exception e) {
            sError= e.toString();
            Log.e("openAll", e.toString());
            return false;
        }
        return found;
    }


    public void setRecord(ContentValues record){
        this.recordResult= record;
    }
    public ContentValues record(){
        return this.recordResult;
    }

    public ArrayList<ContentValues> recordList(){
        return this.recordResultList;
    }

    public void updateField(String field, String value){
        recordResult.put(field, value);
    }

    public int insert(ContentValues record) {
        this.recordResult= record;
        return insert();
    }

    public int insert() {
        long rowId= 0;
        this.clearError();
        try{
            // Passing keyField as the null-column hack lets an empty ContentValues insert a row
            // with only that column set to NULL. SQLiteDatabase.insert returns -1 on failure,
            // while 0 comes back only when an exception was caught.
            rowId= Db.insert(tableName, keyField, recordResult);
        }catch (Exception e) {
            sError= e.toString();
            Log.e("delete", e.toString());
        }
        return (int)rowId;
    }

    public boolean update(int recId, ContentValues record){
        this.ID= recId;
        this.recordResult= record;
        return update();
    }

    public boolean update(){
        this.clearError();
        try{
            // The count of affected rows is not checked, so an ID that matches no row still
            // returns true.
            Db.update(tableName, recordResult, keyField+"=?", new String[]{String.valueOf(ID)});
            return true;
        }catch (Exception e) {
            sError= e.toString();
            Log.e("delete", e.toString());
        }
        return false;
    }

    public boolean delete(int recId){
        this.ID= recId;
        return delete();
    }

    public boolean delete(){
        this.clearError();
        try{
            // As in update, an ID that matches nothing still counts as success.
            Db.delete(tableName, keyField+"=?", new String[]{String.valueOf(ID)});
            return true;
        }catch (Exception e) {
            sError= e.toString();
            Log.e("delete", e.toString());
        }
        return false;
    }

    public void clearError(){
        this.sError= "";
    }

    public boolean isError(){
        // Returns true after any failed call, and also after an open or openAll that found no
        // rows.
        if(sError.equals("")){
            return false;
        }else{
            return true;
        }
    }

    protected ContentValues cursorToContentValues(Cursor cur){
        ContentValues rowValues= new ContentValues();
        String Data;
        int ColumnType;
        for(int i=0;i<cur.getColumnCount();i++){
            ColumnType = cur.getType(i);
            switch (ColumnType) {
                case Cursor.FIELD_TYPE_NULL:
                    Data= "";
                    break;
                case Cursor.FIELD_TYPE_INTEGER:
                    // Integers become decimal strings, and NULL becomes "".
                    Data = String.valueOf(cur.getLong(i));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    // valueOf(0.0) is "0.0", which stripTrailingZeros keeps on Android, so zero gives "0".
                    Data = cur.getDouble(i) == 0 ? "0" : (BigDecimal.valueOf(cur.getDouble(i))).stripTrailingZeros().toPlainString();
                    break;
                case Cursor.FIELD_TYPE_STRING:
                default:
                    Data = cur.getString(i);
            }
            // Both casings are stored, so getAsString("name") and getAsString("NAME") both work
            // whatever case the schema uses. A mixed-case key such as "Name" is not stored.
            rowValues.put(cur.getColumnName(i).toLowerCase(Locale.ROOT), Data);
            rowValues.put(cur.getColumnName(i).toUpperCase(Locale.ROOT), Data);
        }
        return rowValues;
    }
}
