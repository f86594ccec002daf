/*
 * Reads and writes rows of the milestone item type table (ID, PCODE, DESCRIPTION) through the
 * given SQLiteDatabase, keeping results in the shared record and recordsList fields. The open
 * methods clear both fields and then fill them. save writes a Record back by update or insert.
 * delete removes the row whose ID is in record, optionally after a yes/no dialog. Static helpers
 * look up a description by code, or show a pick list that hands the chosen Record to an
 * AfterSelection callback.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

public class TemplateMilestoneItemTypes {

	////////////////////////
	//private members
	private Context context;

	private SQLiteDatabase Db;
	private final String TAG = this.getClass().toString();

	private String tableName;
	private String keyField;

	//public fields
	public final Record record = new Record();
	/**
	 * After either open(...) this holds the very same object as record, so editing one edits the
	 * other. After openItems it holds separate Records and record stays cleared.
	 */
	public final ArrayList<Record> recordsList = new ArrayList<Record>();


	public TemplateMilestoneItemTypes(Context context, SQLiteDatabase db) {
		//reset object pointers
		this.context = context;

		this.Db = db;
		tableName = DatabaseMM.TBL_TEMPLATE_MILESTONE_ITEM_TYPES;
		keyField  = "ID";
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	//DATA ACCESS METHODS
	//////////////////////////////////////////////////////////////////////////////////////////////

	private String getSelectionSQL() {
		return "SELECT "
				+ "ID,PCODE,DESCRIPTION"
				+ " FROM " + tableName +" ";
	}


	/**
	 * Returns false when no row matches, the query throws, or closing the cursor throws. In those
	 * cases record is left cleared.
	 */
	public boolean open(int itemID) {
		Cursor cursor = null;
		try {
			recordsList.clear();
			record.clear();

			cursor = Db.rawQuery(
					getSelectionSQL() + " WHERE ID=? ", new String[] {String.valueOf(itemID)});

			if (cursor != null && cursor.getCount() > 0 && (cursor.moveToFirst())) {
				record.set(cursor);
				recordsList.add(record);

			} else {
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG+ ".open", e.toString());
			return false;
		} finally {
			try {
				if (cursor != null) cursor.close();
			} catch (Exception e) {
				Log.e(TAG + ".open", e.toString());
				return false;
			}
		}

		return true;
	}


	/**
	 * If several rows share a PCODE, only the first row the cursor returns is loaded. The query
	 * sets no ordering.
	 */
	public boolean open(String pcode) {
		Cursor cursor = null;
		try {
			recordsList.clear();
			record.clear();

			cursor = Db.rawQuery(
					getSelectionSQL() + " WHERE PCODE=? ", new String[] {pcode});

			if (cursor != null && cursor.getCount() > 0 && (cursor.moveToFirst())) {
				record.set(cursor);
				recordsList.add(record);

			} else {
				return false;
			}
		} catch (Exception e) {
			Log.e(TAG + ".open", e.toString());
			return false;

		} finally {
			try {
				if (cursor != null) cursor.close();
			} catch (Exception e) {
				Log.e(TAG + ".open", e.toString());
				return false;
			}
		}

		return true;
	}


	//////
	public boolean openItems() {
		Cursor cursor = null;
		try {
			recordsList.clear();
			record.clear();

			cursor = Db.rawQuery(getSelectionSQL() + " ORDER BY DESCRIPTION", null);

			if (cursor != null && cursor.getCount() > 0) {
				// A fresh cursor sits before the first row, so moveToNext visits every row,
				// starting with the first.
				while (cursor.moveToNext()){
					recordsList.add(Record.from(cursor));
				}
			} else {
				// An empty table returns false and leaves recordsList empty.
				return false;
			}

		} catch (Exception e) {
			Log.e(TAG+".openEvents", e.toString());
			return false;

		} finally {
			try {
				if (cursor != null) cursor.close();
			} catch (Exception e) {
				Log.e(TAG+".openEvents", e.toString());
				return false;
			}
		}

		return true;
	}

	//////







	public boolean save() {
		return save(record);
	}

	public boolean save(Record record) {
		try {
			ContentValues values = new ContentValues();
			values.put("PCODE",         record.PCODE);
			values.put("DESCRIPTION",   record.DESCRIPTION);

			// ID decides the action: 0, as left by clear(), means insert, and any positive ID
			// means update. The update's row count is not checked, so updating an ID that no
			// longer exists still returns true.
			if (record.ID > 0) {
				Db.update(	tableName, values, "ID=?",
						new String[]{String.valueOf(record.ID)});

			} else {
				// insert returns -1 on failure, and record.ID then stays 0.
				long newId = Db.insert(tableName, keyField, values);
				if (newId == -1) return false;
				record.ID  = (int) newId;
			}

		} catch (Exception e) {
			Log.e(TAG+".save", e.toString());
			return false;
		}

		return true;
	}



	public boolean saveAll() {
		boolean ok = true;
		try {
			for (int i = 0; i < recordsList.size(); i++) {
				// Keeps going after a failed save so the remaining records are still written. The
				// result is false if any single save failed.
				if (!save(recordsList.get(i))) ok = false;
			}

		} catch (Exception e) {
			Log.e(TAG+".saveAll", e.toString());
			return false;
		}

		return ok;
	}








	/**
	 * Overwrites record.ID, so a later save() on this object targets that ID.
	 */
	public boolean delete(int id, boolean isConfirm, Runnable onSuccess) {
		record.ID = id;

		return delete(isConfirm, onSuccess);
	}


	public boolean delete(boolean isConfirm, final Runnable onSuccess) {

		try {
			// With confirmation, true is returned as soon as the dialog is shown, before the user
			// answers. Only onSuccess, run after a successful delete on "yes", reports the real
			// outcome.
			if (isConfirm) {
				new AlertDialog.Builder(context)
						.setTitle(		R.string.label_confirm)
						.setMessage(	Lang.getString(context, R.string.label_confirm_delete))
						.setPositiveButton(R.string.action_yes_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										if (delete()) {
											if (onSuccess != null) onSuccess.run();
										}
									}
								})
						.setNegativeButton(R.string.action_no_no, null)
						.show();
				return true;

			} else {
				if (delete()) {
					if (onSuccess != null) onSuccess.run();

					return true;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			Log.e(TAG+".delete", e.toString());
			return false;
		}
	}




	public boolean delete() {
		try {
			// The deleted-row count is ignored, so a nonexistent ID still yields true.
			Db.delete(tableName, "ID=?", new String[]{String.valueOf(record.ID)});
		} catch (Exception e) {
			Log.e(TAG+".delete", e.toString());
			return false;
		}

		return true;
	}







	/**
	 * Falls back to returning the code itself when no row matches or an error occurs, so callers
	 * get the code as the display text.
	 */
	public static String getTypeDesc(String PCODE, Context context, SQLiteDatabase Db) {
		try {
			TemplateMilestoneItemTypes itemTypes = new TemplateMilestoneItemTypes(
					context, Db);
			if (itemTypes.open(PCODE)) {
				return itemTypes.record.DESCRIPTION;
			} else {
				return PCODE;
			}
		} catch (Exception e) {
			Log.e("getTypeDesc", e.toString());
			return PCODE;
		}
	}





	public interface AfterSelection {
		void afterSelection(Record record);
	}

	/**
	 * Reads rows through the static ActivityEx.Db rather than a passed database. If openItems
	 * finds nothing, the dialog shows no items.
	 */
	public static void showTypesList(Context context, final AfterSelection mAfterSelection) {
		final TemplateMilestoneItemTypes types =
				new TemplateMilestoneItemTypes(context, ActivityEx.Db);
		types.openItems();

		// The size evaluates to the list size: 3 records give 3 slots, filled at indexes 0 to 2.
		// This keeps a clicked index "which" equal to the matching recordsList index.
		String[] descriptions = new String[types.recordsList.size() + 1 - 1];
		if (types.recordsList.size() > 0) {
			for (int i = 0; i < types.recordsList.size(); i++) {
				descriptions[i + 1 - 1] = types.recordsList.get(i).DESCRIPTION;
			}
		}

		new AlertDialog.Builder(context)
				.setTitle(R.string.msg_select_type)
				.setItems(descriptions, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (mAfterSelection != null) {
							mAfterSelection.afterSelection(types.recordsList.get(which));
						}
						dialog.dismiss();
					}
				})
				.setNeutralButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.show();
	}














	/**
	 * Mirrors one table row. ID 0 marks a record not yet stored, which save treats as an insert.
	 */
	public static class Record {

		public int     ID           = 0;
		public String  PCODE        = "";
		public String  DESCRIPTION  = "";


		public Record clear() {
			this.ID          = 0;
			this.PCODE       = "";
			this.DESCRIPTION = "";

			return this;
		}


		public static Record from(Record sourceRecord) {
			Record destRecord = new Record();

			destRecord.ID          = sourceRecord.ID;
			destRecord.PCODE       = sourceRecord.PCODE;
			destRecord.DESCRIPTION = sourceRecord.DESCRIPTION;

			return destRecord;
		}


		/**
		 * Columns are looked up by name, so the names here must match those in getSelectionSQL.
		 */
		public void set(Cursor cursor) {
			this.ID          = cursor.getInt( cursor.getColumnIndex("ID"));
			this.PCODE       = cursor.getString( cursor.getColumnIndex("PCODE"));
			this.DESCRIPTION = cursor.getString( cursor.getColumnIndex("DESCRIPTION"));
		}

		public static Record from(Cursor cursor) {
			Record record = new Record();
			record.set(cursor);

			return record;
		}
	}
}
