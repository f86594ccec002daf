/*
 * Stores the spoken options offered while a voice command runs, one row per option, grouped under
 * a command id that is either a real command id or one of the negative shared group ids. Each
 * instance holds one row in a ContentValues, and save inserts or updates it depending on whether
 * its id is positive. getList turns a command id into an IN list through getOptionIds, so a
 * command sees its own options plus any shared groups mapped to it; on an empty result it can
 * reseed the table through initOptions and query once more. DBHelper runs getCreateTable and
 * getUpgradeTable when the database is created or upgraded.
 */
package com.selvavia.speech.synthesis.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Table_CommandOptions {

	/**
	 * Negative ids name shared option groups stored in command_id; getOptionIds adds them to the
	 * IN list of the commands they apply to, and initOptions seeds rows under each of them.
	 */
	public static final int SP_CMD_ID_NAV_ONLY = -1;
	public static final int SP_CMD_ID_ADD_VIEW = -2;
	public static final int SP_CMD_ID_SCRIBBLE_OPTIONS = -3;
	public static final int SP_CMD_ID_REMINDER_OPTIONS = -4;
	public static final int SP_CMD_ID_QREMINDER_OPTIONS = -5;

	public static final String TABLE_NAME = "commands_options";
	public static final String FIELD_ID = "id";
	public static final String FIELD_COMMAND_ID = "command_id";
	public static final String FIELD_OPTION_ID = "option_id";
	public static final String FIELD_OPTION_NAME = "option_name";
	public static final String FIELD_OPTION_DESC = "option_desc";

	/**
	 * Row values keyed by column name; an id of 0 or less marks a row that has not yet been
	 * inserted.
	 */
	private ContentValues mData = new ContentValues();

	/**
	 * Constructor ...
	 */
	public Table_CommandOptions() {

		// Every column gets a default so getFieldInt and getField find a value before any data is
		// loaded.
		mData.put(FIELD_ID, 0);
		mData.put(FIELD_COMMAND_ID, 0);
		mData.put(FIELD_OPTION_ID, 0);
		mData.put(FIELD_OPTION_NAME, "");
		mData.put(FIELD_OPTION_DESC, "");

	}

	/**
	 * Set Data into Table_CommandOptions Object
	 *
	 * @param cursor Cursor
	 */
	public void setData(Cursor cursor) {

		// The cursor must already be moved onto a row; a cursor before its first row leaves the
		// defaults untouched. A missing column gives getColumnIndex -1, and the read then throws.
		if (cursor == null || cursor.getCount() == 0 || cursor.getPosition() < 0) {
			/**
			 * Return for invalid data
			 */
			return;
		}

		/**
		 * Copy all values into Object
		 */
		mData.put(FIELD_ID, cursor.getInt(cursor.getColumnIndex(FIELD_ID)));
		mData.put(FIELD_COMMAND_ID, cursor.getInt(cursor.getColumnIndex(FIELD_COMMAND_ID)));
		mData.put(FIELD_OPTION_ID, cursor.getInt(cursor.getColumnIndex(FIELD_OPTION_ID)));
		mData.put(FIELD_OPTION_NAME, cursor.getString(cursor.getColumnIndex(FIELD_OPTION_NAME)));
		mData.put(FIELD_OPTION_DESC, cursor.getString(cursor.getColumnIndex(FIELD_OPTION_DESC)));

	}

	public void setData(ContentValues cv)
	{
		// Merges: keys in cv overwrite matching keys here and all other values stay.
		mData.putAll(cv);
	}

	public ContentValues getData()
	{
		// Returns the backing ContentValues itself, so changes made by the caller change this
		// object and what save writes.
		return mData;
	}

	public static String getAllFields() {
		return getAllFields("");
	}

	public static String getAllFields(String table) {

		// The prefix is glued straight onto each column name, so it must include its dot: "o."
		// gives " o.id, o.command_id, o.option_id, o.option_name, o.option_desc ".
		return " " + table + FIELD_ID + ", " + table + FIELD_COMMAND_ID + ", " + table + FIELD_OPTION_ID + ", " + table + FIELD_OPTION_NAME + ", " + table + FIELD_OPTION_DESC + " ";
	}

	public String getField(String fieldName)
	{
		return mData.getAsString(fieldName);
	}

	public int getFieldInt(String fieldName)
	{
		// getAsInteger returns null for a missing or non-numeric value, and unboxing that null
		// throws.
		return mData.getAsInteger(fieldName);
	}

	public void setField(String fieldName, String value)
	{
		mData.put(fieldName, value);
	}

	public void setFieldInt(String fieldName, int value)
	{
		mData.put(fieldName, value);
	}

	public void save(DBHelper dbh) {
		save(dbh.getWritableDatabase());
	}

	public void save(SQLiteDatabase db)
	{
		// A positive id means the row exists, so it is updated by id; otherwise it is inserted.
		if (getFieldInt(FIELD_ID) > 0)
		{
			db.update(TABLE_NAME, mData, FIELD_ID + "=?", new String[]{"" + getFieldInt(FIELD_ID)});
		}
		else
		{
			// Removing the id lets AUTOINCREMENT pick it; insert returns -1 on failure, so the id
			// becomes -1 and the next save inserts again.
			mData.remove(FIELD_ID);
			setFieldInt(FIELD_ID, (int) db.insert(TABLE_NAME, FIELD_ID.toUpperCase(), mData));
		}
	}

	/**
	 * Returns options whose command_id is in getOptionIds(cmd), sorted by name, or null when
	 * nothing matches or the query throws. With initIfEmpty, an empty result reseeds the table and
	 * retries once with the flag off, so the recursion stops after one retry.
	 */
	public static ArrayList<Table_CommandOptions> getList(SQLiteDatabase db, int cmd, boolean initIfEmpty) {

		try {

			/**
			 * Primary DB Query to get the command options list
			 */
			Cursor cur = db.rawQuery(
					"SELECT " + getAllFields() +
							" FROM " + TABLE_NAME + " " +
							" WHERE " + FIELD_ID + ">0 " +
							" AND " + FIELD_COMMAND_ID + " IN (" + getOptionIds(cmd) + ") " +
							" ORDER BY " + FIELD_OPTION_NAME + " ASC", null);

			try {

				/**
				 * Collect records if any were found
				 */
				if (cur != null && cur.getCount() > 0) {

					/**
					 * Enumerate Records
					 */
					ArrayList<Table_CommandOptions> collection = new ArrayList<>();
					// A new cursor starts before its first row, so moveToNext visits every row,
					// the first included.
					while (cur.moveToNext()) {

						/**
						 * New Option
						 */
						Table_CommandOptions cmdoptions = new Table_CommandOptions();
						cmdoptions.setData(cur);

						/*
						 * Add to Collection
						 */
						collection.add(cmdoptions);

					}

					return collection;
				}

				/**
				 * Initialize if enabled
				 */
				else if (initIfEmpty)
				{
					// initOptions deletes every row before reseeding, so any options stored under
					// other command ids are lost as well.
					initOptions(db);
					return getList(db, cmd, false);
				}

			} finally {
				if (cur != null) try { cur.close(); } catch (Exception ex) { ex.printStackTrace(); }
			}

		} catch (Exception ex) {
		}

		// Reached on no rows without initIfEmpty, or on any exception, which is swallowed; callers
		// get null, never an empty list.
		return null;

	}

	public static void initOptions(SQLiteDatabase db)
	{
		// An empty where clause makes delete remove every row in the table.
		try { db.delete(TABLE_NAME, "", null); } catch (Exception ignore) { }

		try {
			/*
			 * Add Generic Options
			 */
			insertOption(db, SP_CMD_ID_NAV_ONLY, 10, "Undo last action", "Say previous, clear, back, last");
			// Each insertOption catches its own errors, so a failed row does not stop the rows
			// after it; 19 rows are seeded in all.
			insertOption(db, SP_CMD_ID_NAV_ONLY, 11, "Exit current command or exit from voice commands", "Say cancel, stop, no, close, exit");
			insertOption(db, SP_CMD_ID_NAV_ONLY, 12, "Confirm the current command", "Say ok, continue, proceed, confirm");

			/*
			 * View/ Open / Add / Create
			 */
			insertOption(db, SP_CMD_ID_ADD_VIEW, 21, "Open the menu", "Say open,run,execute,view,show,goto");
			insertOption(db, SP_CMD_ID_ADD_VIEW, 22, "Open then Editor for the menu", "Say add, create, save, new");

			/*
			 * Scribble
			 */
			insertOption(db, SP_CMD_ID_SCRIBBLE_OPTIONS, -10, "Clear last text", "Say undo, redo, clear");
			insertOption(db, SP_CMD_ID_SCRIBBLE_OPTIONS, -11, "Clear Current session", "Say undo session, redo session, clear session");
			insertOption(db, SP_CMD_ID_SCRIBBLE_OPTIONS, -12, "Clear all text", "Say undo all, redo all, clear all");
			insertOption(db, SP_CMD_ID_SCRIBBLE_OPTIONS, -13, "Paragraph", "Say paragraph, para, new para");
			insertOption(db, SP_CMD_ID_SCRIBBLE_OPTIONS, -14, "Save and Exit", "Say save, close, finish, exit, complete");

			/*
			 * Reminders Options
			 */
			insertOption(db, SP_CMD_ID_REMINDER_OPTIONS, -21, "Snooze All", "Say snooze all");
			insertOption(db, SP_CMD_ID_REMINDER_OPTIONS, -22, "Snooze One", "Say snooze");
			insertOption(db, SP_CMD_ID_REMINDER_OPTIONS, -23, "Move to My events", "Say move to my events");
			insertOption(db, SP_CMD_ID_REMINDER_OPTIONS, -24, "Move to queue", "Say move to queue");
			insertOption(db, SP_CMD_ID_REMINDER_OPTIONS, -25, "Reminder Completed", "Say complete");
			insertOption(db, SP_CMD_ID_REMINDER_OPTIONS, -26, "Next Reminder", "Say next");
			insertOption(db, SP_CMD_ID_REMINDER_OPTIONS, -27, "Previous Reminder", "Say previous");
			insertOption(db, SP_CMD_ID_REMINDER_OPTIONS, -28, "First Reminder", "Say first");
			insertOption(db, SP_CMD_ID_REMINDER_OPTIONS, -29, "Last Reminder", "Say last");

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Builds a new unsaved row (id 0), so save always inserts and never updates.
	 */
	private static void insertOption(SQLiteDatabase db, int shared_id, int optionId, String name, String desc)
	{
		try {
			Table_CommandOptions option = new Table_CommandOptions();
			option.setFieldInt(FIELD_COMMAND_ID, shared_id);
			option.setFieldInt(FIELD_OPTION_ID, optionId);
			option.setField(FIELD_OPTION_NAME, name);
			option.setField(FIELD_OPTION_DESC, desc);
			option.save(db);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Get Create Table SQL Query
	 *
	 * @return string
	 */
	public static String getCreateTable() {

		// IF NOT EXISTS leaves an existing table and its rows as they are, so onCreate can run
		// again on each upgrade.
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "" +
				"(" +
				FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				FIELD_COMMAND_ID + " INTEGER," +
				FIELD_OPTION_ID + " INTEGER," +
				FIELD_OPTION_NAME + " VARCHAR(100)," +
				FIELD_OPTION_DESC + " TEXT" +
				")";
	}

	public static String[] getUpgradeTable() {
		// No upgrade statements; DBHelper's script runner does nothing for an empty array.
		return new String[0];
	}

	public static String[] getUpdates() {

		return new String[]{};

	}

	/**
	 * Map a command id to the list of command ids whose options apply to it
	 */
	public static String getOptionIds(int id)
	{
		// The string is pasted into an SQL IN (...) list, so it must stay a comma-separated list
		// of integers.
		try {

			switch (id) {

				/*
				 * Own options plus navigation options
				 */
				case 10:
				case 30:
				case 50:
				case 60:
				case 100:
				case 120:
				case 125:
				case 13000:
				case 18000: {
					// Command 30 gives "30, -1": rows stored under 30 plus the navigation group.
					return id + ", " + SP_CMD_ID_NAV_ONLY;
				}

				/*
				 * Navigation options only
				 */
				case 20:
				case 40:
				case 130:
				case 500:
				case 4000:
				case 5000:
				case 6000:
				case 7000:
				case 8000:
				case 11000:
				case 14000:
				case 15000:
				case 16000:
				case 17000:
				case 19000:
				case 20000:
				case 21000:
				case 22000:
				case 23000:
				case 24000:
				case 50000:
					// Command 20 gives "-1", so only the navigation group applies.
					return String.valueOf(SP_CMD_ID_NAV_ONLY);

				/*
				 * Share the options of command 70
				 */
				case 70:
				case 80:
				case 90:
					// Commands 70, 80 and 90 all give "70, -1" and so share the rows stored under
					// 70.
					return 70 + ", " + SP_CMD_ID_NAV_ONLY;

				/*
				 * View / Add options plus navigation options
				 */
				case 110:
				case 1000:
				case 2000:
				case 3000:
				case 3100:
				case 9000:
				case 10000:
				case 12000: {
					// Command 1000 gives "-2, -1": the view/add group plus navigation.
					return SP_CMD_ID_ADD_VIEW + ", " + SP_CMD_ID_NAV_ONLY;
				}

				default:
					// Any other id, including a group id such as -3 for the scribble options,
					// matches only its own rows.
					return String.valueOf(id);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return "0";
	}

}
