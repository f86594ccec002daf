/*
 * Maps one row of the order_store SQLite table onto a ContentValues object and offers static
 * helpers that read, write and delete rows. An instance starts with default values, is filled
 * either from a Cursor on a row or from another ContentValues, and is written back by save, which
 * updates when the local key lid is positive and inserts otherwise. The static readers build raw
 * SELECT statements from getAllFields, so the field constants, getAllFields and getCreateTable
 * must name the same columns. getCreateTable and getUpgradeTable return schema statements as
 * strings.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.database.DBHandler;

public class Table_SentOrders {
	public static final String FIELD_LID= "lid";
	public static final String FIELD_ID= "id";
	public static final String FIELD_ORDER_REF= "order_ref";
	public static final String FIELD_STORE_ID= "store_id";
	public static final String FIELD_ORDER_ID= "order_id";
	public static final String FIELD_ORDER_DATE= "order_date";
	public static final String FIELD_ORDER_NOTES= "order_notes";
	public static final String FIELD_STATUS= "order_status";
	public static final String TABLE_NAME= "order_store";
	
	/**
	 * Holds every column value; getData returns this same object, so a caller's changes to it are
	 * written by the next save.
	 */
	private ContentValues values= new ContentValues();
	
	/**
	 * The defaults keep getFieldInt from unboxing null on an unloaded object; lid 0 makes the
	 * first save an insert, and the status starts as NEW.
	 */
	public Table_SentOrders(){
		values.put(FIELD_LID,0);
		values.put(FIELD_ID,0);
		values.put(FIELD_ORDER_REF,0);
		values.put(FIELD_STORE_ID,0);
		values.put(FIELD_ORDER_ID,0);
		values.put(FIELD_ORDER_DATE,"");
		values.put(FIELD_ORDER_NOTES,"");
		values.put(FIELD_STATUS,"NEW");
	}
	
	/**
	 * Reads the row the cursor points at; an empty cursor, or one still before its first row
	 * (position -1), leaves the current values unchanged. The query must select every column read
	 * here.
	 */
	public void setData(Cursor c){
		if(c!=null && c.getCount()!=0 && c.getPosition() >= 0){
			values.put(FIELD_LID,	c.getInt(c.getColumnIndex(FIELD_LID)));
			values.put(FIELD_ID,	c.getInt(c.getColumnIndex(FIELD_ID)));
			values.put(FIELD_ORDER_REF,	c.getInt(c.getColumnIndex(FIELD_ORDER_REF)));
			values.put(FIELD_STORE_ID,	c.getInt(c.getColumnIndex(FIELD_STORE_ID)));
			values.put(FIELD_ORDER_ID,	c.getInt(c.getColumnIndex(FIELD_ORDER_ID)));
			values.put(FIELD_ORDER_DATE,	c.getString(c.getColumnIndex(FIELD_ORDER_DATE)));
			values.put(FIELD_ORDER_NOTES,	c.getString(c.getColumnIndex(FIELD_ORDER_NOTES)));
			values.put(FIELD_STATUS,	c.getString(c.getColumnIndex(FIELD_STATUS)));
		}
	}
	
	/**
	 * Merges rather than replaces: keys in v overwrite, and all other keys keep their values.
	 */
	public void setData(ContentValues v){
		values.putAll(v);
	}
	
	public ContentValues getData(){
		return values;
	}
	
	public String getField(String key){
		return values.getAsString(key);
	}

	/**
	 * getAsInteger gives null for an absent or non-numeric key, and unboxing that null throws
	 * NullPointerException.
	 */
	public int getFieldInt(String key){
		return values.getAsInteger(key);
	}
	
	public void setField(String key, String val){
		values.put(key, val);
	}

	public void setFieldInt(String key, int val){
		values.put(key, val);
	}

	/**
	 * A positive lid means the row already exists, so it is updated by lid. Otherwise lid is
	 * removed so that AUTOINCREMENT assigns one, and the rowid that insert returns (-1 on failure)
	 * is stored back. For example, a new object with lid 0 is inserted as row 7, and its next save
	 * updates where lid=7.
	 */
	public void save(SQLiteDatabase db){
		if(getFieldInt(FIELD_LID)>0){
			db.update(TABLE_NAME, values, FIELD_LID + "=?" , new String[]{""+getFieldInt(FIELD_LID)} );
		} else {
			values.remove(FIELD_LID);
			setFieldInt(FIELD_LID,(int) db.insert(TABLE_NAME,FIELD_LID,values));
		}
	}
	
	/**
	 * Matches on the id column, not lid, so every row with that id is removed; false is returned
	 * only if opening the database or the delete throws.
	 */
	public static boolean delete(DBHandler dbHandler, int id){
		try{ 
			SQLiteDatabase db=	dbHandler.getWritableDatabase();
			db.delete(TABLE_NAME, FIELD_ID + "=?", new String[]{""+id } );
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public static boolean deleteAll(DBHandler dbHandler){
		try{ 
			SQLiteDatabase db=dbHandler.getWritableDatabase();
			// With an empty where clause no WHERE is added, so every row is removed.
			db.delete(TABLE_NAME, "", null );
			return true;
		}catch(Exception e){
			return false;
		}
	}

	public static Table_SentOrders get(SQLiteDatabase db, int id){
		return get(db, FIELD_ID, id);
	}
	
	/**
	 * The value is pasted straight into the SQL, and field must be a column name. get(db, 5) runs
	 * "... WHERE id=5" and returns the first match, or null when nothing matches or the query
	 * throws.
	 */
	public static Table_SentOrders get(SQLiteDatabase db, String field, int value){
		Cursor c= null;
		try{
			 c= db.rawQuery("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + field + "=" +  value, null);
			if(c!=null && c.getCount()>0){
				if(c.moveToFirst()){
					Table_SentOrders order= new Table_SentOrders();
					order.setData(c);
					return order;
				}
			}
			return null;
		} catch(Exception e){
			return null;
		} finally{
			// Closes the cursor whether or not a row was found.
			try{
			if(c!=null){
				c.close();
			}} catch(Exception e){
				return null;
			}
		}
	}

	public static ArrayList<Table_SentOrders> getList(SQLiteDatabase db){
		return getList(db, "");
	}

	/**
	 * With sentOrderId 12 the query becomes "... WHERE id>0  AND order_id='12' ORDER BY order_date
	 * DESC".
	 */
	public static ArrayList<Table_SentOrders> getList(SQLiteDatabase db, int sentOrderId){
		return getList(db, " AND "+FIELD_ORDER_ID+"='"+sentOrderId+"'");
	}
	
	/**
	 * A non-empty where must begin with AND because it follows the id>0 condition, which drops
	 * rows whose id is 0 or less. The method gives null, not an empty list, when nothing matches
	 * or the query fails.
	 */
	public static ArrayList<Table_SentOrders> getList(SQLiteDatabase db, String where){
		if(TextUtils.isEmpty(where))
			where= "";
		Cursor c=null;
		try{
			c= db.rawQuery("SELECT "+ getAllFields() + " FROM " + TABLE_NAME + " WHERE " + FIELD_ID+">0 "+ where +" ORDER BY "+ FIELD_ORDER_DATE+" DESC", null);
			if(c!=null && c.getCount()>0){
				ArrayList<Table_SentOrders> data=new ArrayList<>();
				// A new cursor starts before its first row, so moveToNext visits every row from
				// the first.
				while (c.moveToNext()) {
					Table_SentOrders order= new Table_SentOrders();
					order.setData(c);
					data.add(order);
				}
				return data;
			}
			return null;
		} catch(Exception e){
			return null;
		} finally{
			try{
				if(c!=null)
					c.close();
			}catch(Exception e){
				return null;
			}
		}
	}

	/**
	 * The leading and trailing spaces let callers join this list to SELECT and FROM without adding
	 * spaces.
	 */
	public static String getAllFields(){
		return " "+
				FIELD_LID+ ", "+
				FIELD_ID+ ", "+
				FIELD_ORDER_REF+ ", "+
				FIELD_STORE_ID+ ", "+
				FIELD_ORDER_ID+ ", "+
				FIELD_ORDER_DATE+ ", "+
				FIELD_ORDER_NOTES+ ", "+
				FIELD_STATUS+ " "
		;
	}	
	
	public static String getCreateTable() {
		return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
				+FIELD_LID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
				+FIELD_ID+" INTEGER,"
				+FIELD_ORDER_REF+" INTEGER,"
				+FIELD_STORE_ID+" INTEGER,"
				+FIELD_ORDER_ID+" INTEGER,"
				+FIELD_ORDER_DATE+" DATETIME,"
				+FIELD_ORDER_NOTES+" TEXT,"
				+FIELD_STATUS+" VARCHAR(10)"
				+")";
	}

	/**
	 * Holds no statements.
	 */
	public static String[] getUpdates(){
		return new String[]{
		};
	}

	/**
	 * Adds order_notes and order_ref to a table that was created without them.
	 */
	public static String[] getUpgradeTable(){
		return new String[]{				
				"ALTER TABLE "+ TABLE_NAME+ " ADD COLUMN "+ FIELD_ORDER_NOTES+ " TEXT",			
				"ALTER TABLE "+ TABLE_NAME+ " ADD COLUMN "+ FIELD_ORDER_REF+ " INTEGER"			
		};
	}
}
