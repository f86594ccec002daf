/*
 * Maps one row of the medicines_list table onto a ContentValues map and provides static SQL
 * helpers to create, read, save and delete those rows. Instances are filled from a cursor or from
 * defaults, changed through the typed field accessors, and written back by save, which updates an
 * existing id or inserts a new one. Rows of one pattern form a group: a primary row holds 0 in
 * primary_medicine and other rows hold the primary's id, and deleting a primary promotes a child
 * or removes the whole pattern. Other helpers choose rows that are still open or can be picked,
 * mark a row completed once no qualifying schedule remains, and find the next upcoming schedule.
 */
package main.java.com.selvavia._new_ui.database;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Table_MedicineList {
	public static final String TABLE_NAME 				= "medicines_list";
	
	// Fields
	public static final String FIELD_ID 				= "id";
	/**
	 * Groups rows across patterns; getMedicines selects by it and deleteComplete removes every row
	 * with a given value.
	 */
	public static final String FIELD_PID 				= "pid";
	public static final String FIELD_PATTERN_ID 		= "pattern_id";
	/**
	 * 0 marks the primary row of its group; a non-zero value is the id of the primary row that
	 * this row belongs to, as delete and getChildren rely on.
	 */
	public static final String FIELD_PRIMARY_MEDICINE 	= "primary_medicine";
	public static final String FIELD_MEDICINE_NAME 		= "medicine_name";
	public static final String FIELD_MEDICINE_DOSAGE 	= "medicine_dosage";
	public static final String FIELD_MEDICINE_STOCK 		= "medicine_stock";
	public static final String FIELD_MEDICINE_STOCK_NEEDED = "medicine_stock_needed";
	/**
	 * Holds "T" once updateCompletedIf finds no remaining schedule, otherwise "F"; getAll filters
	 * on it.
	 */
	public static final String FIELD_MEDICATION_COMPLETED = "medication_completed";
	
	/**
	 * One row keyed by column name; this same map is passed to insert and update, so every key it
	 * holds must be a real column.
	 */
	private ContentValues mData = new ContentValues();
	
	/**
	 * Defaults for a row not yet stored: id 0 makes save insert, and primary_medicine 0 makes the
	 * row its own primary.
	 */
	public Table_MedicineList(){
		mData.put( FIELD_ID, 0 );
		mData.put( FIELD_PID, 0 );
		mData.put( FIELD_PATTERN_ID, 0 );
		mData.put( FIELD_PRIMARY_MEDICINE, 0 );
		
		mData.put( FIELD_MEDICINE_NAME, "" );
		mData.put( FIELD_MEDICINE_DOSAGE, "1" );
		mData.put( FIELD_MEDICINE_STOCK, "1" );
		mData.put( FIELD_MEDICINE_STOCK_NEEDED, 1 );
		mData.put( FIELD_MEDICATION_COMPLETED, "F" );
	}
	
	/**
	 * The cursor must already sit on a row; a null or empty cursor, or one still before the first
	 * row, leaves the current values unchanged.
	 */
	public void setData(Cursor cur){
		if( cur==null || cur.getCount()==0 || cur.getPosition()<0 ) return;
		
		mData.put( FIELD_ID, cur.getInt(cur.getColumnIndex(FIELD_ID)) );
		mData.put( FIELD_PID, cur.getInt(cur.getColumnIndex(FIELD_PID)) );
		mData.put( FIELD_PATTERN_ID, cur.getInt(cur.getColumnIndex(FIELD_PATTERN_ID)) );
		mData.put( FIELD_PRIMARY_MEDICINE, cur.getInt(cur.getColumnIndex(FIELD_PRIMARY_MEDICINE)) );
		
		mData.put( FIELD_MEDICINE_NAME, cur.getString(cur.getColumnIndex(FIELD_MEDICINE_NAME)) );
		mData.put( FIELD_MEDICINE_DOSAGE, cur.getString(cur.getColumnIndex(FIELD_MEDICINE_DOSAGE)) );
		mData.put( FIELD_MEDICINE_STOCK, cur.getString(cur.getColumnIndex(FIELD_MEDICINE_STOCK)) );
		// Read as a double to match the DOUBLE column, although the constructor's default is the
		// integer 1.
		mData.put( FIELD_MEDICINE_STOCK_NEEDED, cur.getDouble(cur.getColumnIndex(FIELD_MEDICINE_STOCK_NEEDED)) );
		mData.put( FIELD_MEDICATION_COMPLETED, cur.getString(cur.getColumnIndex(FIELD_MEDICATION_COMPLETED)) );
	}
	
	public void setData(ContentValues data){
		// Merges instead of replacing, so keys missing from data keep their current values.
		mData.putAll(data);
	}
	
	public ContentValues getData(){
		// Returns the live map, so a caller's changes to it alter this object and what save
		// writes.
		return mData;
	}
	
	public static String getAllFields(){
		return getAllFields("");
	}
	
	public static String getAllFields(String tableAlias){
		// With alias "m" this yields " m.id, m.pid, ..., m.medication_completed "; the leading and
		// trailing spaces let the list be concatenated straight into SQL.
		String prefix = TextUtils.isEmpty(tableAlias) ? "" : tableAlias+".";
		return " "+
				prefix+FIELD_ID+", "+
				prefix+FIELD_PID+", "+
				prefix+FIELD_PATTERN_ID+", "+
				prefix+FIELD_PRIMARY_MEDICINE+", "+
				
				prefix+FIELD_MEDICINE_NAME+", "+
				prefix+FIELD_MEDICINE_DOSAGE+", "+
				prefix+FIELD_MEDICINE_STOCK+", "+
				prefix+FIELD_MEDICINE_STOCK_NEEDED+", "+
				prefix+FIELD_MEDICATION_COMPLETED+" ";
	}
	
	public String getField(String field){
		return mData.getAsString(field);
	}
	/**
	 * Unboxes the stored value, so a missing key or a null value throws NullPointerException.
	 */
	public int getFieldInt(String field){
		return mData.getAsInteger(field);
	}
	public double getFieldDouble(String field){
		return mData.getAsDouble(field);
	}
	public boolean getFieldBoolean(String field){
		return mData.getAsBoolean(field);
	}

	public void setField(String field, String value){
		mData.put(field, value);
	}
	public void setFieldInt(String field, int value){
		mData.put(field, value);
	}
	public void setFieldDouble(String field, double value){
		mData.put(field, value);
	}
	public void setFieldBoolean(String field, boolean value){
		mData.put(field, value);
	}
	
	public void save(DBHandler db){
		save(db.getWritableDatabase());
	}
	
	public void save(DBHandler db, boolean updateReceiver){
		// The id is read before saving, so only rows that already existed trigger the
		// shared-medication update, and newly inserted rows never do.
		int id = getFieldInt( FIELD_ID );
		save(db.getWritableDatabase());
		if( updateReceiver && id>0 ){
			Table_SharedMedications.updateMedicationIf( db.mContext, db.getWritableDatabase(), getFieldInt( FIELD_PID ), true, false, updateReceiver, null );
		}
	}
	
	public void save(SQLiteDatabase db){
		// A positive id means the row exists; autoincrement ids start at 1, so 0 or less is
		// treated as new.
		if( getFieldInt(FIELD_ID) > 0 ){
			db.update(TABLE_NAME, mData, FIELD_ID+"=?", new String[]{ getFieldInt(FIELD_ID)+"" });
		} else {
			// The id key is removed so SQLite assigns the autoincrement value; the id that insert
			// returns is then stored, and it is -1 if the insert fails.
			mData.remove(FIELD_ID);
			int id = (int) db.insert( TABLE_NAME, "ID", mData );
			setFieldInt( FIELD_ID, id );
		}
	}
	
	/**
	 * With prompt set, the delete runs later from the dialog's Yes button, so the method returns
	 * true as soon as the dialog is shown, before the user answers, and onDelete runs only after
	 * confirmation.
	 */
	public static boolean delete(DBHandler db, Context context, int id, boolean prompt, final Runnable onDelete){
		try{
			if( prompt ){
				Table_MedicineList medicine = get( db, id );
				new AlertDialog.Builder(context)
					.setTitle( R.string.label_confirm )
					.setMessage( Lang.getString( context, R.string.label_confirm_delete_x, medicine.getField(Table_MedicineList.FIELD_MEDICINE_NAME) ))
					.setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which){
							delete( db, id, onDelete );
						}
					} )
					.setNegativeButton( R.string.action_no_no, null )
					.show();
			} else {
				delete( db, id, onDelete );
			}
		} catch( Exception ex ){
			Log.e( "delete", ex.toString() );
			return false;
		}
		
		return true;
	}
	
	/**
	 * Deletes one row and its history, repairing the group first when the row is a primary; every
	 * exception is caught and reported as false.
	 */
	public static boolean delete(DBHandler db, int id, Runnable onDelete){
		try{
			Table_MedicineList medicine = get( db, id );
			int pattern_id = medicine.getFieldInt( FIELD_PATTERN_ID );
			// Only a primary row can have children; a child row is removed without touching the
			// rest of its group.
			if( medicine.getFieldInt(FIELD_PRIMARY_MEDICINE)==0 ){
				ArrayList<Table_MedicineList> childrens = getChildren( db, id );
				if( childrens==null || childrens.size()==0 ){ //no children, delete whole pattern
					Table_MedicinePattern.delete( db, pattern_id );
				} else { //children exists, first child becomes the new primary
					// getChildren sorts by name, so the child whose name comes first becomes the
					// new primary. With children A(7), B(8) and C(9), A gets 0 and B and C get 7.
					int primary = childrens.get(0).getFieldInt(FIELD_ID);
					childrens.get(0).setFieldInt( Table_MedicineList.FIELD_PRIMARY_MEDICINE, 0 );
					childrens.get(0).save( db );
					for( int i=1; i<childrens.size(); i++ ){
						childrens.get(i).setFieldInt( Table_MedicineList.FIELD_PRIMARY_MEDICINE, primary );
						childrens.get(i).save( db );
					}
				}
			}
			// Both pattern and id must match, and history rows for the same pair are removed
			// afterwards.
			delete( db, pattern_id, id ); 
			Table_MedicinesHistory.deleteAll( db, pattern_id, id );
			if( onDelete!=null ){
				onDelete.run();
			}
		} catch( Exception ex ){
			return false;
		}
		
		return true;
	}
	
	public static boolean delete(DBHandler db, int pattern_id, int id){
		try{
			// Matching on pattern_id as well as id keeps a stale id from removing a row of another
			// pattern.
			db.getWritableDatabase().delete( TABLE_NAME, FIELD_PATTERN_ID+"=? AND "+FIELD_ID+"=?", new String[] { pattern_id+"", id+"" } );
		} catch( Exception ex ){
			return false;
		}
		return true;
	}
	
	public static boolean deleteAll(DBHandler db, int pattern_id){
		return deleteAll( db.getWritableDatabase(), pattern_id );
	}
	
	public static boolean deleteAll(SQLiteDatabase db, int pattern_id){
		try{
			// Removes every row of the pattern, primary and children alike; a failure is reported
			// as false instead of thrown.
			db.delete( TABLE_NAME, FIELD_PATTERN_ID+"=? ", new String[] { pattern_id+"" } );
		} catch( Exception ex ){
			return false;
		}
		return true;
	}
	
	public static boolean deleteComplete(DBHandler db, int pid){
		return deleteComplete( db.getWritableDatabase(), pid );
	}
	
	public static boolean deleteComplete(SQLiteDatabase db, int pid){
		try{
			// Wider than deleteAll: removes every row sharing this pid across all patterns.
			db.delete( TABLE_NAME, FIELD_PID+"=? ", new String[] { pid+"" } );
		} catch( Exception ex ){
			return false;
		}
		return true;
	}
	
	public static Table_MedicineList get(DBHandler db, int id){
		return get( db.getReadableDatabase(), FIELD_ID, id );
	}
	
	public static Table_MedicineList get(SQLiteDatabase db, int id){
		return get( db, FIELD_ID, id );
	}
	
	/**
	 * The field name and value are built into the SQL text, so field must be a column name. Only
	 * the first matching row is used; no match or any exception gives null, and the cursor is
	 * always closed.
	 */
	public static Table_MedicineList get(SQLiteDatabase db, String field, int value){
		Table_MedicineList medicine;
		Cursor cur = null;
		try{	
			cur = db.rawQuery( "SELECT "+getAllFields()+" FROM "+TABLE_NAME+" WHERE "+field+"="+value, null );
			if( cur==null ) return null;
			if( cur.getCount()<=0 || !cur.moveToFirst() ) return null;
			
			medicine = new Table_MedicineList();
			medicine.setData(cur);
		} catch ( Exception ex ) {
	    	return null;
	    } finally {
        	if( cur!=null ) cur.close();
        }
		return medicine;
	}
	public static ArrayList<Table_MedicineList> getMedicines(DBHandler db, int pid){
		return getMedicines( db.getReadableDatabase(), pid );
	}
	
	public static ArrayList<Table_MedicineList> getMedicines(SQLiteDatabase db, int pid){
		return getMedicinesFor( db, FIELD_PID, pid );
	}
	
	public static ArrayList<Table_MedicineList> getMedicinesFor(DBHandler db, String field, int value){
		return getMedicinesFor( db.getReadableDatabase(), field, value );
	}
	public static ArrayList<Table_MedicineList> getMedicinesFor(SQLiteDatabase db, String field, int value){
		ArrayList<Table_MedicineList> medicines;
		Cursor cur = null;
		try{
			// No match gives null rather than an empty list, so callers must check for null before
			// iterating.
			cur = db.rawQuery( "SELECT "+getAllFields()+" FROM "+TABLE_NAME+" WHERE "+field+"="+value, null );
			if( cur==null ) return null;
			if( cur.getCount()<=0 ) return null;
			medicines = new ArrayList<Table_MedicineList>();
			// A new cursor starts before the first row, so moveToNext visits every row, the first
			// included.
			while( cur.moveToNext() ){
				Table_MedicineList medicine = new Table_MedicineList();
				medicine.setData(cur);
				medicines.add(medicine);
			}
		} catch ( Exception ex ) {
	    	return null;
	    } finally {
        	if( cur!=null ) cur.close();
        }
		return medicines;
	}
	
	public static ArrayList<Table_MedicineList> getAll(DBHandler db, boolean completed){
		return getAll( db.getReadableDatabase(), completed );
	}
	
	public static ArrayList<Table_MedicineList> getAll(SQLiteDatabase db, boolean completed){
		ArrayList<Table_MedicineList> medicines;
		Cursor cur = null;
		// completed true selects ='T', false selects <>'T'. Under SQL rules a NULL never matches
		// <>, so rows with a NULL flag are in neither list until getUpdates fills them with 'F'.
		String where = " WHERE "+Table_MedicineList.FIELD_MEDICATION_COMPLETED+(completed?"=":"<>")+"'T' "; 
		try{
			// Newest patterns come first by pattern_id, and within a pattern rows follow insertion
			// order by id.
			String query = "SELECT "+getAllFields()+" FROM "+TABLE_NAME+" "+where+" ORDER BY "+FIELD_PATTERN_ID+" DESC, "+FIELD_ID+" ASC";
			cur = db.rawQuery( query, null );
			if( cur==null ) return null;
			if( cur.getCount()<=0 ) return null;
			medicines = new ArrayList<Table_MedicineList>();
			while( cur.moveToNext() ){
				Table_MedicineList medicine = new Table_MedicineList();
				medicine.setData(cur);
				medicines.add(medicine);
			}
		} catch ( Exception ex ) {
	    	return null;
	    } finally {
        	if( cur!=null ) cur.close();
        }
		return medicines;
	}
	
	public static ArrayList<Table_MedicineList> getChildren(DBHandler db, int primary_medicine){
		ArrayList<Table_MedicineList> medicines;
		Cursor cur = null;
		try{
			// Returns rows whose primary_medicine equals the given id, sorted by name; delete
			// depends on this order to choose the new primary.
			cur = db.query( "SELECT "+getAllFields()+" FROM "+TABLE_NAME+" WHERE "+FIELD_PRIMARY_MEDICINE+"="+primary_medicine+" ORDER BY "+Table_MedicineList.FIELD_MEDICINE_NAME+" ASC" );
			if( cur==null ) return null;
			if( cur.getCount()<=0 ) return null;
			medicines = new ArrayList<Table_MedicineList>();
			while( cur.moveToNext() ){
				Table_MedicineList medicine = new Table_MedicineList();
				medicine.setData(cur);
				medicines.add(medicine);
			}
		} catch ( Exception ex ) {
	    	return null;
	    } finally {
        	if( cur!=null ) cur.close();
        }
		return medicines;
	}
	
	public static String getChildNames(DBHandler db, int primary_medicine){
		Cursor cur = null;
		try{
			cur = db.query( "SELECT "+getAllFields()+" FROM "+TABLE_NAME+" WHERE "+FIELD_PRIMARY_MEDICINE+"="+primary_medicine+" ORDER BY "+Table_MedicineList.FIELD_MEDICINE_NAME+" ASC" );
			if( cur==null ) return "";
			if( cur.getCount()<=0 ) return "";
			StringBuilder msg = new StringBuilder();
			while( cur.moveToNext() ){
				// Each name gets ", " after it, so children A and B give "A, B, " with the
				// separator left at the end; no children or an error give "".
				msg.append( cur.getString(cur.getColumnIndex(FIELD_MEDICINE_NAME)) ).append(", ");
			}
			return msg.toString(); 
		} catch ( Exception ex ) {
	    	return "";
	    } finally {
        	if( cur!=null ) cur.close();
        }
	}
	
	/**
	 * Only primary and not received as shared
	 * @param db
	 * @param pid
	 * @return
	 */
	public static ArrayList<Table_MedicineList> getPickableList(DBHandler db, int pid){
		ArrayList<Table_MedicineList> medicines;
		Cursor cur = null;
		try{
			// Only primary rows for this pid are candidates; children never appear in the pick
			// list.
			String query = "SELECT "+getAllFields()+" FROM "+TABLE_NAME+" WHERE "+Table_MedicineList.FIELD_PRIMARY_MEDICINE+"=0 "+
							" AND "+FIELD_PID+"="+pid+" "+
							" ORDER BY "+Table_MedicineList.FIELD_MEDICINE_NAME+" ASC";
			cur = db.query( query );
			if( cur==null ) return null;
			if( cur.getCount()<=0 ) return null;
			medicines = new ArrayList<>();
			while( cur.moveToNext() ){
				// The share lookup runs once for each candidate row, keyed by its pattern and by
				// the "P_PHONE" setting read from the database.
				Table_SharedMedications.ShareInfo shared = Table_SharedMedications.getShareInfo( db.getReadableDatabase(), cur.getInt(cur.getColumnIndex(FIELD_PATTERN_ID)), Settings.getString( db.mContext, db.getWritableDatabase(), "P_PHONE" ));
				// A row is left out only when share info exists and is marked received; rows with
				// no share info are always kept.
				if( !TextUtils.isEmpty( shared.info ) ){ //yes, there is share info
					if( shared.received ){ //okay, shared medicine is received, so removed it from pickable list
						continue;
					}
				}
				Table_MedicineList medicine = new Table_MedicineList();
				medicine.setData(cur);
				medicines.add(medicine);
			}
		} catch ( Exception ex ) {
	    	return null;
	    } finally {
        	if( cur!=null ) cur.close();
        }
		return medicines;
	}
	
	public static void updateCompletedIf(DBHandler db, int medicine_id){
		Cursor cur = null;
		try {
			final int pattern_id;
			Table_MedicineList medicine = get( db, medicine_id );
			if( medicine==null ) return;
			pattern_id = medicine.getFieldInt(FIELD_PATTERN_ID);
			// Selects the pattern's schedules whose ids have no history row for this medicine with
			// status above 1, meaning the schedules still open.
			cur = db.query( "SELECT * FROM medicines_schedules "+
						" WHERE id NOT IN ( SELECT schedule_id FROM medicines_history WHERE pattern_id="+pattern_id+" AND medicine_id="+medicine_id+" AND medicine_status>1)"+
						" AND pattern_id="+pattern_id );
			// No open schedule left marks the row "T". Nothing here sets it back to "F" once
			// schedules are added.
			if( cur==null || cur.getCount()<=0 ){
				medicine.setField(Table_MedicineList.FIELD_MEDICATION_COMPLETED, "T" );
				medicine.save(db);
			}
		} catch (Exception e) {
			// Errors are only printed, so the caller cannot tell a failure from a row that still
			// has open schedules.
			e.printStackTrace();
		}
		finally{
			if( cur!=null ) cur.close();
		}
	}
	
	public static Table_MedicineSchedules getNextSchedule(DBHandler db, int pattern_id, int medicine_id){
		Table_MedicineSchedules schedule;
		Cursor cur = null;
		try{
			// Uses the same open-schedule filter as updateCompletedIf, limited to dates on or
			// after the string from DateUtils.getDateStr. Sorting by medicine_on and taking the
			// first row gives the earliest remaining schedule, or null if there is none.
			String query =  "SELECT "+Table_MedicineSchedules.getAllFields()+" \n"+
					        "FROM medicines_schedules \n"+
							"WHERE id NOT IN ( \n"+
							"		SELECT schedule_id \n"+
							"		FROM medicines_history \n"+
							"		WHERE pattern_id="+pattern_id+" \n"+
							"		AND medicine_id="+medicine_id+" \n"+
							"		AND medicine_status>1 \n"+
							") \n"+
							"AND DATE(medicine_on)>='"+DateUtils.getDateStr()+"' \n"+ 
							" AND pattern_id="+pattern_id+" \n"+
							" ORDER BY medicine_on ASC"; 
			cur = db.query( query );
			if( cur==null ) return null;
			if( cur.getCount()<=0 || !cur.moveToFirst() ) return null;
			
			schedule = new Table_MedicineSchedules();
			schedule.setData(cur);
		} catch ( Exception ex ) {
	    	ex.printStackTrace();
	    	return null;
	    } finally {
        	if( cur!=null ) cur.close();
        }
		return schedule;
	}
	
	/**
	 * IF NOT EXISTS lets this run on every startup without failing when the table already exists.
	 */
	public static String getCreateTable(){
		return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
	            FIELD_ID +" INTEGER PRIMARY KEY AUTOINCREMENT,"+ 
	            FIELD_PID +" INTEGER,"+ 
	            FIELD_PATTERN_ID +" INTEGER,"+ 
	            FIELD_PRIMARY_MEDICINE +" INTEGER,"+ 
	            
	            FIELD_MEDICINE_NAME +" VARCHAR(50),"+ 
	            FIELD_MEDICINE_DOSAGE +" VARCHAR(20),"+ 
	            FIELD_MEDICINE_STOCK +" VARCHAR(20),"+
	            FIELD_MEDICINE_STOCK_NEEDED +" DOUBLE,"+
	            FIELD_MEDICATION_COMPLETED +" VARCHAR(1)"+
	            ")";
	}
	
	/**
	 * Backfills NULL or empty columns with defaults so the filters and parsers above see values.
	 * Here stock gets 0, while a new object defaults to "1".
	 */
	public static String[] getUpdates(){
		return new String[]{
			"UPDATE "+TABLE_NAME+" SET "+FIELD_PRIMARY_MEDICINE+"=0  WHERE "+FIELD_PRIMARY_MEDICINE+" IS NULL OR "+FIELD_PRIMARY_MEDICINE+"='' ",
			"UPDATE "+TABLE_NAME+" SET "+FIELD_MEDICATION_COMPLETED+"='F'  WHERE "+FIELD_MEDICATION_COMPLETED+" IS NULL OR "+FIELD_MEDICATION_COMPLETED+"='' ",
			
			"UPDATE "+TABLE_NAME+" SET "+FIELD_MEDICINE_DOSAGE+"=1  WHERE "+FIELD_MEDICINE_DOSAGE+" IS NULL OR "+FIELD_MEDICINE_DOSAGE+"='' ",
			"UPDATE "+TABLE_NAME+" SET "+FIELD_MEDICINE_STOCK+"=0  WHERE "+FIELD_MEDICINE_STOCK+" IS NULL OR "+FIELD_MEDICINE_STOCK+"='' ",
			"UPDATE "+TABLE_NAME+" SET "+FIELD_MEDICINE_STOCK_NEEDED+"=0  WHERE "+FIELD_MEDICINE_STOCK_NEEDED+" IS NULL OR "+FIELD_MEDICINE_STOCK_NEEDED+"='' ",
		};
	}
	
	/**
	 * No schema upgrade steps are defined for this table, so the array is empty.
	 */
	public static String[] getUpgradeTable(){
		return new String[]{
		};
	}
};
