/*
 * Maps one order-message row onto a ContentValues map and reads and writes the order_messages
 * SQLite table. An instance starts with default values for every column; setData fills it from a
 * cursor row, and save either inserts it or updates it by its local key. The static helpers query
 * rows by server id or order, delete rows, and supply the column list, the CREATE TABLE statement
 * and the ALTER statements. Two ids coexist: lid is the local autoincrement key, and id is the
 * server's message id used for lookups and deletes.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.database.DBHandler;

public class Table_OrderMessages {

    public static final String TABLE_NAME              = "order_messages";
    public static final String FIELD_LID               = "lid";
    public static final String FIELD_ID                = "id";
    public static final String FIELD_OID               = "order_id";
    public static final String FIELD_SENT_BY           = "sent_by";
    public static final String FIELD_SENT_ON           = "sent_on";
    public static final String FIELD_MSG_TEXT          = "msg_text";
    public static final String FIELD_STATUS            = "msg_status";
    public static final String FIELD_REF               = "msg_ref";
    public static final String FIELD_REF_SRC           = "msg_ref_src";
    public static final String FIELD_REF_TEXT          = "msg_ref_text";

    /**
     * Keys are column names, and save writes every entry, so any key added through setField or
     * setData(ContentValues) must be a real column.
     */
    private ContentValues mData=new ContentValues();
    /**
     * Defaults follow the schema comments: sent by the store ("S") with status saved ("S").
     */
    public Table_OrderMessages(){
        mData.put(FIELD_LID,0);
        mData.put(FIELD_ID,0);
        mData.put(FIELD_OID,0);
        mData.put(FIELD_SENT_BY,"S");
        mData.put(FIELD_SENT_ON,"");
        mData.put(FIELD_MSG_TEXT,"");
        mData.put(FIELD_STATUS,"S");
        mData.put(FIELD_REF,0);
        mData.put(FIELD_REF_SRC,"I");
        mData.put(FIELD_REF_TEXT,"");
    }
    public void setData(Cursor oCur){
        // Leaves the defaults in place for a null or empty cursor or one not yet moved to a row,
        // so callers must position the cursor first.
        if(oCur==null || oCur.getCount()==0 || oCur.getPosition()<0)
            return;
        // getColumnIndex needs every column in the selection; the queries below select
        // getAllFields() for this reason.
        mData.put(FIELD_LID,oCur.getInt(oCur.getColumnIndex(FIELD_LID)));
        mData.put(FIELD_ID,oCur.getInt(oCur.getColumnIndex(FIELD_ID)));
        mData.put(FIELD_OID,oCur.getInt(oCur.getColumnIndex(FIELD_OID)));
        mData.put(FIELD_SENT_BY,oCur.getString(oCur.getColumnIndex(FIELD_SENT_BY)));
        mData.put(FIELD_SENT_ON,oCur.getString(oCur.getColumnIndex(FIELD_SENT_ON)));
        mData.put(FIELD_MSG_TEXT,oCur.getString(oCur.getColumnIndex(FIELD_MSG_TEXT)));
        mData.put(FIELD_STATUS,oCur.getString(oCur.getColumnIndex(FIELD_STATUS)));
        mData.put(FIELD_REF,oCur.getInt(oCur.getColumnIndex(FIELD_REF)));
        mData.put(FIELD_REF_SRC,oCur.getString(oCur.getColumnIndex(FIELD_REF_SRC)));
        mData.put(FIELD_REF_TEXT,oCur.getString(oCur.getColumnIndex(FIELD_REF_TEXT)));
    }
    public void setData(ContentValues oValues){
        // Merges the given values, so keys not present in oValues keep their current values.
        mData.putAll(oValues);
    }
    public ContentValues getData(){
        return mData;
    }
    public String getField(String fieldName){
        return mData.getAsString(fieldName);
    }
    public int getFieldInt(String fieldName){
        // getAsInteger returns null for a missing key, and unboxing that null into int throws.
        return mData.getAsInteger(fieldName);
    }
    public void setField(String fieldName,String value) {
        mData.put(fieldName, value);
    }
    public void setFieldInt(String fieldName,int value){
        mData.put(fieldName,value);
    }

    public void save(SQLiteDatabase db){
        // A positive lid means the row already exists locally, so it is updated by its local key.
        if(getFieldInt(FIELD_LID)>0){
            db.update(TABLE_NAME,mData,FIELD_LID+"=?",new String[]{""+getFieldInt(FIELD_LID)});
        }else{
            // Removing lid lets SQLite's AUTOINCREMENT pick the key, and the returned rowid is
            // stored back so the next save updates the row; for example, an insert returning 7
            // makes the next save update where lid=7.
            mData.remove(FIELD_LID);
            int lID = (int)db.insert(TABLE_NAME,FIELD_LID,mData);
            setFieldInt(FIELD_LID,lID);
        }
    }
    /**
     * Deletes by server message id, not by lid, and returns false only if the delete throws.
     */
    public static boolean delete(DBHandler db, int id){
        try{
            db.getWritableDatabase().delete(TABLE_NAME, FIELD_ID+"=?", new String[]{""+id});
            return true;
        }catch (Exception ex){
            return false;
        }
    }
    public static boolean deleteAll(SQLiteDatabase db){
        try{
            // An empty where clause deletes every row.
            db.delete(TABLE_NAME, "", null);
            return true;
        }catch (Exception ex){
            return false;
        }
    }
    public static Table_OrderMessages get(SQLiteDatabase db, int id){
        // Looks up by the server message id and returns the first matching row, or null.
        return get(db,FIELD_ID,id);
    }
    /**
     * The column and value are concatenated into the SQL, so Field must be a column name; the
     * result is null when there is no match or the query fails.
     */
    public static Table_OrderMessages get(SQLiteDatabase db, String Field, int value){
        Cursor oCur = null;
        Table_OrderMessages oItem = null;
        try{
            String sQry="SELECT "+getAllFields()+" FROM "+TABLE_NAME+" WHERE "+Field+"="+value;
            oCur=db.rawQuery(sQry,null);
            if(oCur!=null && oCur.getCount()>0){
                if(oCur.moveToFirst()){
                    oItem=new Table_OrderMessages();
                    oItem.setData(oCur);
                }
            }
        }catch (Exception ex){
            return null;
        }finally {
            try{ if (oCur != null) oCur.close(); }catch (Exception ex){return null;}
        }
        return oItem;
    }


    public static ArrayList<Table_OrderMessages> getList(SQLiteDatabase db, int order_id){
        return  getList(db," AND "+FIELD_OID+"='"+order_id+"' ");
    }
    public static ArrayList<Table_OrderMessages> getUnread(SQLiteDatabase db, int order_id){
        // Unread means sent by the store ("S") with any status other than "R"; for example, a
        // delivered "D" message still counts.
        return  getList(db," AND "+FIELD_OID+"='"+order_id+"'  AND "+FIELD_SENT_BY+"='S' AND "+FIELD_STATUS+"<>'R' ");
    }
    /**
     * search is a raw SQL fragment added after "id>0", so it must begin with AND; rows with an id
     * of 0 or below are never returned. The result is null, not an empty list, when there are no
     * rows or the query fails, and rows are ordered by sent_on.
     */
    public static ArrayList<Table_OrderMessages> getList(SQLiteDatabase db,String search){
        Cursor oCur = null;
        ArrayList<Table_OrderMessages> oList = null;
        try{
            if(TextUtils.isEmpty(search))
                search="";
            String sQry="SELECT "+getAllFields()+" FROM "+TABLE_NAME
                    +" WHERE "+FIELD_ID+">0 "+search
                    +" ORDER BY "+FIELD_SENT_ON+" ASC";
            oCur=db.rawQuery(sQry,null);
            if(oCur!=null && oCur.getCount()>0){
                oList=new ArrayList<>();
                while (oCur.moveToNext()) {
                    Table_OrderMessages oItem = new Table_OrderMessages();
                    oItem.setData(oCur);
                    oList.add(oItem);
                }
            }
        }catch (Exception ex){
            return null;
        }finally {
            try{ if (oCur != null) oCur.close(); }catch (Exception ex){return null;}
        }
        return oList;
    }
    public static String getAllFields(){
        // The spaces at both ends let the list be placed directly between SELECT and FROM.
        return
                " "+FIELD_LID+", "+
                        FIELD_ID+", "+
                        FIELD_OID+", "+
                        FIELD_SENT_BY+", "+
                        FIELD_SENT_ON+", "+
                        FIELD_MSG_TEXT+", "+
                        FIELD_STATUS+", "+
                        FIELD_REF+", "+
                        FIELD_REF_SRC+", "+
                        FIELD_REF_TEXT+" ";
    }
    public static String getCreateTable(){
        // lid is the local autoincrement key; id holds the server's message id and is not
        // unique-constrained here.
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
                FIELD_LID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                FIELD_ID+" INTEGER,"+
                FIELD_OID+" INTEGER,"+
                FIELD_SENT_BY+" VARCHAR(1),"+        /*U-user,S-store*/
                FIELD_SENT_ON+" DATETIME,"+
                FIELD_MSG_TEXT+" TEXT,"+
                FIELD_STATUS+" VARCHAR(1),"+         /*S-saved,D-delivered,R-read*/
                FIELD_REF+" INTEGER,"+               /*message reference*/
                FIELD_REF_SRC+" VARCHAR(1),"+
                FIELD_REF_TEXT+" TEXT"+
                ")";
    }
    public static String[] getUpgradeTable(){
        // These statements add the three reference columns to a table that lacks them; on a table
        // that already has them, SQLite rejects each one as a duplicate column.
        return  new String[]{
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+FIELD_REF+" INTEGER ",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+FIELD_REF_SRC+" VARCHAR(1) ",
                "ALTER TABLE "+TABLE_NAME+" ADD COLUMN "+FIELD_REF_TEXT+" TEXT ",
        };

    }
    public static String[] getUpdates(){
        // Returns no statements.
        return new String[]{};
    }
}
