/*
 * Maps keywords to custom voice commands. Each instance wraps one row of the keywords table in a
 * ContentValues keyed by column name, and the static helpers read, write and delete rows through
 * DBHelper or a SQLiteDatabase. A row whose id is 0 or less is inserted on save and then carries
 * the new row id, while a positive id is updated in place. saveAll replaces a command's whole
 * keyword set by deleting its rows and inserting each keyword anew, and getByKeyword joins the
 * custom commands table to find another command already using a keyword. The list lookups return
 * null, not an empty list, when nothing matches or a query fails.
 */
package com.selvavia.speech.synthesis.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.ArrayList;

public class Table_CustomVoiceCommandKeywords {

	public static final String TABLE_NAME = "custom_voice_command_keywords";
	public static final String FIELD_ID = "id";
	public static final String FIELD_CMD_ID = "cmd_id";
	public static final String FIELD_KEYWORD = "cmd_keyword";

	/**
	 * Row values keyed by column name; an id of 0 or less means the row has not been inserted.
	 */
	private ContentValues mData = new ContentValues();

	/**
	 * Constructor ...
	 */
	public Table_CustomVoiceCommandKeywords() {
		mData.put(FIELD_ID, 0);
		mData.put(FIELD_CMD_ID, 0);
		mData.put(FIELD_KEYWORD, "");
	}

	/**
	 * Makes an unsaved row with no command; cmd_id stays 0 until set.
	 */
	public Table_CustomVoiceCommandKeywords(String keyword) {
		mData.put(FIELD_ID, 0);
		mData.put(FIELD_CMD_ID, 0);
		mData.put(FIELD_KEYWORD, keyword);
	}

	/**
	 * Set Data into Table_CustomVoiceCommandKeywords Object
	 *
	 *
	 * @param cursor Cursor
	 */
	public void setData(Cursor cursor) {
		// Needs a cursor already moved onto a row; otherwise the object keeps its current values.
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
		mData.put(FIELD_CMD_ID, cursor.getInt(cursor.getColumnIndex(FIELD_CMD_ID)));
		mData.put(FIELD_KEYWORD, cursor.getString(cursor.getColumnIndex(FIELD_KEYWORD)));
	}

	public void setData(ContentValues cv)
	{
		// Merges: keys in cv overwrite matching keys and all others stay.
		mData.putAll(cv);
	}

	public ContentValues getData()
	{
		return mData;
	}

	/**
	 * Get Fields Field names List
	 *
	 *
	 * @return string
	 */
	public static String getAllFields() {
		// Unlike Table_CommandOptions there is no prefix form, so these names are unqualified and
		// can clash in joins.
		return " " + FIELD_ID + ", " + FIELD_CMD_ID + ", " + FIELD_KEYWORD + " ";
	}

	public String getField(String fieldName)
	{
		return mData.getAsString(fieldName);
	}

	public int getFieldInt(String fieldName)
	{
		// A missing or non-numeric value makes getAsInteger return null, and the unboxing then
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

	/**
	 * Replaces the whole keyword set of parentId. Duplicate keywords in the list become duplicate
	 * rows, since nothing checks uniqueness.
	 */
	public static void saveAll(DBHelper DB, int parentId, ArrayList<Table_CustomVoiceCommandKeywords> collection) {

		try {

			// Deleting first is what makes this a replace; if the loop then throws, for example on
			// a null collection, the old rows are already gone and the error is only printed.
			deleteAll(DB, parentId);

			for (Table_CustomVoiceCommandKeywords keywordRow : collection) {
				// Resets the caller's object, but the row is written by a separate new object, so
				// the caller's items keep id 0 after saving.
				keywordRow.setFieldInt(Table_CustomVoiceCommandKeywords.FIELD_ID, 0);
				save(DB, parentId, keywordRow.getField(FIELD_KEYWORD));
			}

		} catch (Exception ignored) {
			ignored.printStackTrace();
		}
	}

	/**
	 * Always inserts a new row. Returns its id, -1 when the insert fails, or 0 when an exception
	 * is thrown.
	 */
	public static int save(DBHelper DB, int parentId, String keyword) {
		try {

			Table_CustomVoiceCommandKeywords keywordRow = new Table_CustomVoiceCommandKeywords();
			keywordRow.setFieldInt(FIELD_ID, 0);
			keywordRow.setFieldInt(FIELD_CMD_ID, parentId);
			keywordRow.setField(FIELD_KEYWORD, keyword);
			keywordRow.save(DB);

			return keywordRow.getFieldInt(FIELD_ID);

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return 0;
	}

	public void save(DBHelper DB) {
		// Positive id: update that row by id; otherwise drop the id so AUTOINCREMENT assigns one
		// and store what insert returns, which is -1 on failure.
		if (getFieldInt(FIELD_ID) > 0) {
			DB.update(TABLE_NAME, mData, FIELD_ID + "=?", new String[]{"" + getFieldInt(FIELD_ID)});
		} else {
			mData.remove(FIELD_ID);
			setFieldInt(FIELD_ID, (int) DB.insert(TABLE_NAME, FIELD_ID.toUpperCase(), mData));
		}
	}

	public static boolean deleteAll(DBHelper DBH, int parentId) {
		try {
			SQLiteDatabase db = DBH.getWritableDatabase();
			// Returns true even when no row matched; false only when opening the database or the
			// delete throws.
			db.delete(TABLE_NAME, FIELD_CMD_ID + "=?", new String[]{"" + parentId});
			return true;
		} catch (Exception ignored) {
			return false;
		}
	}

	public static Table_CustomVoiceCommandKeywords get(DBHelper DB, int id) {
		return get(DB, FIELD_ID, id);
	}

	/**
	 * fieldName and fieldValue are pasted into the SQL, so fieldName must be a real column. With
	 * several matches the first row the query returns is used, since there is no ORDER BY.
	 */
	public static Table_CustomVoiceCommandKeywords get(DBHelper DB, String fieldName, int fieldValue) {
		try {

			Cursor cursor = DB.query(
					"SELECT " + getAllFields() +
							" FROM " + TABLE_NAME +
							" WHERE " + fieldName + "=" + fieldValue);

			try {
				if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {

					Table_CustomVoiceCommandKeywords item = new Table_CustomVoiceCommandKeywords();
					item.setData(cursor);

					return item;
				}

			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception ignored) {
						ignored.printStackTrace();
					}
				}
			}

		} catch (Exception ignored) {
		}

		return null;
	}

	public static ArrayList<Table_CustomVoiceCommandKeywords> getAll(DBHelper DB) {
		return getAll(DB.getReadableDatabase());
	}

	public static ArrayList<Table_CustomVoiceCommandKeywords> getAll(SQLiteDatabase db) {
		return getList(db, " ");
	}

	public static ArrayList<Table_CustomVoiceCommandKeywords> getList(DBHelper DB, int cmdId) {
		// cmd_id has INTEGER affinity, so SQLite turns the quoted '5' into 5 before comparing, and
		// the quotes do not stop a match.
		return getList(DB.getReadableDatabase(), " AND " + FIELD_CMD_ID + "='" + cmdId + "'");
	}

	public static ArrayList<Table_CustomVoiceCommandKeywords> getList(SQLiteDatabase db, int cmdId) {
		return getList(db, " AND " + FIELD_CMD_ID + "='" + cmdId + "'");
	}

	private static ArrayList<Table_CustomVoiceCommandKeywords> getList(SQLiteDatabase db, String whereStr) {
		// The fragment is appended after "id>0", so a filter must start with " AND "; getAll
		// passes " " to select every row.
		String where = TextUtils.isEmpty(whereStr) ? "" : whereStr;

		try {

			Cursor cursor = db.rawQuery(
					"SELECT " + getAllFields() +
							" FROM " + TABLE_NAME +
							" WHERE " + FIELD_ID + ">0 " + where +
							" ORDER BY " + FIELD_CMD_ID + " ASC", null);

			try {

				// An empty result falls through to return null, as does any exception.
				if (cursor != null && cursor.getCount() > 0) {

					ArrayList<Table_CustomVoiceCommandKeywords> collection = new ArrayList<Table_CustomVoiceCommandKeywords>();
					while (cursor.moveToNext()) {

						Table_CustomVoiceCommandKeywords item = new Table_CustomVoiceCommandKeywords();
						item.setData(cursor);

						collection.add(item);
					}

					return collection;
				}

			} finally {
				if (cursor != null) {
					try {
						cursor.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}

		} catch (Exception ignored) {
		}

		return null;

	}

	/**
	 * Get Create Table SQL
	 *
	 *
	 * @return string
	 */
	public static String getCreateTable() {
		// IF NOT EXISTS leaves existing rows as they are when DBHelper reruns onCreate during an
		// upgrade.
		return "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + "" +
				"(" +
				FIELD_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
				FIELD_CMD_ID + " INTEGER," +
				FIELD_KEYWORD + " VARCHAR(50)" +
				")";
	}

	/**
	 * Returns the name of another command that already uses this exact, case-sensitive keyword, or
	 * null. Pass the command's own id as excludeId so its own keywords are ignored.
	 */
	public static String getByKeyword(DBHelper DB, String keyword, int excludeId) {
		try {

			/**
			 * Find the name of another command that already uses this keyword
			 */
			Cursor cur = DB.query(
					"SELECT m.cmd_name" +
							" FROM " + TABLE_NAME + " mk " +
							" INNER JOIN custom_voice_commands m ON m.id=mk." + Table_CustomVoiceCommandKeywords.FIELD_CMD_ID + " " +
							" WHERE " + Table_CustomVoiceCommandKeywords.FIELD_KEYWORD + "=? " +
							" AND " + Table_CustomVoiceCommandKeywords.FIELD_CMD_ID + " <>'" + excludeId + "' ",
					new String[]{keyword});

			try {

				/**
				 * Check if Word exists
				 */
				if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
					// Returns the first name found; when several other commands share the keyword,
					// which one is returned is not fixed, since the query has no ORDER BY.
					return cur.getString(0);
				}

			} catch (Exception ex) {
			} finally {
				if (cur != null)
					try {
						cur.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Get Update Queries SQL List
	 *
	 *
	 * @return SQL statements
	 */
	public static String[] getUpdates() {
		return new String[]{};
	}

	/**
	 * Get Upgrade table SQL List
	 *
	 *
	 * @return SQL statements
	 */
	public static String[] getUpgradeTable() {
		// No upgrade statements; DBHelper's script runner does nothing for an empty array.
		return new String[0];
	}

}
