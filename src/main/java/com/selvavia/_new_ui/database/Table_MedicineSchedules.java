/*
 * Maps rows of the medicines_schedules table to a record backed by ContentValues, with static SQL
 * helpers around it. A record starts from the constructor's defaults or from a cursor row via
 * setData, is edited through setField/setFieldInt, and is written back by save, which inserts or
 * updates depending on its id. Static getters build SELECTs from getAllFields, copy the first or
 * every row into new records and close the cursor in finally. They return null when nothing
 * matches or the query throws. Deletes also remove 'C' rows in reminders whose PID is one of the
 * deleted schedule ids.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Table_MedicineSchedules {
	
	public static final String TABLE_NAME = "medicines_schedules";
	public static final String FIELD_ID = "id";
	public static final String FIELD_PID = "pid";
	public static final String FIELD_PATTERN_ID = "pattern_id";
	public static final String FIELD_MEDICINE_NO = "medicine_no";
	public static final String FIELD_MEDICINE_ON = "medicine_on";
	
	/**
	 * Holds the row keyed by column name; getData returns this same instance rather than a copy,
	 * so edits made through it change the record.
	 */
	private ContentValues mData = new ContentValues();
	
	/**
	 * Copies the row the cursor is on; a null or empty cursor, or one still before its first row,
	 * leaves the record unchanged. The cursor must contain every column read here, which queries
	 * built with getAllFields supply.
	 */
	public void setData(Cursor res){
		if(res == null || res.getCount() == 0 || res.getPosition() < 0) return;
		mData.put(FIELD_ID, res.getInt(res.getColumnIndex(FIELD_ID)));
		mData.put(FIELD_PID, res.getInt(res.getColumnIndex(FIELD_PID)));
		mData.put(FIELD_PATTERN_ID, res.getInt(res.getColumnIndex(FIELD_PATTERN_ID)));
		mData.put(FIELD_MEDICINE_NO, res.getInt(res.getColumnIndex(FIELD_MEDICINE_NO)));
		mData.put(FIELD_MEDICINE_ON, res.getString(res.getColumnIndex(FIELD_MEDICINE_ON)));
	}
	
	public void setData(ContentValues data){
		mData.putAll(data);
	}
	
	public ContentValues getData(){
		return mData;
	}
	
	public String getField(String key){
		return mData.getAsString(key);
	}
	
	/**
	 * Unboxes the stored Integer, so a key that is absent or holds null throws instead of yielding
	 * 0.
	 */
	public int getFieldInt(String key){
		return mData.getAsInteger(key);
	}
	
	public void setField(String key, String value){
		mData.put(key, value);
	}
	
	public void setFieldInt(String key, int value){
		mData.put(key, value);
	}
	
	/**
	 * Id 0 makes the first save insert a new row.
	 */
	public Table_MedicineSchedules(){
		mData.put(FIELD_ID, 0);
		mData.put(FIELD_PID, 0);
		mData.put(FIELD_PATTERN_ID, 0);
		mData.put(FIELD_MEDICINE_NO, 0);
		mData.put(FIELD_MEDICINE_ON, "");
	}
	
	public void save(DBHandler handler){
		SQLiteDatabase dbase = handler.getWritableDatabase();
		save(dbase);
	}
	
	/**
	 * An id above 0 updates the existing row by id. Otherwise the id key is removed so
	 * AUTOINCREMENT assigns one, and the returned row id is stored; insert returns -1 on failure,
	 * leaving id -1, so the next save inserts again.
	 */
	public void save(SQLiteDatabase dbase){
		if(getFieldInt(FIELD_ID)>0){
			dbase.update(TABLE_NAME, mData, FIELD_ID+"=?", new String[]{""+getFieldInt(FIELD_ID)});
		} else {
			mData.remove(FIELD_ID);
			setFieldInt(FIELD_ID, (int)dbase.insert(TABLE_NAME, "ID" , mData));
		}
	}
	
	public static boolean deleteAll(DBHandler handler, int patternID, boolean isComplete){
		SQLiteDatabase dbase = handler.getWritableDatabase();
		return deleteAll(dbase, patternID, isComplete);
	}
	
	/**
	 * Deletes a pattern's schedules and their 'C' reminders, returning false if either delete
	 * throws. With isComplete false, schedules listed as schedule_id in medicines_history for that
	 * pattern survive: pattern 7 with history for schedule 12 keeps schedule 12 and its reminder.
	 */
	public static boolean deleteAll(SQLiteDatabase dbase, int patternID, boolean isComplete){
		try{
			String query = (isComplete)?"":" AND id NOT IN (SELECT schedule_id FROM medicines_history WHERE pattern_id="+patternID+") ";
			// Reminders go first because their PID subquery reads this table; deleting schedules
			// first would leave no ids to match.
			dbase.delete("reminders", 
					"TYPE=? AND "+
					"PID IN(SELECT id FROM "+
					TABLE_NAME+" WHERE pattern_id=? "+query+")", new String[]{"C", ""+patternID});
			dbase.delete(TABLE_NAME, FIELD_PATTERN_ID+"=? "+query, new String[]{""+patternID});
		} catch (Exception ex){
			return false;
		}
		return true;
	}
	
	public static boolean deleteComplete(DBHandler handler, int pid){
		SQLiteDatabase dbase = handler.getWritableDatabase();
		return deleteComplete(dbase, pid);
	}
	
	/**
	 * Removes every schedule with this pid and the 'C' reminders pointing at their ids, reminders
	 * first for the same reason as deleteAll.
	 */
	public static boolean deleteComplete(SQLiteDatabase dbase, int pid){
		try{
			dbase.delete("reminders", 
					"TYPE=? AND "+
					"PID IN(SELECT "+
					FIELD_ID+" FROM "+TABLE_NAME+" WHERE "+
					FIELD_PID+"=? )", new String[]{"C", ""+pid});
			dbase.delete(TABLE_NAME, FIELD_PID+"=? ", new String[]{""+pid});
		} catch (Exception ex){
			return false;
		}
		return true;
	}
	
	/**
	 * Yields the ID of the first 'C' reminder whose PID is the given schedule id, or 0 when none
	 * exists or the query throws.
	 */
	public static int getReminder(DBHandler handler, int pid){
		int reminder = 0;
		Cursor res = null;
		try{
			res = handler.query("SELECT ID " +
					"FROM reminders WHERE " +
					"TYPE='C' AND " +
					"PID="+pid);
			if(res == null || res.getCount()<=0) return reminder;
			if(res.moveToFirst()){
				reminder = res.getInt(res.getColumnIndex("ID"));
			}
		} catch (Exception ex){
		} finally {
			try{if(res != null) res.close();}catch (Exception ex){}
		}
		return reminder;
	}
	
	public static Table_MedicineSchedules get(DBHandler handler, int id){
		SQLiteDatabase dbase = handler.getReadableDatabase();
		return get(dbase, FIELD_ID, id);
	}
	
	public static Table_MedicineSchedules get(SQLiteDatabase dbase, int id){
		return get(dbase, FIELD_ID, id);
	}
	
	/**
	 * field goes into the SQL as a column name and value as a number; only the first matching row
	 * is loaded.
	 */
	public static Table_MedicineSchedules get(SQLiteDatabase dbase, String field, int value){
		Table_MedicineSchedules data = null;
        Cursor res = null;
        try{
        	res = dbase.rawQuery("SELECT "+
        			getAllFields()+
        			" FROM "+TABLE_NAME+" WHERE "+
        			field+"="+value, null);
        	if(res == null || res.getCount()<=0) return data;
        	if(res.moveToFirst()){
        		data = new Table_MedicineSchedules();
        		data.setData(res);
        	}
        } catch (Exception ex){
        } finally {
        	try{if(res != null) res.close();}catch (Exception ex){}
        }
        return data;
	}
	
	/**
	 * Matches medicine_on exactly as text; sqlEscapeString quotes the date so it is compared as a
	 * string literal.
	 */
	public static Table_MedicineSchedules getSameDate(DBHandler handler, String date, int patternID){
		Table_MedicineSchedules data = null;
        Cursor res = null;
        try{
        	res = handler.query("SELECT "+
        			getAllFields()+
        			" FROM "+TABLE_NAME+" WHERE "+
        			FIELD_MEDICINE_ON+"="+DatabaseUtils.sqlEscapeString(String.valueOf(date))+" AND "+
        			FIELD_PATTERN_ID+"="+patternID);
        	if(res == null || res.getCount()<=0) return data;
        	if(res.moveToFirst()){
        		data = new Table_MedicineSchedules();
        		data.setData(res);
        	}
        } catch (Exception ex){
        } finally {
        	try{if(res != null) res.close();}catch (Exception ex){}
        }
        return data;
	}
	
	
	public static ArrayList<Table_MedicineSchedules> getList(DBHandler handler, int patternID){
		SQLiteDatabase dbase = handler.getReadableDatabase();
        return getList(dbase, patternID);
	}
	
	/**
	 * Returns the pattern's schedules sorted by medicine_on ascending, or null, not an empty list,
	 * when there are none or the query fails.
	 */
	public static ArrayList<Table_MedicineSchedules> getList(SQLiteDatabase dbase, int patternID){
		ArrayList<Table_MedicineSchedules> datas = null;
		Table_MedicineSchedules data = null;
        Cursor res = null;
        try{
        	res = dbase.rawQuery("SELECT "+
        			getAllFields()+
        			" FROM "+TABLE_NAME+" WHERE "+
        			"ID>0 AND "+FIELD_PATTERN_ID+"="+patternID+" "+
        			" ORDER BY "+FIELD_MEDICINE_ON+" ASC", null);
        	if(res == null || res.getCount()<=0) return datas;
        	datas = new ArrayList<Table_MedicineSchedules>();
        	while(res.moveToNext()){
        		data = new Table_MedicineSchedules();
        		data.setData(res);
        		datas.add(data);
        	}
        } catch (Exception ex){
        	datas = null;
        } finally {
        	try{if(res != null) res.close();}catch (Exception ex){}
        }
        return datas;
	}
	
	/**
	 * The leading and trailing spaces let the list sit directly between SELECT and FROM.
	 */
	public static String getAllFields(){
		String fields = " "+FIELD_ID+", "+
    			FIELD_PID+", "+
    			FIELD_PATTERN_ID+", "+
    			FIELD_MEDICINE_NO+", "+
    			FIELD_MEDICINE_ON+" ";
		return fields;
	}
	
	public static String getCreateTable(){
		String query = "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
					FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
					FIELD_PID+" INTEGER,"+
					FIELD_PATTERN_ID+" INTEGER,"+
					FIELD_MEDICINE_NO+" INTEGER,"+
					FIELD_MEDICINE_ON+" DATETIME"+
					")";
		return query;
	}
	
	/**
	 * Both lists are empty for this table, so running them executes nothing.
	 */
	public static String[] getUpdates(){
		ArrayList<String> queries = new ArrayList<String>();
		String[] list = new String[queries.size()];
		queries.toArray(list);
		return list;
	}
	
	public static String[] getUpgradeTable(){
		ArrayList<String> queries = new ArrayList<String>();
		String[] list = new String[queries.size()];
		queries.toArray(list);
		return list;
	}
	
}
