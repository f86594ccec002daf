package main.java.com.selvavia._new_ui.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;

/**
 * One-off data fix: phone numbers saved before numbers were kept in one form are rewritten with
 * PhoneNumberCleaner.format, so lookups by a formatted number (keep-in-touch profiles and their
 * events, messaging members) find them. It runs once; the flag is set only after every table
 * went through, so a failed run is tried again on the next start.
 */
public class DBFixNumbers {
	private static final String PREF_DONE = "DB_FIX_NUMBERS_DONE";

	/** Table and number column pairs. */
	private static final String[][] NUMBER_COLUMNS = {
			{Table_ContactProfile.TABLE_NAME, Table_ContactProfile.FIELD_CONTACT_NUMBER},
			{Table_ContactEvents.TABLE_NAME, "contact_number"},
			{Table_MessagingMembers.TABLE_NAME, "MNUMBER"},
	};

	public static void process(Context context, SQLiteDatabase db) {
		try {
			Pref pref = Pref.init(context);
			if (pref.getBoolean(PREF_DONE, false)) return;
			for (String[] tableColumn : NUMBER_COLUMNS) {
				fixColumn(db, tableColumn[0], tableColumn[1]);
			}
			pref.setBoolean(PREF_DONE, true);
		} catch (Exception e) {
			Log.e("DBFixNumbers.process", e.toString());
		}
	}

	private static void fixColumn(SQLiteDatabase db, String table, String column) {
		Cursor cursor = db.rawQuery("SELECT ROWID, " + column + " FROM " + table + " WHERE " + column + "<>''", null);
		try {
			while (cursor.moveToNext()) {
				String number = cursor.getString(1);
				String formatted = PhoneNumberCleaner.format(number);
				// A number the formatter cannot read (null) is left as it is.
				if (!TextUtils.isEmpty(formatted) && !formatted.equals(number)) {
					db.execSQL("UPDATE " + table + " SET " + column + "=? WHERE ROWID=?", new Object[]{formatted, cursor.getLong(0)});
				}
			}
		} finally {
			cursor.close();
		}
	}
}
