/*
 * Stores reminder rows for milestone items in TBL_MILESTONE_REMINDER and pairs each row with a
 * Reminder stored under type "M" and the row's ID. createAndSaveAllReminders builds up to three
 * reminders for an item, one before its start and two after its end, and writes each through the
 * shared record and save. open and openAll read rows and attach their reminder text. deleteAll and
 * delete remove rows together with their linked TBL_DATA_REMINDER entries. The record and
 * recordsList fields are working state that each call overwrites.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

public class MilestoneReminders {
	private final String TAG = this.getClass().toString();
	private Context context;
	private SQLiteDatabase Db;
	private String tableName;
	private String keyField;
	/**
	 * Working row: open fills it, save writes it and delete uses its ID. open also adds this same
	 * object to recordsList, so later changes to record show up in that list entry.
	 */
	public final Record record = new Record();
	public final ArrayList<Record> recordsList = new ArrayList<>();

	public MilestoneReminders(final Context context,SQLiteDatabase db){
		this.context = context;
		this.Db = db;
		tableName = DatabaseMM.TBL_MILESTONE_REMINDER;
		keyField = "ID";
	}

	private String getSelectionSQL(){
		return "SELECT ID,MID,IID,ALERT_WHAT FROM " + tableName + " ";
	}

	public boolean open(int ID){
		Cursor cr = null;
		try{
			recordsList.clear();
			record.clear();
			// The ID is bound as a query argument. GROUP BY ID returns at most one row per key.
			cr = Db.rawQuery(getSelectionSQL() + " WHERE ID=? GROUP BY ID "
					,new String[]{String.valueOf(ID)});
			if (cr!=null)
				if (cr.getCount()>0)
					if (cr.moveToFirst()){
						Reminder reminder = new Reminder(context,Db);
						record.set(cr);
						// Reminder text is looked up by the row ID and type "M". It is empty when
						// none exists.
						if (reminder.open(record.ID,"M"))
							record.ReminderStr = reminder.getString();
						else
							record.ReminderStr = "";
						recordsList.add(record);
						return true;
					}
			return false;
		}catch (Exception ex){
			Log.e(TAG + ".open",ex.toString());
			return false;
		}finally {
			try {
				if (cr != null)
					cr.close();
			}catch (Exception ex){}
		}
	}

	/**
	 * An IID of 0 or below lists every reminder of the milestone. For example, (5,0) gives "WHERE
	 * MID=5", and (5,12) adds "AND IID=12". Returns false with an empty list when nothing matches.
	 */
	public boolean openAll(int MID, int IID){
		Cursor cr = null;
		try{
			recordsList.clear();
			record.clear();
			String sql = getSelectionSQL() + " WHERE MID=" + String.valueOf(MID);
			sql += (IID>0 ? " AND IID=" + String.valueOf(IID) : "");
			sql += " GROUP BY ID ";
			cr = Db.rawQuery(sql,null);
			if (cr!=null)
				if (cr.getCount()>0){
					Reminder reminder = new Reminder(context,Db);
					while (cr.moveToNext()){
						// Each row gets its own Record, unlike open, which reuses the shared
						// record.
						Record record = Record.from(cr);
						if (reminder.open(record.ID,"M"))
							record.ReminderStr = reminder.getString();
						else
							record.ReminderStr = "";
						recordsList.add(record);
					}
					return true;
				}
			return false;
		}catch (Exception ex){
			Log.e(TAG + ".open",ex.toString());
			return false;
		}finally {
			try {
				if (cr != null)
					cr.close();
			}catch (Exception ex){}
		}
	}

	public boolean save(){
		try{
			ContentValues values = new ContentValues();
			values.put("MID",record.MID);
			values.put("IID",record.IID);
			values.put("ALERT_WHAT",record.ALERT_WHAT);
			Reminder reminder = null;
			// A null or empty ReminderStr saves only the row, with no linked Reminder.
			if (record.ReminderStr != null && !record.ReminderStr.equals("")){
				reminder = new Reminder(context,Db);
				reminder.setString(record.ReminderStr);
			}
			// An ID above 0 updates the row, otherwise a new row is inserted.
			// SQLiteDatabase.insert returns -1 on failure, which then becomes the ID and fails the
			// save before any reminder is keyed by it.
			if (record.ID>0)
				Db.update(tableName,values,keyField + "=?",new String[]{String.valueOf(record.ID)});
			else
				record.ID = (int)Db.insert(tableName,keyField,values);
			if (record.ID == -1)
				return false;
			// Stores the reminder under the row ID and "M", the same key open and deleteReminder
			// use.
			if (reminder != null)
				reminder.save(record.ID,"M");
			return true;
		}catch (Exception ex){
			Log.e(TAG + ".save",ex.toString());
			return false;
		}
	}

	/**
	 * Unpacks the reminder settings of a milestone item into the full overload.
	 */
	public boolean createAndSaveAllReminders(MilestoneItems.Record items, int MID, int MIID, String startDate, String endDate){
		return createAndSaveAllReminders(MID,MIID,startDate,endDate,
				items.ALERT_BEFORE, items.ALERT_BEFORE_TYPE, items.INCOMPLETE_REMINDER,
				items.INCOMPLETE_AFTER,items.INCOMPLETE_AFTER_TYPE, items.FAILURE_REMINDER,
				items.FAILURE_AFTER,items.FAILURE_AFTER_TYPE);
	}

	/**
	 * Unpacks the reminder settings of a template item into the full overload.
	 */
	public boolean createAndSaveAllReminders(TemplateMilestoneItems.Record items, int MID, int MIID, String startDate, String endDate){
		return createAndSaveAllReminders(MID,MIID,startDate,endDate,
				items.ALERT_BEFORE, items.ALERT_BEFORE_TYPE, items.INCOMPLETE_REMINDER,
				items.INCOMPLETE_AFTER,items.INCOMPLETE_AFTER_TYPE, items.FAILURE_REMINDER,
				items.FAILURE_AFTER,items.FAILURE_AFTER_TYPE);
	}

	/**
	 * Writes one row per enabled reminder into the shared record. Returns true unless an exception
	 * is thrown, whatever each save returns.
	 */
	public boolean createAndSaveAllReminders(int MID, int MIID, String startDate, String endDate,
			int ALERT_BEFORE, String ALERT_BEFORE_TYPE, String INCOMPLETE_REMINDER, int INCOMPLETE_AFTER,
			String INCOMPLETE_AFTER_TYPE, String FAILURE_REMINDER, int FAILURE_AFTER, String FAILURE_AFTER_TYPE){
		try{
			// A date that DateUtils.getDateTime cannot parse gets the current time appended before
			// it is used.
			startDate = DateUtils.getDateTime(startDate)==null ? startDate + " " + DateUtils.getTimeStr() : startDate;
			endDate = DateUtils.getDateTime(endDate)==null ? endDate + " " + DateUtils.getTimeStr() : endDate;
			// One Reminder object is reused, and each block sets the same fields again before
			// saving.
			Reminder reminder = new Reminder(context,Db);
			// Zero still qualifies, giving a reminder at the start time itself. Only negative
			// values skip it.
			if (ALERT_BEFORE>=0){
				String scaleBefore = DateUtils.modeToScaled(ALERT_BEFORE_TYPE);
				reminder.enabled = true;
				reminder.reminded = false;
				reminder.changed = true;
				reminder.type = "M";
				// Subtracts ALERT_BEFORE units of ALERT_BEFORE_TYPE from the start. For example, 2
				// gives two units before the start.
				reminder.remindOn = DateUtils.getDateTimeStr(DateUtils.addDateTime(startDate,(ALERT_BEFORE*-1),scaleBefore));
				reminder.repeatFrq = "N";
				reminder.msgMode = "JAM";
				reminder.msgAlt = "JAM";
				reminder.frqDays = 1;
				reminder.snooze_total = 0.0;
				// Resetting the ID makes save insert a new row rather than update the one saved by
				// the previous block.
				record.ID = 0;
				record.MID = MID;
				record.IID = MIID;
				record.ALERT_WHAT = "ALERT_BEFORE";
				record.ReminderStr = reminder.getString();
				save();
			}
			// Only the exact value "T" enables this reminder. A null or any other value skips it.
			if ("T".equals(INCOMPLETE_REMINDER)){
				String scale = DateUtils.modeToScaled(INCOMPLETE_AFTER_TYPE);
				reminder.enabled = true;
				reminder.reminded = false;
				reminder.changed = true;
				reminder.type = "M";
				// Fires INCOMPLETE_AFTER units after the item's end date.
				reminder.remindOn = DateUtils.getDateTimeStr(DateUtils.addDateTime(endDate,(INCOMPLETE_AFTER),scale));
				reminder.repeatFrq = "N";
				reminder.msgMode = "JAM";
				reminder.msgAlt = "JAM";
				reminder.frqDays = 1;
				reminder.snooze_total = 0.0;
				record.ID = 0;
				record.MID = MID;
				record.IID = MIID;
				record.ALERT_WHAT = "INCOMPLETE_DAYS";
				record.ReminderStr = reminder.getString();
				save();
			}
			if ("T".equals(FAILURE_REMINDER)){
				String scale = DateUtils.modeToScaled(FAILURE_AFTER_TYPE);
				reminder.enabled = true;
				reminder.reminded = false;
				reminder.changed = true;
				reminder.type = "M";
				// Fires FAILURE_AFTER units after the item's end date.
				reminder.remindOn = DateUtils.getDateTimeStr(DateUtils.addDateTime(endDate,(FAILURE_AFTER),scale));
				reminder.repeatFrq = "N";
				reminder.msgMode = "JAM";
				reminder.msgAlt = "JAM";
				reminder.frqDays = 1;
				reminder.snooze_total = 0.0;
				record.ID = 0;
				record.MID = MID;
				record.IID = MIID;
				record.ALERT_WHAT = "FAILURE_DAYS";
				record.ReminderStr = reminder.getString();
				save();
			}
			return true;
		}catch (Exception ex){
			Log.e(TAG + ".createAndSaveAllReminders",ex.toString());
			return false;
		}
	}

	/**
	 * Deletes every row openAll finds, with IID 0 or below meaning all of the milestone's
	 * reminders. Returns true even when nothing matches.
	 */
	public boolean deleteAll(int MID, int IID){
		try{
			if (openAll(MID,IID)){
				for(int i=0;i<recordsList.size();i++){
					delete(recordsList.get(i).ID);
				}
			}
			return true;
		}catch (Exception ex){
			Log.e(TAG + ".deleteAll",ex.toString());
			return false;
		}
	}

	public boolean delete(int ID){
		record.ID = ID;
		return delete();
	}

	/**
	 * Removes the row, then its linked Reminder stored under type "M" and PID equal to the row ID.
	 */
	public boolean delete(){
		try{
			Db.delete(tableName,keyField + "=?",new String[]{String.valueOf(record.ID)});
			deleteReminder(record.ID);
			return true;
		}catch (Exception ex){
			Log.e(TAG + ".delete",ex.toString());
			return false;
		}
	}

	public boolean deleteReminder(int ID){
		try{
			Db.delete(DatabaseMM.TBL_DATA_REMINDER,"TYPE=? AND PID=?",new String[]{"M",String.valueOf(ID)});
			return true;
		}catch (Exception ex){
			Log.e(TAG + ".delete",ex.toString());
			return false;
		}
	}

	/**
	 * One reminder row. ReminderStr is not a table column; it holds the linked Reminder's text.
	 */
	public static class Record {
		public int ID = 0;
		public int MID = 0;
		public int IID = 0;
		public String ALERT_WHAT = "";
		/**
		 * Null on a new Record, and "" after clear or set. save treats both as having no reminder.
		 */
		public String ReminderStr;
		
		public Record(){
		}

		public Record clear() {
			ID = 0;
			MID = 0;
			IID = 0;
			ALERT_WHAT = "";
			ReminderStr = "";
			return this;
		}

		/**
		 * Copies every field into a new Record, leaving the source object unshared.
		 */
		public static Record from(Record record){
			Record copy = new Record();
			copy.ID = record.ID;
			copy.MID = record.MID;
			copy.IID = record.IID;
			copy.ALERT_WHAT = record.ALERT_WHAT;
			copy.ReminderStr = record.ReminderStr;
			return copy;
		}

		/**
		 * Columns are read by name. ReminderStr is reset so the caller can fill it from the linked
		 * Reminder.
		 */
		public void set(Cursor cr){
			ID = cr.getInt(cr.getColumnIndex("ID"));
			MID = cr.getInt(cr.getColumnIndex("MID"));
			IID = cr.getInt(cr.getColumnIndex("IID"));
			ALERT_WHAT = cr.getString(cr.getColumnIndex("ALERT_WHAT"));
			ReminderStr = "";
		}

		public static Record from(Cursor cr){
			Record record = new Record();
			record.set(cr);
			return record;
		}
	}
}
