/*
 * Maps one row of the medicines_pattern SQLite table to an in-memory ContentValues record, with
 * static helpers to create, load, list, search, save and delete such rows. Each instance starts
 * from the constructor's defaults, is filled from a positioned Cursor or from another
 * ContentValues, and is written back by save. Save updates the row when the id is positive and
 * inserts it otherwise. The static readers select the column list from getAllFields, build one
 * instance per row through setData(Cursor), close the cursor in a finally block, and return null
 * both on error and when no row matches.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.DB.QueryMaker;

import java.util.ArrayList;

public class Table_MedicinePattern {
	
	public static final String TABLE_NAME = "medicines_pattern";
	
	public static final String FIELD_ID = "id";
	public static final String FIELD_PID = "pid";
	public static final String FIELD_CYCLE_TYPE = "cycle_type";
	public static final String FIELD_CYCLE_COUNT = "cycle_count";
	public static final String FIELD_CYCLE_INTERVAL = "cycle_interval";
	public static final String FIELD_MEDICATE_WHEN = "medicate_when";
	public static final String FIELD_START_TIME = "start_time";
	public static final String FIELD_END_TIME = "end_time";
	public static final String FIELD_SCHEDULE_TYPE = "schedule_type";
	public static final String FIELD_SCHEDULE_COUNT = "schedule_count";
	public static final String FIELD_SCHEDULE_INTERVAL = "schedule_interval";
	public static final String FIELD_SCHEDULE_DAYS = "schedule_days";
	public static final String FIELD_START_FROM = "start_from";
	
	public static final int CYCLE_TYPE_REPEAT = 1;
	public static final int CYCLE_TYPE_TIMES = 2;
	
	public static final String SCHEDULE_TYPE_TIMES = "N";
	public static final String SCHEDULE_TYPE_DAILY = "D";
	public static final String SCHEDULE_TYPE_WEEKLY = "W";
	public static final String SCHEDULE_TYPE_MONTHLY = "M";
	
	public static final String CYCLE_INTERVAL_MIN = "M";
	public static final String CYCLE_INTERVAL_HOUR = "H";
	
	public static final int MEDICATE_WHEN_BEFORE_FOOD = 1;
	public static final int MEDICATE_WHEN_AFTER_FOOD = 2;
	
	
	
	/**
	 * Holds every column value keyed by the FIELD_ constants; getData returns this same object, so
	 * a caller's changes to it alter the record directly.
	 */
	private ContentValues mData = new ContentValues();
	
	
	/**
	 * An id of 0 marks a record not yet stored, so save will insert it; schedule_days defaults to
	 * seven characters, matching its VARCHAR(7) column.
	 */
	public Table_MedicinePattern(){
		mData.put(FIELD_ID,0);
		mData.put(FIELD_PID,0);
		mData.put(FIELD_CYCLE_TYPE,CYCLE_TYPE_TIMES);
		mData.put(FIELD_CYCLE_COUNT,3);
		mData.put(FIELD_CYCLE_INTERVAL,CYCLE_INTERVAL_HOUR);
		mData.put(FIELD_MEDICATE_WHEN,MEDICATE_WHEN_AFTER_FOOD);
		mData.put(FIELD_START_TIME,"");
		mData.put(FIELD_END_TIME,"");
		mData.put(FIELD_SCHEDULE_TYPE,SCHEDULE_TYPE_DAILY);
		mData.put(FIELD_SCHEDULE_COUNT,3);
		mData.put(FIELD_SCHEDULE_INTERVAL,0);
		mData.put(FIELD_SCHEDULE_DAYS,"TTTTTTT");
		mData.put(FIELD_START_FROM, "");
	}
	
	/**
	 * Copies all thirteen columns from the cursor's current row by column name, so the cursor must
	 * contain every field in getAllFields. Nothing is copied if the cursor is null, empty or still
	 * before its first row, so callers move it first, as get does with moveToFirst and the list
	 * readers with moveToNext.
	 */
	public void setData(Cursor mCursor) {
		if(mCursor != null && mCursor.getCount() != 0 && mCursor.getPosition() >=0){
			mData.put(FIELD_ID,mCursor.getInt(mCursor.getColumnIndex(FIELD_ID)));
			mData.put(FIELD_PID,mCursor.getInt(mCursor.getColumnIndex(FIELD_PID)));
			mData.put(FIELD_CYCLE_TYPE,mCursor.getInt(mCursor.getColumnIndex(FIELD_CYCLE_TYPE)));
			mData.put(FIELD_CYCLE_COUNT,mCursor.getInt(mCursor.getColumnIndex(FIELD_CYCLE_COUNT)));
			mData.put(FIELD_CYCLE_INTERVAL,mCursor.getString(mCursor.getColumnIndex(FIELD_CYCLE_INTERVAL)));
			mData.put(FIELD_MEDICATE_WHEN,mCursor.getInt(mCursor.getColumnIndex(FIELD_MEDICATE_WHEN)));
			mData.put(FIELD_START_TIME,mCursor.getString(mCursor.getColumnIndex(FIELD_START_TIME)));
			mData.put(FIELD_END_TIME,mCursor.getString(mCursor.getColumnIndex(FIELD_END_TIME)));
			mData.put(FIELD_SCHEDULE_TYPE,mCursor.getString(mCursor.getColumnIndex(FIELD_SCHEDULE_TYPE)));
			mData.put(FIELD_SCHEDULE_COUNT,mCursor.getInt(mCursor.getColumnIndex(FIELD_SCHEDULE_COUNT)));
			mData.put(FIELD_SCHEDULE_INTERVAL,mCursor.getInt(mCursor.getColumnIndex(FIELD_SCHEDULE_INTERVAL)));
			mData.put(FIELD_SCHEDULE_DAYS,mCursor.getString(mCursor.getColumnIndex(FIELD_SCHEDULE_DAYS)));
			mData.put(FIELD_START_FROM, mCursor.getString(mCursor.getColumnIndex(FIELD_START_FROM)));
		}
	}
	
	/**
	 * Merges the given values over the current ones; keys absent from data keep their previous or
	 * default values.
	 */
	public void setData(ContentValues data) {
		mData.putAll(data);
	}
	
	public ContentValues getData() {
		return mData;
	}
		
	
	public String getField(String key){
		return mData.getAsString(key);
	}
	/**
	 * Unboxing the Integer throws when the key is absent or its value cannot be read as an
	 * integer.
	 */
	public int getFieldInt(String key){
		return mData.getAsInteger(key);
	}
		
	public void setField(String key, String s){
		mData.put(key,s);		
	}
	public void setFieldInt(String key, int i){
		mData.put(key,i);		
	}
	
	public void save(DBHandler dbHandler) {
		save(dbHandler.getWritableDatabase());
	}
	
	/**
	 * A positive id updates the existing row. Otherwise the id is removed so AUTOINCREMENT assigns
	 * one, and the returned rowid is stored back, so saving the same object again updates rather
	 * than inserts. SQLiteDatabase.insert returns -1 on failure, which would be stored as the id.
	 */
	public void save(SQLiteDatabase mDb) {
		if(getFieldInt(FIELD_ID)>0){
			mDb.update(TABLE_NAME, mData, FIELD_ID+"=?",new String[]{""+getFieldInt(FIELD_ID)});
		}else{
			mData.remove(FIELD_ID);
			int lastRow = (int)mDb.insert(TABLE_NAME,"ID",mData);
			setFieldInt(FIELD_ID, lastRow);
		}
	}
	
	
	/**
	 * Linked schedule rows are removed through Table_MedicineSchedules.deleteAll with the same id
	 * before the pattern row itself; any exception from either step returns false.
	 */
	public static boolean delete(DBHandler dbHandler, int id) {
		try{
			Table_MedicineSchedules.deleteAll(dbHandler, id, true);
			SQLiteDatabase mDb= dbHandler.getWritableDatabase();
			mDb.delete (TABLE_NAME, FIELD_ID+"=?",new String[]{""+id});
			return true;
		}
		catch (Exception e) {			
			return false;
		}
	}
	public static boolean deleteComplete(DBHandler dbHandler, int pid) {
		return deleteComplete(dbHandler.getWritableDatabase(), pid);		
	}
	/**
	 * Removes every pattern row with the given pid and returns true even when none matched, since
	 * the delete count is not checked.
	 */
	public static boolean deleteComplete(SQLiteDatabase mDb, int pid) {
		try{
			mDb.delete (TABLE_NAME, FIELD_PID+"=? ",new String[]{""+pid});
			return true;
		}
		catch (Exception e) {			
			return false;
		}
	}
	
	public static Table_MedicinePattern get(DBHandler dbHandler, int id) {
		return get(dbHandler.getReadableDatabase(), FIELD_ID, id);
	}
	
	public static Table_MedicinePattern get(SQLiteDatabase mDb, int id) {
		return get(mDb, FIELD_ID, id);
	}
	
	/**
	 * key is joined into the SQL as a column name and value as a number, e.g. get(db, 5) runs
	 * SELECT ... FROM medicines_pattern WHERE id=5. Only the first matching row is read.
	 */
	public static Table_MedicinePattern get(SQLiteDatabase mDb, String key, int value) {
		Cursor mCursor = null;
		Table_MedicinePattern mItem = null;
        try {
        	mCursor = mDb.rawQuery("SELECT "+getAllFields()+" FROM " + TABLE_NAME + " WHERE "+key+"="+value,null);
        	if(mCursor != null && mCursor.getCount()>0 && mCursor.moveToFirst()){
        		mItem = new Table_MedicinePattern();
        		mItem.setData(mCursor);        		
        	}
        }
	    catch (Exception ex) {
	    	return null;  
	    }
        finally {
        	if (mCursor != null) {
        		try {
        			mCursor.close();
        	     } catch (Exception e) {
        		}
        	}
        }
        return mItem;
	}
	
	
	/**
	 * filterFields joins every column into one space-separated string with nulls as empty text:
	 * the field list " id, pid, ..., start_from " becomes (IFNULL( id,'')||' '||IFNULL(
	 * pid,'')||...||' '||IFNULL( start_from ,'')). The search text and searchMode are passed on to
	 * QueryMaker to produce the final SQL.
	 */
	public static ArrayList<Table_MedicinePattern> getSearch(DBHandler dbHandler, String query, int searchMode) {
		Cursor mCursor = null;
		ArrayList<Table_MedicinePattern> mList = null;
		Table_MedicinePattern mItem = null;
	    try {
	    	String fieldsList = getAllFields();
	    	QueryMaker mQueryMaker = new QueryMaker(null, dbHandler.getWritableDatabase());
	    	mQueryMaker.select(fieldsList)
	    	.from(TABLE_NAME+" ")
	    	.filter(query)
	    	.where("")
	    	.groupBy(FIELD_ID)
	    	.orderBy(FIELD_START_FROM, "DESC")
	    	.filterFields("(IFNULL("+fieldsList.replace(",", ",'')||' '||IFNULL(")+",''))");
	    	String sql = mQueryMaker.generateSearchSQL(searchMode);
	    	mCursor = dbHandler.query(sql, null);
	    	// A new cursor sits before the first row, so the moveToNext loop visits every row in
	    	// order.
	    	if(mCursor != null && mCursor.getCount()>0){
	    		mList = new ArrayList<Table_MedicinePattern>();	    		
	    		while(mCursor.moveToNext()){
	    			mItem = new Table_MedicinePattern();
	    			mItem.setData(mCursor);
	    			mList.add(mItem);
	    		}
	    	}
	    }catch (Exception ex) {
	    	return null;
	    }
	    finally {
	    	if (mCursor != null) {
	    		try {
	    			mCursor.close();
	    	     } catch (Exception e) {
	    		}
	    	}
	    }
	    return mList;
	}
	
	public static ArrayList<Table_MedicinePattern> getList(DBHandler dbHandler) {
		return getList(dbHandler, "");
	}
	public static ArrayList<Table_MedicinePattern> getList(SQLiteDatabase mDb, int pid) {
		// The pid is quoted into a clause that continues the WHERE of the general getList, e.g.
		// pid 7 gives " AND pid='7' ".
		return getList(mDb, " AND "+FIELD_PID+"='"+pid+"' ");
	}
	public static ArrayList<Table_MedicinePattern> getList(DBHandler dbHandler, String filter) {
		return getList(dbHandler.getReadableDatabase(), filter);
	}
	/**
	 * The filter must begin with a connective such as AND, because it is appended after "WHERE
	 * id>0". With filter " AND pid='7' " the query is SELECT ... WHERE id>0 AND pid='7' ORDER BY
	 * start_from DESC.
	 */
	public static ArrayList<Table_MedicinePattern> getList(SQLiteDatabase mDb, String filter) {
		Cursor mCursor = null;
		ArrayList<Table_MedicinePattern> mList = null;
		Table_MedicinePattern mItem = null;
		// A null or empty filter becomes an empty string, so every row with a positive id is
		// listed.
		filter = (TextUtils.isEmpty(filter))?"":filter;
	    try {
	    	mCursor = mDb.rawQuery("SELECT "+getAllFields()+" FROM " + TABLE_NAME + " WHERE "+FIELD_ID+">0 "+filter+" ORDER BY "+FIELD_START_FROM+" DESC",null);
	    	if(mCursor != null && mCursor.getCount()>0){
	    		mList = new ArrayList<Table_MedicinePattern>();	    		
	    		while(mCursor.moveToNext()){
	    			mItem = new Table_MedicinePattern();
	    			mItem.setData(mCursor);
	    			mList.add(mItem);
	    		}
	    	}
	    }catch (Exception ex) {
	    	return null;
	    }
	    finally {
	    	if (mCursor != null) {
	    		try {
	    			mCursor.close();
	    	     } catch (Exception e) {
	    		}
	    	}
	    }
	    return mList;    	
	}
	
	/**
	 * The leading and trailing spaces let the list be placed directly between SELECT and FROM.
	 * setData looks columns up by name, so their order here does not matter to it.
	 */
	public static String getAllFields(){
		return " "+FIELD_ID+", "+FIELD_PID+", "+FIELD_CYCLE_TYPE+", "+FIELD_CYCLE_COUNT+", "+FIELD_CYCLE_INTERVAL+", "+FIELD_MEDICATE_WHEN+", "+FIELD_START_TIME+", "+FIELD_END_TIME+", "+FIELD_SCHEDULE_TYPE+", "+FIELD_SCHEDULE_COUNT+", "+FIELD_SCHEDULE_INTERVAL+", "+FIELD_SCHEDULE_DAYS+", "+FIELD_START_FROM+" ";
	}
	
	
	
		
	/**
	 * id is an AUTOINCREMENT primary key, so inserted rows get increasing positive ids that save
	 * and get depend on; start_from is declared DATETIME and is the sort key for the list queries.
	 */
	public static String getCreateTable(){
		String str="CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"(";
			str+=FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,";
			str+=FIELD_PID+" INTEGER,";
			str+=FIELD_CYCLE_TYPE+" INTEGER,";
			str+=FIELD_CYCLE_COUNT+" INTEGER,";
			str+=FIELD_CYCLE_INTERVAL+" VARCHAR(1),";
			str+=FIELD_MEDICATE_WHEN+" INTEGER,";
			str+=FIELD_START_TIME+" VARCHAR(12),";
			str+=FIELD_END_TIME+" VARCHAR(12),";
			str+=FIELD_SCHEDULE_TYPE+" VARCHAR(1),";
			str+=FIELD_SCHEDULE_COUNT+" INTEGER,";
			str+=FIELD_SCHEDULE_INTERVAL+" INTEGER,";
			str+=FIELD_SCHEDULE_DAYS+" VARCHAR(7),";
			str+=FIELD_START_FROM+" DATETIME";
			
		str+=")";
		return str;
	}
	
	/**
	 * An empty array, so no update statements are supplied.
	 */
	public static String[] getUpdates(){
		String ar[] = {};
		return ar;
	}
	
	/**
	 * An empty array, so no upgrade statements are supplied.
	 */
	public static String[] getUpgradeTable() {
		return new String[]{};
	
	}
}
