/*
 * Maps rows of the medicines_history table, which records per medicine and schedule a dosage, a
 * time and a status, to a record backed by ContentValues. Records are built by the constructor or
 * from a cursor row via setData, changed with setField/setFieldInt, and persisted by save, which
 * inserts when the id is not positive and updates otherwise. Static queries select the columns
 * from getAllFields, filtered by pattern, medicine, schedule or id, copy the first or every row
 * into new records and close the cursor in finally. They return null when nothing matches or the
 * query throws. getCreateTable and getUpdates supply the DDL and a cleanup statement for the
 * reminders table.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Table_MedicinesHistory {
	
	public static final String TABLE_NAME = "medicines_history";
	
	public static final String FIELD_ID = "id";
	public static final String FIELD_PID = "pid";
	public static final String FIELD_PATTERN_ID = "pattern_id";
	public static final String FIELD_MEDICINE_ID = "medicine_id";
	public static final String FIELD_SCHEDULE_ID = "schedule_id";
	public static final String FIELD_MEDICINE_NO = "medicine_no";
	public static final String FIELD_MEDICINE_ON = "medicine_on";
	public static final String FIELD_MEDICINE_DOSAGE = "medicine_dosage";
	public static final String FIELD_MEDICINE_STATUS = "medicine_status";
	public static final String FIELD_MEDICINE_STATUS_ON = "medicine_status_on";
	
	/**
	 * Values stored in medicine_status; a new record starts at 0, the pending value.
	 */
	public static final int MEDICINE_STATUS_PENDING = 0;
	public static final int MEDICINE_STATUS_DELAYED = 1;
	public static final int MEDICINE_STATUS_MISSED = 2;
	public static final int MEDICINE_STATUS_TAKEN = 3;
	
	/**
	 * Holds the row keyed by column name; getData hands out this same instance, so edits through
	 * it change the record.
	 */
	private ContentValues mData = new ContentValues();
	
	/**
	 * Copies the row the cursor is on; a null or empty cursor, or one before its first row, is
	 * ignored. Dosage and both dates are read as strings, the other columns as ints.
	 */
	public void setData(Cursor res){
		if(res == null || res.getCount() == 0 || res.getPosition() < 0) return;
		mData.put(FIELD_ID, res.getInt(res.getColumnIndex(FIELD_ID)));
		mData.put(FIELD_PID, res.getInt(res.getColumnIndex(FIELD_PID)));
		mData.put(FIELD_PATTERN_ID, res.getInt(res.getColumnIndex(FIELD_PATTERN_ID)));
		mData.put(FIELD_MEDICINE_ID, res.getInt(res.getColumnIndex(FIELD_MEDICINE_ID)));
		mData.put(FIELD_SCHEDULE_ID, res.getInt(res.getColumnIndex(FIELD_SCHEDULE_ID)));
		mData.put(FIELD_MEDICINE_NO, res.getInt(res.getColumnIndex(FIELD_MEDICINE_NO)));
		mData.put(FIELD_MEDICINE_ON, res.getString(res.getColumnIndex(FIELD_MEDICINE_ON)));
		mData.put(FIELD_MEDICINE_DOSAGE, res.getString(res.getColumnIndex(FIELD_MEDICINE_DOSAGE)));
		mData.put(FIELD_MEDICINE_STATUS, res.getInt(res.getColumnIndex(FIELD_MEDICINE_STATUS)));
		mData.put(FIELD_MEDICINE_STATUS_ON, res.getString(res.getColumnIndex(FIELD_MEDICINE_STATUS_ON)));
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
	 * Id 0 makes the first save insert.
	 */
	public Table_MedicinesHistory(){
		mData.put(FIELD_ID, 0);
		mData.put(FIELD_PID, 0);
		mData.put(FIELD_PATTERN_ID, 0);
		mData.put(FIELD_MEDICINE_ID, 0);
		mData.put(FIELD_SCHEDULE_ID, 0);
		mData.put(FIELD_MEDICINE_NO, 0);
		mData.put(FIELD_MEDICINE_DOSAGE, 0);
		mData.put(FIELD_MEDICINE_ON, "");
		mData.put(FIELD_MEDICINE_STATUS, 0);
		mData.put(FIELD_MEDICINE_STATUS_ON, "");
	}
	
	public void save(DBHandler handler){
		SQLiteDatabase dbase = handler.getWritableDatabase();
		save(dbase);
	}
	
	/**
	 * An id above 0 updates that row. Otherwise the id key is removed so AUTOINCREMENT picks one,
	 * and the returned row id is stored; a failed insert returns -1, so the record keeps id -1 and
	 * a later save inserts again.
	 */
	public void save(SQLiteDatabase dbase){
		if(getFieldInt(FIELD_ID)>0){
			dbase.update(TABLE_NAME, mData, FIELD_ID+"=?", new String[]{""+getFieldInt(FIELD_ID)});
		} else {
			mData.remove(FIELD_ID);
			setFieldInt(FIELD_ID, (int)dbase.insert(TABLE_NAME, "ID" , mData));
		}
	}
	
	/**
	 * Deletes one medicine's history within a pattern, opening the writable database itself;
	 * returns false only when the delete throws.
	 */
	public static boolean deleteAll(DBHandler handler, int patternID, int medicineID){
		try{
			handler.getWritableDatabase().delete(TABLE_NAME, 
					FIELD_PATTERN_ID+"=? AND "+
					FIELD_MEDICINE_ID+"=? ", 
					new String[]{""+patternID, ""+medicineID});
		} catch (Exception ex){
			return false;
		}
		return true;
	}
	
	public static boolean deleteAll(DBHandler handler, int patternID){
		SQLiteDatabase dbase = handler.getWritableDatabase();
		return deleteAll(dbase, patternID);
	}
	
	/**
	 * Removes all history rows of a pattern whatever the medicine; false if the delete throws.
	 */
	public static boolean deleteAll(SQLiteDatabase dbase, int patternID){
		try{
			dbase.delete(TABLE_NAME, 
					FIELD_PATTERN_ID+"=?", 
					new String[]{""+patternID});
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
	 * Removes all history rows with this pid; unlike Table_MedicineSchedules.deleteComplete it
	 * leaves reminders alone.
	 */
	public static boolean deleteComplete(SQLiteDatabase dbase, int pid){
		try{
			dbase.delete(TABLE_NAME, 
					FIELD_PID+"=?", 
					new String[]{""+pid});
		} catch (Exception ex){
			return false;
		}
		return true;
	}
	
	
	/**
	 * Sorting by medicine_on descending with LIMIT 1 gives the row with the greatest stored value
	 * for this pattern and medicine, or null when none exists or the query fails.
	 */
	public static Table_MedicinesHistory getLatestRecord(DBHandler handler, int patternID, int medicineID){
		Table_MedicinesHistory data = null;
        Cursor res = null;
        try{
        	res = handler.query("SELECT "+
        			getAllFields()+
        			" FROM "+TABLE_NAME+" WHERE "+
        			FIELD_PATTERN_ID+"="+patternID+" AND "+
        			FIELD_MEDICINE_ID+"="+medicineID+" "+
        			"ORDER BY "+FIELD_MEDICINE_ON+" DESC LIMIT 1");
        	if(res == null || res.getCount()<=0) return data;
        	if(res.moveToFirst()){
        		data = new Table_MedicinesHistory();
        		data.setData(res);
        	}
        } catch (Exception ex){
        } finally {
        	try{if(res != null) res.close();}catch (Exception ex){}
        }
        return data;
	}
	
	public static Table_MedicinesHistory get(DBHandler handler, int id){
		SQLiteDatabase dbase = handler.getReadableDatabase();
		return get(dbase, FIELD_ID, id);
	}
	
	public static Table_MedicinesHistory get(SQLiteDatabase dbase, int id){
		return get(dbase, FIELD_ID, id);
	}
	
	/**
	 * field is placed into the SQL as a column name and value as a number; only the first matching
	 * row becomes a record.
	 */
	public static Table_MedicinesHistory get(SQLiteDatabase dbase, String field, int value){
		Table_MedicinesHistory data = null;
        Cursor res = null;
        try{
        	res = dbase.rawQuery("SELECT "+
        			getAllFields()+
        			" FROM "+TABLE_NAME+" WHERE "+
        			field+"="+value, null);
        	if(res == null || res.getCount()<=0) return data;
        	if(res.moveToFirst()){
        		data = new Table_MedicinesHistory();
        		data.setData(res);
        	}
        } catch (Exception ex){
        } finally {
        	try{if(res != null) res.close();}catch (Exception ex){}
        }
        return data;
	}
	
	public static Table_MedicinesHistory getHistory(DBHandler handler, int patternID, int medicineID, int scheduleID){
		SQLiteDatabase dbase = handler.getReadableDatabase();
		return getHistory(dbase, patternID, medicineID, scheduleID);
	}
	
	/**
	 * Finds the entry tying a medicine to one schedule of a pattern; if several rows match, only
	 * the first returned is used, and null means no match or an error.
	 */
	public static Table_MedicinesHistory getHistory(SQLiteDatabase dbase, int patternID, int medicineID, int scheduleID){
		Table_MedicinesHistory history = null;
        Cursor res = null;
        try{
        	res = dbase.rawQuery("SELECT "+
        			getAllFields()+" FROM "+TABLE_NAME+" WHERE "+
        			FIELD_PATTERN_ID+"="+patternID+" AND "+
        			FIELD_MEDICINE_ID+"="+medicineID+" AND "+
        			FIELD_SCHEDULE_ID+"="+scheduleID, null);
        	if(res == null || res.getCount()<=0) return history;
        	if(res.moveToFirst()){
        		history = new Table_MedicinesHistory();
        		history.setData(res);
        	}
        } catch (Exception ex){
        } finally {
        	try{if(res != null) res.close();}catch (Exception ex){}
        }
        return history;
	}
	
	/**
	 * Collects every history row of a pattern that references this schedule, across all medicines.
	 * Returns null for no rows or an exception; the finally block still closes the cursor after
	 * the return inside try.
	 */
	public static ArrayList<Table_MedicinesHistory> getHistoryRemoved(DBHandler handler, int patternID, int scheduleID){
		Cursor res = null;
        try{
        	res = handler.query("SELECT "+
        			getAllFields()+" FROM "+TABLE_NAME+" WHERE "+
        			FIELD_PATTERN_ID+"="+patternID+" AND "+
        			FIELD_SCHEDULE_ID+"="+scheduleID);
        	if(res == null || res.getCount()<=0) return null;
        	ArrayList<Table_MedicinesHistory> remvHists = new ArrayList<Table_MedicinesHistory>();
        	while(res.moveToNext()){
        		Table_MedicinesHistory tmHist = new Table_MedicinesHistory();
        		tmHist.setData(res);
        		remvHists.add(tmHist);
        	}
        	return remvHists;
        } catch (Exception ex){
        } finally {
        	try{if(res != null) res.close();}catch (Exception ex){}
        }
        return null;
	}
	
	public static ArrayList<Table_MedicinesHistory> getList(DBHandler handler, int patternID, int medicineID){
		SQLiteDatabase dbase = handler.getReadableDatabase();
        return getList(dbase, patternID, medicineID);
	}
	
	/**
	 * A medicineID of 0 or less drops the medicine filter: getList(db, 4, 0) returns every history
	 * row of pattern 4, while getList(db, 4, 9) returns only medicine 9's rows, both ordered by
	 * medicine_on ascending. Null, not an empty list, means no rows or a failed query.
	 */
	public static ArrayList<Table_MedicinesHistory> getList(SQLiteDatabase dbase, int patternID, int medicineID){
		ArrayList<Table_MedicinesHistory> datas = null;
		Table_MedicinesHistory data = null;
        Cursor res = null;
        try{
        	res = dbase.rawQuery(
        			"SELECT "+getAllFields()+
        			" FROM "+TABLE_NAME+" WHERE "+
        			"ID>0 AND "+
        			FIELD_PATTERN_ID+"="+patternID+" "+
        			((medicineID>0)?" AND "+FIELD_MEDICINE_ID+"="+medicineID:"")+" "+
        			" ORDER BY "+FIELD_MEDICINE_ON+" ASC", null);
        	if(res == null || res.getCount()<=0) return datas;
        	datas = new ArrayList<Table_MedicinesHistory>();
        	while(res.moveToNext()){
        		data = new Table_MedicinesHistory();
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
	 * setData looks columns up by name, so the order here does not matter, but each column it
	 * reads must appear.
	 */
	public static String getAllFields(){
		String fields = " "+FIELD_ID+", "+
    			FIELD_PID+", "+
    			FIELD_PATTERN_ID+", "+
    			FIELD_MEDICINE_ID+", "+
    			FIELD_SCHEDULE_ID+", "+
    			FIELD_MEDICINE_NO+", "+
    			FIELD_MEDICINE_DOSAGE+", "+
    			FIELD_MEDICINE_ON+", "+
    			FIELD_MEDICINE_STATUS+", "+
    			FIELD_MEDICINE_STATUS_ON+" ";
		return fields;
	}
	
	/**
	 * medicine_dosage is declared VARCHAR(20); both time columns are DATETIME.
	 */
	public static String getCreateTable(){
		String query = 
				"CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
					FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
					FIELD_PID+" INTEGER,"+
					FIELD_PATTERN_ID+" INTEGER,"+
					FIELD_MEDICINE_ID+" INTEGER,"+
					FIELD_SCHEDULE_ID+" INTEGER,"+
					FIELD_MEDICINE_NO+" INTEGER,"+
					FIELD_MEDICINE_DOSAGE+" VARCHAR(20),"+
					FIELD_MEDICINE_ON+" DATETIME,"+
					FIELD_MEDICINE_STATUS+" INTEGER,"+
					FIELD_MEDICINE_STATUS_ON+" DATETIME"+
				")";
		return query;
	}
	
	public static String[] getUpdates(){
		ArrayList<String> queries = new ArrayList<String>();
		// Removes 'C' reminders whose PID no longer matches any schedule id, the same link the
		// schedule deletes keep.
		queries.add("DELETE FROM reminders WHERE TYPE='C' AND PID NOT IN (SELECT ID FROM medicines_schedules)");
		String[] list = new String[queries.size()];
		queries.toArray(list);
		return list;
	}
	
	/**
	 * No upgrade statements, so callers running the list execute nothing.
	 */
	public static String[] getUpgradeTable(){
		ArrayList<String> queries = new ArrayList<String>();
		String[] list = new String[queries.size()];
		queries.toArray(list);
		return list;
	}
	
}
