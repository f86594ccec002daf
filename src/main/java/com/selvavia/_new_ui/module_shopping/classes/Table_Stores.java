/*
 * Maps one row of the order_stores_list SQLite table onto a ContentValues object, with static
 * helpers to read, write and delete rows. An instance starts with defaults, is filled from a
 * Cursor row or from another ContentValues, and is written by save, which updates when id is
 * positive and inserts otherwise. The single-row get(db, id) looks stores up by store_id, while
 * save and delete use the local id key. Query strings reuse getAllFields, so it must match the
 * columns in getCreateTable.
 */
package main.java.com.selvavia._new_ui.module_shopping.classes;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.database.DBHandler;

public class Table_Stores {
	public static final String FIELD_ID= "id";
	public static final String FIELD_STORE_ID= "store_id";
	public static final String FIELD_STORE_NAME= "store_name";
	public static final String FIELD_STORE_NUMBER= "store_number";
	public static final String FIELD_STORE_HAS_PAYMENT= "store_has_payment";
	public static final String TABLE_NAME= "order_stores_list";
	
	/**
	 * Shared with callers through getData; their edits to it reach the next save.
	 */
	private ContentValues values= new ContentValues();
	
	/**
	 * The defaults avoid null unboxing in getFieldInt; id 0 marks an unsaved row, and has_payment
	 * starts as "F".
	 */
	public Table_Stores(){
		values.put(FIELD_ID,0);
		values.put(FIELD_STORE_ID,0);
		values.put(FIELD_STORE_NAME,"");
		values.put(FIELD_STORE_NUMBER,"");
		values.put(FIELD_STORE_HAS_PAYMENT,"F");
	}
	
	/**
	 * Loads only when the cursor sits on a row; at position -1 or on an empty cursor the defaults
	 * are kept. Each column read here must be in the query.
	 */
	public void setData(Cursor c){
		if(c!=null && c.getCount()!=0 && c.getPosition() >= 0){
			values.put(FIELD_ID,	c.getInt(c.getColumnIndex(FIELD_ID)));
			values.put(FIELD_STORE_ID,	c.getInt(c.getColumnIndex(FIELD_STORE_ID)));
			values.put(FIELD_STORE_NAME,	c.getString(c.getColumnIndex(FIELD_STORE_NAME)));
			values.put(FIELD_STORE_NUMBER,	c.getString(c.getColumnIndex(FIELD_STORE_NUMBER)));
			values.put(FIELD_STORE_HAS_PAYMENT,	c.getString(c.getColumnIndex(FIELD_STORE_HAS_PAYMENT)));
		}
	}
	
	/**
	 * Keys in v overwrite existing ones, and all other keys are kept.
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
	 * Throws NullPointerException when the key is absent or not numeric, since getAsInteger
	 * returns null.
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
	 * A positive id updates the existing row. Otherwise id is removed so SQLite assigns it, and
	 * the new rowid (or -1 on failure) is stored so the next save becomes an update.
	 */
	public void save(SQLiteDatabase db){
		if(getFieldInt(FIELD_ID)>0){
			db.update(TABLE_NAME, values, FIELD_ID + "=?" , new String[]{""+getFieldInt(FIELD_ID)} );
		} else {
			values.remove(FIELD_ID);
			setFieldInt(FIELD_ID,(int) db.insert(TABLE_NAME,FIELD_ID,values));
		}
	}
	
	/**
	 * Deletes by the local id, not store_id, and returns false only if the delete throws.
	 */
	public static boolean delete(SQLiteDatabase db, int id){
		try{
			db.delete(TABLE_NAME, FIELD_ID + "=?", new String[]{""+id } );
			return true;
		}catch(Exception e){
			return false;
		}
	}
	
	public static boolean deleteAll(DBHandler dbHandler){
		try{ 
			SQLiteDatabase db=	dbHandler.getWritableDatabase();
			// No where clause means every row is deleted.
			db.delete(TABLE_NAME, "", null );
			return true;
		}catch(Exception e){
			return false;
		}
	}

	/**
	 * Looks up by store_id, so get(db, 3) finds the store whose store_id is 3, whatever its local
	 * id is.
	 */
	public static Table_Stores get(SQLiteDatabase db, int id){
		return get(db, FIELD_STORE_ID, id);
	}
	
	/**
	 * The id is concatenated into the SQL; the method returns the first matching row, or null if
	 * there is none or an exception occurs.
	 */
	public static Table_Stores get(SQLiteDatabase db, String field, int id){
		Cursor c= null;
		try{
			 c= db.rawQuery("SELECT " + getAllFields() + " FROM " + TABLE_NAME + " WHERE " + field + "=" +  id, null);
			if(c!=null && c.getCount()>0){
				if(c.moveToFirst()){
					Table_Stores store= new Table_Stores();
					store.setData(c);
					return store;
				}
			}
			return null;
		} catch(Exception e){
			return null;
		} finally{
			try{
			// The cursor is closed on every path.
			if(c!=null){
				c.close();
			}} catch(Exception e){
				return null;
			}
		}
	}

	public static ArrayList<Table_Stores> getList(SQLiteDatabase db){
		return getList(db, "");
	}
	
	/**
	 * A non-empty where must begin with AND because it is appended after id>0. Rows are ordered by
	 * store_name descending, so "Zeta" comes before "Alpha". The method returns null instead of an
	 * empty list.
	 */
	public static ArrayList<Table_Stores> getList(SQLiteDatabase db, String where){
		if(TextUtils.isEmpty(where))
			where= "";
		Cursor c=null;
		try{
			c= db.rawQuery("SELECT "+ getAllFields() + " FROM " + TABLE_NAME + " WHERE " + FIELD_ID+">0 "+ where +" ORDER BY "+ FIELD_STORE_NAME+" DESC", null);
			if(c!=null && c.getCount()>0){
				ArrayList<Table_Stores> data=new ArrayList<>();
				// The cursor starts before the first row, so each call to moveToNext reads the
				// next row.
				while (c.moveToNext()) {
					Table_Stores store= new Table_Stores();
					store.setData(c);
					data.add(store);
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
	 * The padding spaces let this list sit between SELECT and FROM.
	 */
	public static String getAllFields(){
		return " "+
				FIELD_ID+ ", "+
				FIELD_STORE_ID+ ", "+
				FIELD_STORE_NAME+ ", "+
				FIELD_STORE_NUMBER+ ", "+
				FIELD_STORE_HAS_PAYMENT+ " "
		;
	}	
	
	/**
	 * id is the local AUTOINCREMENT key; store_id is an ordinary column that can repeat.
	 */
	public static String getCreateTable() {
		return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("
				+FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"
				+FIELD_STORE_ID+" INTEGER,"
				+FIELD_STORE_NAME+" VARCHAR(50),"
				+FIELD_STORE_NUMBER+" VARCHAR(15),"
				+FIELD_STORE_HAS_PAYMENT+" VARCHAR(1)"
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
	 * Adds store_has_payment to a table that was created before the column existed.
	 */
	public static String[] getUpgradeTable(){
		return new String[]{
				"ALTER TABLE "+ TABLE_NAME+ " ADD COLUMN "+ FIELD_STORE_HAS_PAYMENT+ " VARCHAR(1) "			
		};
	}
}
