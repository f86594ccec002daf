/*
 * Maps one notification_history row onto public fields and reads, writes, counts and prunes such
 * rows through the inherited Db handle. get and getAllByFilter fill instances through the private
 * cursor-based set, while set() inserts when ID is 0, otherwise refreshes only the timestamp, then
 * calls cleanUp. counts and cleanUp both read the "NHOSTORY_LAST_SEEN" preference to tell seen
 * rows from unseen ones.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_NotificationHistory extends Table {
	public static final String TABLE = "notification_history";

	/**
	 * ID 0 means the row is not yet stored; set() inserts in that case.
	 */
	public int ID	= 0;
	public String SRC;
	public int SRC_ID;
	public String CONTENT;
	public String STATUS;
	public String NOTIFICATION_ON;
	
	public Table_NotificationHistory(Context context, SQLiteDatabase Db) {
		super(context, Db, TABLE, "ID");
		
	    SRC = "";
	    SRC_ID = 0;
	    CONTENT = "";
	    STATUS = "A";
	    NOTIFICATION_ON = DateUtils.getDateTimeStr();
		}
	
	/**
	 * Columns are looked up by name, so any query feeding this must select all six columns.
	 */
	private void set(Cursor cur) {
	    if (cur != null) {
	        ID		 			= cur.getInt(cur.getColumnIndex("ID"));
	        SRC 				= cur.getString(cur.getColumnIndex("SRC"));
	        SRC_ID				= cur.getInt(cur.getColumnIndex("SRC_ID"));
	        CONTENT				= cur.getString(cur.getColumnIndex("CONTENT"));
	        STATUS				= cur.getString(cur.getColumnIndex("STATUS"));
	        NOTIFICATION_ON		= cur.getString(cur.getColumnIndex("NOTIFICATION_ON"));
			}
		}
	
	/**
	 * Returns false, leaving the fields unchanged, when no row matches, the cursor is null or the
	 * query throws.
	 */
	public boolean get(String id) {
	    String SQL = "SELECT ID,SRC,SRC_ID,CONTENT,STATUS,NOTIFICATION_ON FROM " + tableName + " WHERE ID=?";
	    Cursor cur = null; 
	    try {
	        cur = Db.rawQuery(SQL, new String[] { id }); 
	        if (cur != null) {
	            try {
	                if (cur.getCount() > 0 && cur.moveToFirst()) 
	                    set(cur);
	                else 
	                    return false;
					}
					finally {
						try {
							cur.close();
						}
						catch(Exception e) {
							}
						}		
				}
			else 
				return false;
			}
		catch(Exception e) {
			return false;
			}
		finally {
			if (cur != null) {
				try {
					cur.close();
				}
				catch(Exception e) {
					}
				}
			}
	    return true;
		}
	
	/**
	 * A null or empty STATUS applies no filter; "A" becomes the escaped clause AND STATUS='A'.
	 */
	public ArrayList<Table_NotificationHistory> getAll(String STATUS) {
		return getAllByFilter(TextUtils.isEmpty(STATUS) ? "" : " AND STATUS=" + DatabaseUtils.sqlEscapeString(STATUS) + " ");
		}
	
	/**
	 * FILTERS follows WHERE ID > 0, so it must be empty or start with AND. Rows come newest first;
	 * on an exception the list holds whatever was read before it.
	 */
	public ArrayList<Table_NotificationHistory> getAllByFilter(String FILTERS) {
	    ArrayList<Table_NotificationHistory> items = new ArrayList<Table_NotificationHistory>();
	    String SQL = "SELECT ID,SRC,SRC_ID,CONTENT,STATUS,NOTIFICATION_ON FROM " + tableName + " WHERE ID > 0 " + FILTERS + " ORDER BY NOTIFICATION_ON DESC";
	    Cursor cur = null; 
	    try {
	        cur = Db.rawQuery(SQL, null);
	        if(cur != null) {
	            try {
	                if(cur.getCount() > 0) {
	                    while (cur.moveToNext()) {
	                        Table_NotificationHistory item = new Table_NotificationHistory(mContext, Db);
	                        item.set(cur);
	                        items.add(item);
	                    }
					}
				}
					finally {
						try {
							cur.close();
						}
						catch(Exception e) {
							}
						}		
				}
			}
		catch(Exception e) {
			}
		finally {
			if (cur != null) {
				try {
					cur.close();
				}
				catch(Exception e) {
					}
				}
			}
	    return items;
		}
	
	/**
	 * Resetting ID forces an insert, so each call adds a row; STATUS keeps the instance value,
	 * which is "A" after construction.
	 */
	public boolean set(String SRC, int SRC_ID, String CONTENT) {
	    this.ID	= 0; 
	    this.SRC = SRC;
	    this.SRC_ID = SRC_ID;
	    this.CONTENT = CONTENT;
	    return set();
		}

	/**
	 * An insert stores all fields and the new ID, which insert returns as -1 on failure; an update
	 * rewrites only NOTIFICATION_ON. Returns false only when an exception is thrown.
	 */
	public boolean set() {
	    try {
			ContentValues values = new ContentValues();
			values.put("NOTIFICATION_ON", DateUtils.getDateTimeStr());
	        if (this.ID == 0) {
	    		values.put("SRC", this.SRC);
	    		values.put("SRC_ID", this.SRC_ID);
	    		values.put("CONTENT", this.CONTENT);
	    		values.put("STATUS", this.STATUS);
	        	this.ID = (int) Db.insert(this.tableName, this.keyField, values);
			}
	        else {
				Db.update(this.tableName, values, "ID=?", new String[] { this.ID + "" });
			}
	        this.cleanUp();
	        }
	    catch(Exception e) {
	        return false;
	        }
	    return true;
	    }
	
	/**
	 * Returns true even when no row matched, such as when ID is still 0.
	 */
	public boolean remove() {
	    try {
	        Db.delete(this.tableName, "ID=?", new String[]{String.valueOf(this.ID)});
	        }
	    catch (Exception e) {
	        return false;
	        }
	    return true;
	    }
	
	/**
	 * Returns {total, unseen} over rows whose SRC is not 'C'. "1hr" keeps rows at or after the
	 * getDateTimeStr(-1, "H") cutoff, "2day" keeps rows dated getDateStr(), and other values have
	 * no time limit; any exception gives {0, 0}.
	 */
	public static int[] counts(Context context, SQLiteDatabase Db, String period) {
		int[] counts = new int[2];
		String FILTER = " AND SRC<>'C' ";
		Cursor cur = null; 
		try {
			switch(period) {
				case "1hr":
					FILTER += " AND NOTIFICATION_ON>='" + DateUtils.getDateTimeStr(-1, "H") + "' "; 
					break;
				case "2day":
					FILTER += " AND DATE(NOTIFICATION_ON)='" + DateUtils.getDateStr() + "' ";  
					break;
				default:
					break;
				}
			Table_NotificationHistory history = new Table_NotificationHistory(context, Db);
			String countExpression = "*";
			// For those two periods each SRC and SRC_ID pair counts once: rows ("R",5), ("R",5),
			// ("R",6) count as 2.
			if ("1hr".equals(period) || "2day".equals(period))
				countExpression = "DISTINCT SRC||' '||SRC_ID";
			String SQL = "SELECT COUNT(" + countExpression + ") FROM " + history.tableName + " WHERE ID>0 " + FILTER;
			cur = Db.rawQuery(SQL, null);  
			if (cur != null && cur.getCount() == 1 && cur.moveToFirst())
				counts[0] = cur.getInt(0);
			else
				counts[0] = 0;
			if (cur != null)
				cur.close();
			Pref pref = Pref.init(context);
			// Without a stored last-seen time, the unseen count only adds the STATUS 'A'
			// condition.
			String LAST_SEEN = pref.getString("NHOSTORY_LAST_SEEN", "");
			FILTER += (TextUtils.isEmpty(LAST_SEEN) ? "" : " AND NOTIFICATION_ON>='" + LAST_SEEN + "' ");
			FILTER += " AND STATUS='A' ";
			// unseen count: the first query narrowed further by last-seen time and active status
			SQL += FILTER;
			cur = Db.rawQuery(SQL, null);  
			if (cur != null && cur.getCount() == 1 && cur.moveToFirst())
				counts[1] = cur.getInt(0);
			else
				counts[1] = 0;
			if (cur != null)
				cur.close();
			}
		catch(Exception e) {
			e.printStackTrace();
			counts[0] = 0;
			counts[1] = 0;
			}
		finally {
			if (cur != null) {
				try {
					cur.close();
				}
				catch (Exception e) {
					}
				}
			}
		return(counts);
		}

	/**
	 * Deletes nothing unless a parseable last-seen time is stored. 'C' and 'B' rows go once dated
	 * before today, others once dated before one week back, and both only if also dated before the
	 * last-seen date. With today day 10 and last seen day 8, 'B' rows from day 8 on and other rows
	 * from day 3 on stay; errors are printed and ignored.
	 */
	public void cleanUp() {
	    Date dtNow = null, dtDate1W = null, dtLastSeen = null;
	    try {
	        dtNow = DateUtils.getDate();
	        dtDate1W = DateUtils.addDateTime(dtNow, -1, "W");
	        Pref pref = Pref.init(ActivityEx.appContext);
	        String LAST_SEEN = pref.getString("NHOSTORY_LAST_SEEN", "");
	        if (!TextUtils.isEmpty(LAST_SEEN))
	        	dtLastSeen = DateUtils.getDateTime(LAST_SEEN);
	        if (dtLastSeen == null)
	        	return;
	        String SQL0 = "DELETE FROM " + tableName + " WHERE SRC IN ('C','B') " +
	                        " AND DATE(NOTIFICATION_ON)<? AND DATE(NOTIFICATION_ON)<?";
	        Db.execSQL(SQL0, new String[]{DateUtils.getDateStr(dtNow), DateUtils.getDateStr(dtLastSeen)});
	        String SQL = "DELETE FROM " + tableName + " WHERE SRC NOT IN ('C','B') " +
	                        " AND DATE(NOTIFICATION_ON)<? AND DATE(NOTIFICATION_ON)<?";
	        Db.execSQL(SQL, new String[]{DateUtils.getDateStr(dtDate1W), DateUtils.getDateStr(dtLastSeen)});
			}
		catch(Exception e) {
			e.printStackTrace();
			}
     	}
	
	public static String getCreateTable() {
        return "CREATE TABLE IF NOT EXISTS " + TABLE + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,SRC VARCHAR(5), " +
                        "SRC_ID INTEGER,STATUS VARCHAR(1), CONTENT TEXT, NOTIFICATION_ON DATETIME)";
		}
	
	/**
	 * Existing rows get 'A' from the column default, the same status the constructor sets.
	 */
	public static String[] getUpgradeTable() {
        return new String[] {
        					"ALTER TABLE " + TABLE + " ADD COLUMN STATUS VARCHAR(1) DEFAULT 'A'",
        					};
		}
	
	public static String[] getUpdates() {
		return new String[] { 
							};
		}
}
