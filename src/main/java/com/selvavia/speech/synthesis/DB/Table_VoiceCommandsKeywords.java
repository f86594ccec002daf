/*
 * Wraps one row of the commands_keywords table, which links keyword strings to a command id, in a
 * ContentValues map keyed by column name. A new instance starts with id 0, command id 0 and an
 * empty keyword. setData fills the map from the current cursor row or merges another map, and save
 * either updates the row or inserts it and stores the new id. The static helpers build SELECT
 * statements and return one row, a list ordered by command id, or the name of a command matching a
 * keyword. On no rows or on any caught exception they return null.
 */
package com.selvavia.speech.synthesis.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class Table_VoiceCommandsKeywords {
	public static final String TABLE_NAME      	= "commands_keywords";
	public static final String FIELD_ID      	= "id";
	public static final String FIELD_COMMAND_ID = "command_id";
	public static final String FIELD_KEYWORDS   = "command_keyword";
	
	/**
	 * Passed as-is to update and insert, so every key put into it becomes a column in the SQL
	 * statement.
	 */
	private ContentValues mData = new ContentValues();
	
	/**
	 * A new instance has id 0, which makes save insert rather than update.
	 */
	public Table_VoiceCommandsKeywords(){
		mData.put(FIELD_ID, 0);
		mData.put(FIELD_COMMAND_ID, 0);
		mData.put(FIELD_KEYWORDS, "");
	}
	
	public void setData(Cursor c) {
    	// Leaves the current values unchanged when the cursor is null, empty, or still before its
    	// first row (position -1).
    	if(c==null || c.getCount()==0 || c.getPosition()<0) return;

		mData.put(FIELD_ID, c.getInt(c.getColumnIndex(FIELD_ID)));
		mData.put(FIELD_COMMAND_ID, c.getInt(c.getColumnIndex(FIELD_COMMAND_ID)));
		mData.put(FIELD_KEYWORDS, c.getString(c.getColumnIndex(FIELD_KEYWORDS)));
    }
	
	public void setData(ContentValues data) {
		// putAll merges the maps, so a partial map changes only the columns it contains and keeps
		// the rest.
		mData.putAll(data);
    }
	
	/**
	 * Returns the live map itself, so a change made through the result changes this row's data.
	 */
	public ContentValues getData() {
    	return mData;
    }
	
	public String getField(String name){
		return mData.getAsString(name);
	}

	public int getFieldInt(String name){
		// getAsInteger yields null for a missing or unconvertible key, and unboxing that null
		// throws NullPointerException.
		return mData.getAsInteger(name);
	}
	
	public void setField(String name, String value){
		mData.put(name, value);
	}
	
	public void setFieldInt(String name, int value){
		mData.put(name, value);
	}
	
	/**
	 * The fresh item has id 0, so save inserts. The method returns the new row id, or 0 if
	 * anything throws; insert's failure result of -1 comes back as -1.
	 */
	public static int save(DBHelper db, int commandId, String keyword){
		try {
			Table_VoiceCommandsKeywords item = new Table_VoiceCommandsKeywords();
			item.setFieldInt(FIELD_ID, 0);
			item.setFieldInt(FIELD_COMMAND_ID, commandId);
			item.setField(FIELD_KEYWORDS, keyword);
			item.save(db);
			return item.getFieldInt(FIELD_ID);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}
	
	public void save(DBHelper dbHelper) {
    	save(dbHelper.getWritableDatabase());
	}
	
	public void save(SQLiteDatabase db) {
		// With id above 0 the row is updated by id. Otherwise the id key is removed so
		// AUTOINCREMENT assigns one, and the returned row id is stored. For example, an insert
		// that becomes row 7 leaves id 7, so a second save updates row 7.
		if(getFieldInt(FIELD_ID)>0){
			db.update(TABLE_NAME, mData, FIELD_ID+"=?", new String[]{""+getFieldInt(FIELD_ID)});
		} else {
			mData.remove(FIELD_ID);
			setFieldInt(FIELD_ID, (int) db.insert(TABLE_NAME, "ID", mData));
		}
    }
	
	public static boolean deleteAll(DBHelper dbHelper, int commandId) {
		return deleteAll(dbHelper.getWritableDatabase(), commandId);
	}
	
	public static boolean deleteAll(SQLiteDatabase database, int commandId) {
    	try {
    		// Returns true whenever delete does not throw, even if no rows matched.
    		database.delete(TABLE_NAME, FIELD_COMMAND_ID+"="+commandId, null);
            return true;
        } catch (Exception e) {
            return false;
        }
	}
	
	public static Table_VoiceCommandsKeywords get(DBHelper dbHelper, int ID) {
    	return get(dbHelper, FIELD_ID, ID);
    } 
	
	public static Table_VoiceCommandsKeywords get(DBHelper dbHelper, String field, int value) {
		try {
			// Builds "WHERE field=value" with the integer written directly into the statement.
			Cursor cur = dbHelper.query("SELECT "+getAllFields()+" FROM "+TABLE_NAME+" WHERE "+field+"="+value);
			if(cur!=null){
				try {
					// If several rows match, only the first becomes an item.
					if(cur.getCount()>0 && cur.moveToFirst()){
						Table_VoiceCommandsKeywords item = new Table_VoiceCommandsKeywords();
						item.setData(cur);
						return item;
					}
				} finally {
					if(cur!=null){
						try{
							cur.close();
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return null;
	}


	public static ArrayList<Table_VoiceCommandsKeywords> getAll(DBHelper dbHelper) {
		// A single space adds no condition, so every row with id above 0 is returned.
		return getList(dbHelper.getReadableDatabase(), " ");
	}

	public static ArrayList<Table_VoiceCommandsKeywords> getList(DBHelper dbHelper, int commandId) {
		return getList(dbHelper.getReadableDatabase(), " AND "+FIELD_COMMAND_ID+"='"+commandId+"'");
	}

	public static ArrayList<Table_VoiceCommandsKeywords> getList(SQLiteDatabase db, int commandId) {
		return getList(db, " AND "+FIELD_COMMAND_ID+"='"+commandId+"'");
	}

	public static ArrayList<Table_VoiceCommandsKeywords> getListWhat(SQLiteDatabase db, int type) {
		// Selects keywords whose command has the given command_what in commands_list. For example,
		// type 2 returns the keywords of commands 210 to 290 written by RecreateInternalCommands.
		return getList(db, " AND "+FIELD_COMMAND_ID+" IN (SELECT command_id "+
				" FROM commands_list"+
				" WHERE command_what='"+type+"')");
	}

	private static ArrayList<Table_VoiceCommandsKeywords> getList(SQLiteDatabase db, String optionalWhereClause) {
		// A null or empty clause becomes "". Any clause is appended after "id>0 ", so it must
		// begin with AND.
		if( TextUtils.isEmpty(optionalWhereClause) )
			optionalWhereClause = "";
		
		try {
			Cursor cur = db.rawQuery("SELECT "+getAllFields()+
					" FROM "+TABLE_NAME+
					" WHERE "+FIELD_ID+">0 "+optionalWhereClause+
					" ORDER BY "+FIELD_COMMAND_ID+" ASC", null);
			if(cur!=null){
				try {
					// No matching rows yields null rather than an empty list. moveToNext from
					// position -1 starts at the first row.
					if(cur.getCount()>0){
						ArrayList<Table_VoiceCommandsKeywords> list = new ArrayList<>();
						while(cur.moveToNext()){
							Table_VoiceCommandsKeywords item = new Table_VoiceCommandsKeywords();
							item.setData(cur);
							list.add(item);
						}
						return list;
					}
				} finally {
					if(cur!=null){
						try{
							cur.close();
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	public static String getByKeyword(DBHelper dbHelper, String searchTerm, int excludeId) {
		try {
			// Returns the command_name of the first joined row whose keyword equals the escaped
			// searchTerm and whose command id differs from excludeId. For example, searching
			// "stop" with excludeId 260 can still match command 270 or 280, which also carry
			// "stop".
			Cursor cur = dbHelper.query("SELECT m.command_name "+
					" FROM "+TABLE_NAME+" mk "+
					" INNER JOIN commands_list m ON m.command_id="+"mk."+FIELD_COMMAND_ID+" " +
					" WHERE "+FIELD_KEYWORDS+"="+DatabaseUtils.sqlEscapeString(String.valueOf(searchTerm))+" " +
					" AND mk."+FIELD_COMMAND_ID+" <>'"+excludeId+"' ");
			if(cur!=null){
				try {
					if(cur.getCount()>0){
						if ( cur.moveToFirst() ) {
							return cur.getString(0);
						}
					}
				} finally {
					if(cur!=null){
						try{
							cur.close();
						} catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}
		} catch (Exception e) {
		}

		return null;
	}

	public static String getAllFields() {
    	// Both SELECT builders share this column list, so setData can find every column by name.
    	return " "+FIELD_ID+","+
    			" "+FIELD_COMMAND_ID+", "+
    			" "+FIELD_KEYWORDS+" ";
    }

	public static String getCreateTable() {
    	// Because id is AUTOINCREMENT, an insert without an id receives a new one; SQLite does not
    	// enforce the VARCHAR(50) length.
    	return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"(" +
    			FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT," +
    			FIELD_COMMAND_ID+" INTEGER," +
    			FIELD_KEYWORDS+" VARCHAR(50))";
    }

    public static String[] getUpdates() {
		return new String[]{
		};
    }

	public static String[] getUpgradeTable() {
		return new String[]{
		};
	}
}
