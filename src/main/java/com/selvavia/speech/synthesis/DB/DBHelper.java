/*
 * Opens the voice-command SQLite database and builds its tables. A fresh install and each version
 * upgrade both run the table create scripts, then each table's upgrade scripts, then the command
 * initializers; an upgrade then also applies version-specific adjustments. onCreate and onUpgrade
 * call each other, and a newVersion of 0 is the internal signal for the scripts-and-initialize
 * branch instead of a rebuild. Each setup statement runs in its own try, so one failing statement
 * does not stop the rest. The remaining methods open the readable or writable database on demand
 * and pass SQL, cursors and ContentValues straight through.
 */
package com.selvavia.speech.synthesis.DB;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selvavia.speech.synthesis.CmdArrayData;

public class DBHelper extends SQLiteOpenHelper {

	private static final String DATABASE_NAME = "voice_commands.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the database file, so raising it
	 * makes the next open call onUpgrade with the old and new numbers.
	 */
	private static final int DATABASE_VERSION = 21;

	/**
	 * Constructor ...
	 *
	 * @param context Current Context
	 */
	public DBHelper(Context context) {
		// The database is not opened here; it is created or upgraded on the first
		// getReadableDatabase or getWritableDatabase call.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.mContext = context;
	}

	public final Context mContext;

	public static DBHelper create(Context context) {
		return new DBHelper(context);
	}

	/**
	 * On create tables ...
	 *
	 * @param db SQlite Database Instance
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		/*
		 * Voice Commands
		 */
		try { db.execSQL(Table_VoiceCommands.getCreateTable()); } catch (Exception ignored) { }
		try { db.execSQL(Table_VoiceCommandsKeywords.getCreateTable()); } catch (Exception ignored) { }


		/*
		 * Voice Custom Commands
		 */
		try { db.execSQL(Table_CustomVoiceCommands.getCreateTable()); } catch (Exception ignored) { }
		try { db.execSQL(Table_CustomVoiceCommandKeywords.getCreateTable()); } catch (Exception ignored) { }
		try { db.execSQL(Table_CustomVoiceCommandModules.getCreateTable()); } catch (Exception ignored) { }


		/*
		 * Command Options
		 */
		try { db.execSQL(Table_CommandOptions.getCreateTable()); } catch (Exception ignored) { }



		// A newVersion of 0 sends onUpgrade to its else branch, which runs the upgrade scripts and
		// initializers without calling back into onCreate, so the two methods do not recurse
		// without end.
		this.onUpgrade(db, 0, 0);
	}

	/**
	 * Upgrade Database Tables
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// The framework passes the real version here (21, never below 1), so a real upgrade takes
		// this branch: onCreate adds any missing tables and, through onUpgrade(db, 0, 0), runs the
		// scripts and initializers, and only after that are the oldVersion-to-newVersion
		// adjustments made.
		if (newVersion > 0) {
			/*
			 * Create Tables if new
			 */
			onCreate(db);

			/*
			 * Make Adjustments
			 */
			VoiceCommands_Initializer.makeAdjustments(db, oldVersion, newVersion);

		} else {

			/*
			 * Voice Commands
			 */
			onUpgrade(db, Table_VoiceCommands.getUpgradeTable());
			onUpgrade(db, Table_VoiceCommandsKeywords.getUpgradeTable());


			/*
			 * Custom Voice Commands
			 */
			onUpgrade(db, Table_CustomVoiceCommands.getUpgradeTable());
			onUpgrade(db, Table_CustomVoiceCommandKeywords.getUpgradeTable());
			onUpgrade(db, Table_CustomVoiceCommandModules.getUpgradeTable());


			/*
			 * Command Options
			 */
			onUpgrade(db, Table_CommandOptions.getUpgradeTable());

			onUpgrade(db, new String[0]);

			/**
			 * Initialize Voice Commands
			 */
			VoiceCommands_Initializer.InitializeAndRecreate(db);
			// Runs last, after every table exists and every upgrade script has run, so the
			// initializers see the current schema.
			CmdArrayData.initializeAll(db, true);
		}
	}

	/**
	 * Each script has its own try, so a statement that fails, for example adding a column that
	 * already exists, is skipped and later scripts still run; null or empty arrays do nothing.
	 */
	public void onUpgrade(SQLiteDatabase db, String[] arrScripts) {
		try {
			if (arrScripts != null && arrScripts.length > 0) {
				for (String script : arrScripts) {
					try { db.execSQL(script); } catch (Exception ex) {}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Same per-script behaviour as the instance onUpgrade(db, String[]), but static, so it can be
	 * called with a bare SQLiteDatabase and no helper.
	 */
	public static void onUpdate(SQLiteDatabase db, String[] arrScripts) {
		try {
			if (arrScripts != null && arrScripts.length > 0) {
				for (String script : arrScripts) {
					try { db.execSQL(script); } catch (Exception ex) {}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public Cursor query(String q) {
		return query(q, null);
	}

	/**
	 * The caller owns the returned Cursor and must close it; selectionArgs fill the ? placeholders
	 * in order.
	 */
	public Cursor query(String q, String[] selectionArgs) {
		return getReadableDatabase().rawQuery(q, selectionArgs);
	}

	/**
	 * Unlike the setup scripts, errors here are not caught and reach the caller.
	 */
	public void execute(String q) {
		getWritableDatabase().execSQL(q);
	}

	public void execute(String sql, Object[] bindArgs) {
		getWritableDatabase().execSQL(sql, bindArgs);
	}

	/**
	 * Returns the new row id, or -1 if SQLiteDatabase.insert fails.
	 */
	public long insert(String table, String nullColumnHack, ContentValues cv) {
		return this.getWritableDatabase().insert(table, nullColumnHack, cv);
	}

	/**
	 * Returns the number of rows changed, 0 when the where clause matches nothing.
	 */
	public int update(String tableName, ContentValues cv, String whereClause, String[] arguments) {
		return this.getWritableDatabase().update(tableName, cv, whereClause, arguments);
	}

}
