/*
 * Owns the app's single SQLite database. create() opens it once through this SQLiteOpenHelper,
 * caches the connection in static fields, then runs initDb and backup(). The schema comes from
 * per-table classes: onCreate runs each class's create statement, onUpgrade reruns those and then
 * each class's upgrade list, and initDb applies each update list plus data fixes once per process,
 * guarded by updateComplete. Every schema statement runs inside its own try, so a failing one is
 * skipped and the rest still run. The remaining static helpers build a day-by-day date cursor,
 * delete directory trees and summarise row counts and backup settings as text.
 */
package main.java.com.selvavia._new_ui.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.johnnysapp.R;

import java.io.File;
import java.util.Date;
import java.util.List;

import main.java.com.selvavia._new_ui._help_guidance.DatabaseHandler_Helps;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.FileUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_OrderMessages;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_SentOrders;
import main.java.com.selvavia._new_ui.module_shopping.classes.Table_Stores;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.TestMode;

public class DBHandler extends SQLiteOpenHelper {
	public final Context mContext;
	/**
	 * Shared connection returned by create(). It is null until the first call and is replaced
	 * whenever create() finds it closed.
	 */
	public static SQLiteDatabase dataInstance = null;
	/**
	 * Helper that owns dataInstance. It is rebuilt together with dataInstance in create().
	 */
	public static DBHandler DBInstance;
	private static final String DATABASE_NAME = "database.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade the next time an existing database file
	 * with a lower stored version is opened.
	 */
	private static final int DATABASE_VERSION = 92;
	/**
	 * Set by the first initDb call and never reset in this class. The update lists and data fixes
	 * therefore run at most once per process, even when create() reopens the database.
	 */
	public static boolean updateComplete = false;
	/**
	 * Returns the shared writable database. The first call, and the first after it was closed,
	 * builds the helper, runs initDb and takes a backup. Other calls return the cached instance.
	 */
	public static SQLiteDatabase create(Context context) {
		// The isOpen check means a connection closed elsewhere is rebuilt rather than handed back
		// as a dead handle.
		if (dataInstance == null || !dataInstance.isOpen()) {
			DBInstance = new DBHandler(context);
			dataInstance = DBInstance.getWritableDatabase(); // maintain 1 instance
			initDb(dataInstance, context);
			// backup() reads the file path from dataInstance, so it must run after the assignment
			// above.
			backup();
		}
		return dataInstance;
	}
	public DBHandler(Context context) {
		// With a fixed name and version, SQLiteOpenHelper calls onCreate for a new file and
		// onUpgrade when the stored version is lower.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context; 
	}
	/**
	 * Each table class supplies its CREATE statement. Every statement has its own empty catch, so
	 * a failure, whatever its cause, is silent and the remaining tables are still created.
	 */
	@Override
	public void onCreate(SQLiteDatabase dataInstance) {
		try{ dataInstance.execSQL(Table_Scribble.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_ToDoList.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MediaDocuments.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Assets.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Attachments.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Reminders.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_ReminderQ.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_NotificationList.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Settings.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Para.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_ContactGroups.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_ContactGroupsMembers.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_ContactProfile.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MessagingChats.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MessagingMembers.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MessagingMessages.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_EventTemplates.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_TempContacts.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_TempContactsNumbers.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_TempContactsTemp.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_TempContactsNumbersTemp.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_QuickReminderNotes.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_PhoneModes.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Memocard.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_UsageAlerts.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MyLogs.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MyLogTypes.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MyPlaces.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MyPlaceToDos.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Alternatives.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_ShoppingItems.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_ShoppingListItems.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_ShoppingList.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_NotificationHistory.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Sheet.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_SheetColumn.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_SharedScribbles.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_SharedScribbleContacts.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_SharedShoppingList.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_SharedShoppingListContacts.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_OrderMessages.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_SentOrders.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Stores.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MedicinePrescription.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MedicinePattern.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MedicineList.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MedicineSchedules.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_MedicinesHistory.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_SharedMedications.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_SharedMedicationContacts.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Festivals.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_FestivalsTypes.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_FestivalsGroups.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Greetings.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_ContactEvents.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Help.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_QuickShareRecent.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_QuickShareCustom.getCreateTable()); } catch (Exception e) {}
		try{ dataInstance.execSQL(Table_Lullabies.getCreateTable()); } catch (Exception e) {}
	}
	
	/**
	 * oldVersion and newVersion are not consulted. The method reruns onCreate so any missing
	 * tables appear, then runs every table's upgrade list in full. Any statement that fails, such
	 * as one already applied on an earlier upgrade, is skipped silently.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase dataInstance, int oldVersion, int newVersion) {
		onCreate(dataInstance);
		onUpgrade(dataInstance,Table_Scribble.getUpgradeTable());
		onUpgrade(dataInstance,Table_ToDoList.getUpgradeTable());
		onUpgrade(dataInstance,Table_MediaDocuments.getUpgradeTable());
		onUpgrade(dataInstance,Table_Assets.getUpgradeTable());
		onUpgrade(dataInstance,Table_Attachments.getUpgradeTable());
		onUpgrade(dataInstance,Table_Reminders.getUpgradeTable());
		onUpgrade(dataInstance,Table_ReminderQ.getUpgradeTable());
		onUpgrade(dataInstance,Table_NotificationList.getUpgradeTable());
		onUpgrade(dataInstance,Table_Settings.getUpgradeTable());
		onUpgrade(dataInstance,Table_Para.getUpgradeTable());
		onUpgrade(dataInstance,Table_ContactGroups.getUpgradeTable());
		onUpgrade(dataInstance,Table_ContactGroupsMembers.getUpgradeTable());
		onUpgrade(dataInstance,Table_ContactProfile.getUpgradeTable());
		onUpgrade(dataInstance,Table_MessagingChats.getUpgradeTable());
		onUpgrade(dataInstance,Table_MessagingMembers.getUpgradeTable());
		onUpgrade(dataInstance,Table_MessagingMessages.getUpgradeTable());
		onUpgrade(dataInstance,Table_EventTemplates.getUpgradeTable());
		onUpgrade(dataInstance,Table_TempContacts.getUpgradeTable());
		onUpgrade(dataInstance,Table_TempContactsNumbers.getUpgradeTable());
		onUpgrade(dataInstance,Table_TempContactsTemp.getUpgradeTable());
		onUpgrade(dataInstance,Table_TempContactsNumbersTemp.getUpgradeTable());
		onUpgrade(dataInstance,Table_QuickReminderNotes.getUpgradeTable());
		onUpgrade(dataInstance,Table_PhoneModes.getUpgradeTable());
		onUpgrade(dataInstance,Table_Memocard.getUpgradeTable());
		onUpgrade(dataInstance,Table_UsageAlerts.getUpgradeTable());
		onUpgrade(dataInstance,Table_MyLogs.getUpgradeTable());
		onUpgrade(dataInstance,Table_MyLogTypes.getUpgradeTable());
		onUpgrade(dataInstance,Table_MyPlaces.getUpgradeTable());
		onUpgrade(dataInstance,Table_MyPlaceToDos.getUpgradeTable());
		onUpgrade(dataInstance,Table_Alternatives.getUpgradeTable());
		onUpgrade(dataInstance,Table_NotificationHistory.getUpgradeTable());
		onUpgrade(dataInstance,Table_ShoppingItems.getUpgradeTable());
		onUpgrade(dataInstance,Table_ShoppingListItems.getUpgradeTable());
		onUpgrade(dataInstance,Table_ShoppingList.getUpgradeTable());
		onUpgrade(dataInstance,Table_Sheet.getUpgradeTable());
		onUpgrade(dataInstance,Table_SheetColumn.getUpgradeTable());
		onUpgrade(dataInstance,Table_SharedScribbles.getUpgradeTable());
		onUpgrade(dataInstance,Table_SharedScribbleContacts.getUpgradeTable());
		onUpgrade(dataInstance,Table_SharedShoppingList.getUpgradeTable());
		onUpgrade(dataInstance,Table_SharedShoppingListContacts.getUpgradeTable());
		onUpgrade(dataInstance,Table_OrderMessages.getUpgradeTable());
		onUpgrade(dataInstance,Table_SentOrders.getUpgradeTable());
		onUpgrade(dataInstance,Table_Stores.getUpgradeTable());
		onUpgrade(dataInstance,Table_MedicinePrescription.getUpgradeTable());
		onUpgrade(dataInstance,Table_MedicinePattern.getUpgradeTable());
		onUpgrade(dataInstance,Table_MedicineList.getUpgradeTable());
		onUpgrade(dataInstance,Table_MedicineSchedules.getUpgradeTable());
		onUpgrade(dataInstance,Table_MedicinesHistory.getUpgradeTable());
		onUpgrade(dataInstance,Table_SharedMedications.getUpgradeTable());
		onUpgrade(dataInstance,Table_SharedMedicationContacts.getUpgradeTable());
		onUpgrade(dataInstance,Table_Festivals.getUpgradeTable());
		onUpgrade(dataInstance,Table_FestivalsTypes.getUpgradeTable());
		onUpgrade(dataInstance,Table_FestivalsGroups.getUpgradeTable());
		onUpgrade(dataInstance,Table_Greetings.getUpgradeTable());
		onUpgrade(dataInstance,Table_ContactEvents.getUpgradeTable());
		onUpgrade(dataInstance,Table_Help.getUpgradeTable());
		onUpgrade(dataInstance,Table_QuickShareRecent.getUpgradeTable());
		onUpgrade(dataInstance,Table_QuickShareCustom.getUpgradeTable());
		onUpgrade(dataInstance,Table_Lullabies.getUpgradeTable());
	}
	/**
	 * Runs one statement list. A null or empty list does nothing, and the inner catch skips a
	 * failing statement so later statements in the same list still run.
	 */
	public void onUpgrade(SQLiteDatabase dataInstance, String[] dataList) {
		try {
			if ((dataList != null) && (dataList.length > 0)) {
				for (String dataLine : dataList) {
					try {
						dataInstance.execSQL(dataLine);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Static twin of the list runner above, used by initDb, which has no helper instance. Null,
	 * empty and per-statement failures are handled the same way.
	 */
	public static void onUpdate(SQLiteDatabase dataInstance, String[] dataList) {
		try {
			if ((dataList != null) && (dataList.length > 0)) {
				for (String dataLine : dataList) {
					try {
						dataInstance.execSQL(dataLine);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * These helpers go through this helper's own connection. The caller owns the returned Cursor
	 * and must close it.
	 */
	public Cursor query(String sql) { return query(sql, null); }
	public Cursor query(String sql, String[] sqlArgs) {
		SQLiteDatabase db = this.getReadableDatabase();
		return db.rawQuery(sql, sqlArgs);
	}
	/**
	 * Unlike the schema runners, execute lets SQL errors propagate to the caller.
	 */
	public void execute(String sql) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql);		
	}
	public void execute(String sql,Object[] bindArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql,bindArgs);		
	}
	/**
	 * Returns what SQLiteDatabase.insert returns: the new row id, or -1 when the insert fails.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.insert(table, nullColumnHack, values);
	}
	/**
	 * Returns the number of rows that the update changed.
	 */
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = this.getWritableDatabase();
		return db.update(table, values, whereClause, whereArgs);
	}
	public static void initDb(SQLiteDatabase dataInstance, Context context) {
		if (updateComplete) return;
		updateComplete = true;
		// Each table class's update list runs in this fixed order. Only Table_MyLogTypes takes the
		// context to build its statements.
		onUpdate(dataInstance,Table_Scribble.getUpdates());
		onUpdate(dataInstance,Table_ToDoList.getUpdates());
		onUpdate(dataInstance,Table_MediaDocuments.getUpdates());
		onUpdate(dataInstance,Table_Assets.getUpdates());
		onUpdate(dataInstance,Table_Attachments.getUpdates());
		onUpdate(dataInstance,Table_Reminders.getUpdates());
		onUpdate(dataInstance,Table_ReminderQ.getUpdates());
		onUpdate(dataInstance,Table_NotificationList.getUpdates());
		onUpdate(dataInstance,Table_Settings.getUpdates());
		onUpdate(dataInstance,Table_Para.getUpdates());
		onUpdate(dataInstance,Table_ContactGroups.getUpdates());
		onUpdate(dataInstance,Table_ContactGroupsMembers.getUpdates());
		onUpdate(dataInstance,Table_ContactProfile.getUpdates());
		onUpdate(dataInstance,Table_MessagingChats.getUpdates());
		onUpdate(dataInstance,Table_MessagingMembers.getUpdates());
		onUpdate(dataInstance,Table_MessagingMessages.getUpdates());
		onUpdate(dataInstance,Table_EventTemplates.getUpdates());
		onUpdate(dataInstance,Table_TempContacts.getUpdates());
		onUpdate(dataInstance,Table_TempContactsNumbers.getUpdates());
		onUpdate(dataInstance,Table_TempContactsTemp.getUpdates());
		onUpdate(dataInstance,Table_TempContactsNumbersTemp.getUpdates());
		onUpdate(dataInstance,Table_QuickReminderNotes.getUpdates());
		onUpdate(dataInstance,Table_PhoneModes.getUpdates());
		onUpdate(dataInstance,Table_Memocard.getUpdates());
		onUpdate(dataInstance,Table_UsageAlerts.getUpdates());
		onUpdate(dataInstance,Table_MyLogs.getUpdates());
		onUpdate(dataInstance,Table_MyLogTypes.getUpdates(context));
		onUpdate(dataInstance,Table_MyPlaces.getUpdates());
		onUpdate(dataInstance,Table_MyPlaceToDos.getUpdates());
		onUpdate(dataInstance,Table_Alternatives.getUpdates());
		onUpdate(dataInstance,Table_NotificationHistory.getUpdates());
		onUpdate(dataInstance,Table_ShoppingItems.getUpdates());
		onUpdate(dataInstance,Table_ShoppingListItems.getUpdates());
		onUpdate(dataInstance,Table_ShoppingList.getUpdates());
		onUpdate(dataInstance,Table_Sheet.getUpdates());
		onUpdate(dataInstance,Table_SheetColumn.getUpdates());
		onUpdate(dataInstance,Table_SharedScribbles.getUpdates());
		onUpdate(dataInstance,Table_SharedScribbleContacts.getUpdates());
		onUpdate(dataInstance,Table_SharedShoppingList.getUpdates());
		onUpdate(dataInstance,Table_SharedShoppingListContacts.getUpdates());
		onUpdate(dataInstance,Table_OrderMessages.getUpdates());
		onUpdate(dataInstance,Table_SentOrders.getUpdates());
		onUpdate(dataInstance,Table_Stores.getUpdates());
		onUpdate(dataInstance,Table_MedicinePrescription.getUpdates());
		onUpdate(dataInstance,Table_MedicinePattern.getUpdates());
		onUpdate(dataInstance,Table_MedicineList.getUpdates());
		onUpdate(dataInstance,Table_MedicineSchedules.getUpdates());
		onUpdate(dataInstance,Table_MedicinesHistory.getUpdates());
		onUpdate(dataInstance,Table_SharedMedications.getUpdates());
		onUpdate(dataInstance,Table_SharedMedicationContacts.getUpdates());
		onUpdate(dataInstance,Table_Festivals.getUpdates());
		onUpdate(dataInstance,Table_FestivalsTypes.getUpdates());
		onUpdate(dataInstance,Table_FestivalsGroups.getUpdates());
		onUpdate(dataInstance,Table_Greetings.getUpdates());
		onUpdate(dataInstance,Table_ContactEvents.getUpdates());
		onUpdate(dataInstance,Table_Help.getUpdates());
		onUpdate(dataInstance,Table_QuickShareRecent.getUpdates());
		onUpdate(dataInstance,Table_QuickShareCustom.getUpdates());
		onUpdate(dataInstance,Table_Lullabies.getUpdates());
		// Data Fixes
		if (!TestMode.isAdmin(context, dataInstance)) {
			// Help content is copied from assets unless TestMode reports admin for this context
			// and database.
			DatabaseHandler_Helps.copyFromAssets(context);
		}
		// These two fixes use ActivityEx.appContext instead of the context argument, so that
		// static must already be set when create() first runs.
		updateMyPlacesToContactGroups(ActivityEx.appContext, dataInstance);
		DBFixNumbers.process(ActivityEx.appContext, dataInstance);
	}
	/**
	 * Keeps contact_groups in step with saved places using two independent try blocks. The first
	 * seeds default groups; the second builds the My Places parent and its child groups.
	 */
	public static void updateMyPlacesToContactGroups(Context context, SQLiteDatabase database) {
		// Default groups when no group exists yet
		try {
			ContactGroups cg = new ContactGroups(context, database);
			// Seeds the three default groups when openCnd("") returns false or the record it loads
			// has MYPLACE_ID -1. They get MYPLACE_ID 0 and orders 1, 2 and 3.
			if (!cg.openCnd("") || (cg.record.MYPLACE_ID == -1)) {
				cg = new ContactGroups(context, database);
				cg.record.MYPLACE_ID = 0;
				cg.record.GRP_ORDER = 1;
				cg.record.GRP_NAME = "Family";
				cg.save();
				// The record is cleared and refilled between saves, so each group starts from
				// empty fields.
				cg.record.clear();
				cg.record.MYPLACE_ID = 0;
				cg.record.GRP_ORDER = 2;
				cg.record.GRP_NAME = "Close Friends";
				cg.save();
				cg.record.clear();
				cg.record.MYPLACE_ID = 0;
				cg.record.GRP_ORDER = 3;
				cg.record.GRP_NAME = "Office";
				cg.save();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		// "My Places" parent group with one child group per place
		try {
			ContactGroups cg = new ContactGroups(context, database);
			// The parent is created only when no row with MYPLACE_ID -1 exists. It gets PID 0, the
			// order from lastOrder(0) and READONLY 'T'.
			if (!cg.openCnd(" MYPLACE_ID=-1 ")) {
				cg.record.MYPLACE_ID = -1;
				cg.record.GRP_NAME = "My Places";
				cg.record.GRP_ORDER = cg.lastOrder(0);
				cg.record.GRP_PASSWORD = "";
				cg.record.PID = 0;
				cg.record.READONLY = "T";
				cg.save();

				// Reopening loads the stored parent row into cg. Its ID is then read by the child
				// groups and by the final UPDATE.
				cg.openCnd(" MYPLACE_ID=-1 ");
			}
			List<Table_MyPlaces> myPlaces;
			// Picks only places with a nonzero PLACE_LAT whose ID is not yet a MYPLACE_ID in
			// contact_groups. A rerun therefore adds no second group for a place that already has
			// one.
			myPlaces = Table_MyPlaces.getWithCondition(database, "M"," WHERE PLACE_LAT<>0  AND ID NOT IN (SELECT MYPLACE_ID FROM contact_groups)");
			if ((myPlaces != null) && (myPlaces.size() > 0)) {
				for (int i = 0; i < myPlaces.size(); i++) {
					ContactGroups placeGroup = new ContactGroups(context, database);
					placeGroup.record.MYPLACE_ID = myPlaces.get(i).getID();
					placeGroup.record.GRP_NAME = myPlaces.get(i).getFieldPlaceTitle();
					// lastOrder is given the parent's ID here, just as the top-level parent was
					// given 0.
					placeGroup.record.GRP_ORDER = placeGroup.lastOrder(cg.record().getAsInteger("ID"));
					placeGroup.record.GRP_PASSWORD = "";
					placeGroup.record.PID = cg.record().getAsInteger("ID");
					placeGroup.record.READONLY = "T";
					placeGroup.save();
				}
			}
			// Reparents every place group, older ones included, under the current My Places row.
			// For example, a parent ID of 7 sets PID '7' on each row with MYPLACE_ID greater than
			// 0. The default groups (MYPLACE_ID 0) and the parent itself (MYPLACE_ID -1) are left
			// unchanged.
			database.execSQL("UPDATE contact_groups SET PID='" + cg.record().getAsString("ID") + "'  WHERE MYPLACE_ID>0");
		}catch (Exception e){
		}
	}
	// Local Backup
	public static void backup(){
		// Acts only when PROGRAM_DIR/databases already exists and the database file is present.
		// This method never creates that directory.
		try{
			File file= new File(DirHelper.PROGRAM_DIR + "/databases");
			if (file.exists() && file.isDirectory()){
				File sourceFile = new File(dataInstance.getPath());
				if (sourceFile.exists() && sourceFile.isFile()) {
					// The prefix is the getDateTimeStr text with colons and dashes removed, spaces
					// turned into underscores and a trailing underscore added. For example, a
					// value shaped like "a-b c:d" becomes "ab_cd_".
					String backupdate= DateUtils.getDateTimeStr().replace(":","").replace("-","").replace(" ","_")+"_";
					// The file keeps its own name behind the prefix, so database.db becomes
					// "<prefix>database.db" inside that directory.
					FileUtils.moveFile(sourceFile, new File(DirHelper.PROGRAM_DIR + "/databases", backupdate + sourceFile.getName()), false);
				}
			}
		}
		catch (Exception e){
			// Failures are only logged. create() still returns the connection it opened.
			Log.e("backup",e.toString());
		}
	}
	/**
	 * Deletes everything under Path and, when Delete_itself is true, Path itself.
	 */
	public static void cleanupDir(String Path, boolean Delete_itself){
		File dir=new File(Path);
		File[] backupfiles = dir.listFiles();
		for(File backupfile : backupfiles){
			// Subdirectories are emptied first without deleting themselves, because File.delete
			// cannot remove a non-empty directory. The delete call below then removes each emptied
			// subdirectory.
			if(backupfile.isDirectory())
				cleanupDir(backupfile.getAbsolutePath(),false);
			backupfile.delete();
		}
		if (Delete_itself){	dir.delete(); }
	}
	public static Cursor getDatesBetween(SQLiteDatabase db, Date fromdate, Date todate){
		//--sqlite Preparing a Range of Dates
		Cursor cursor=null;
		String date=null;
		try{
			date=DateUtils.getDateStr(fromdate);
			// Cross-joining five tables of the digits 0 to 9 yields day offsets from 0 to 99999.
			// For example, t2=1, t1=2 and t0=3 give 123 days after fromdate. The BETWEEN filter
			// keeps dates up to todate with both ends included, so spans over 99999 days are cut
			// short and a todate before fromdate returns no rows.
			cursor=db.rawQuery("SELECT * FROM"
					+" (SELECT DATE('"+date+"',(t4*10000 + t3*1000 + t2*100 + t1*10 + t0)||' days') selected_date"
					+" FROM"
					+" (SELECT 0 t0 UNION SELECT 1 UNION SELECT 2 UNION SELECT 3 UNION SELECT 4 UNION SELECT 5 UNION SELECT 6 UNION SELECT 7 UNION SELECT 8 UNION SELECT 9) t0,"
					+" (SELECT 0 t1 UNION SELECT 1 UNION SELECT 2 UNION SELECT 3 UNION SELECT 4 UNION SELECT 5 UNION SELECT 6 UNION SELECT 7 UNION SELECT 8 UNION SELECT 9) t1,"
					+" (SELECT 0 t2 UNION SELECT 1 UNION SELECT 2 UNION SELECT 3 UNION SELECT 4 UNION SELECT 5 UNION SELECT 6 UNION SELECT 7 UNION SELECT 8 UNION SELECT 9) t2,"
					+" (SELECT 0 t3 UNION SELECT 1 UNION SELECT 2 UNION SELECT 3 UNION SELECT 4 UNION SELECT 5 UNION SELECT 6 UNION SELECT 7 UNION SELECT 8 UNION SELECT 9) t3,"
					+" (SELECT 0 t4 UNION SELECT 1 UNION SELECT 2 UNION SELECT 3 UNION SELECT 4 UNION SELECT 5 UNION SELECT 6 UNION SELECT 7 UNION SELECT 8 UNION SELECT 9) t4 )"
					+" v WHERE selected_date BETWEEN '"+date+"' AND '"+DateUtils.getDateStr(todate)+"' ORDER BY"
					+" selected_date",null);
		}catch(Exception e){
			cursor = null;
			Log.e("getDatesBetween", e.toString());
		}
		// Null on failure. Otherwise this is an open cursor, ordered by selected_date, that the
		// caller must close.
		return cursor;
	}
	public static String getDataProgress(Context context, SQLiteDatabase dataInstance){
		Cursor cur=null;
		String progress="";
		try{
			// Three parallel arrays: index i gives the table, an optional WHERE filter and the
			// label, so all three must keep the same length and order. For example, i=2 counts
			// scribble rows with SCRIBBLE_TYPE='D' under the label Diary.
			String[] dataList={
					"scribble",
					"todo_list",
					"scribble",
					"assets",
					"media_documents",
					"media_documents",
					"contact_groups",
					"contact_group_members",
					"data_attached",
					"para",
					"messaging_chats",
					"messaging_members",
					"messaging_messages",
					"event_templates",
					"quick_reminder_notes",
					"phone_modes",
					"reminder_q",
					"transactions",
					"mylog_types",
					"memocard"
			};
			String[] dataFields={
					"SCRIBBLE_TYPE='S'",
					"",
					"SCRIBBLE_TYPE='D'",
					"",
					"MEDIA_TYPE='M'",
					"MEDIA_TYPE='D'",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					""
			};
			String[] dataTitle={
					"Scribbles",
					"toDo List",
					"Diary",
					"Assets",
					"Media",
					"Documents",
					"Contact Groups",
					"Group Members",
					"Attachments",
					"Parameters",
					"Chats",
					"Chat Members",
					"Messages",
					"Templates",
					"Quick Reminder Notes",
					"Phone Modes",
					"Reminder Q",
					"My Logs",
					"My Log Types",
					"MEMOcard"
			};
			for (int i=0; i < dataList.length; i++) {
				// Rows are counted by selecting them all and reading getCount. Each result adds a
				// line such as "Scribbles : 12".
				cur=dataInstance.rawQuery("SELECT * FROM "+dataList[i]+(dataFields[i].equals("")?"":" WHERE "+dataFields[i]),null);
				if (cur != null) {
					progress += dataTitle[i] + " : " + String.valueOf(cur.getCount()) + "\n";
					cur.close();
				}
			}
			// Backup Modes
			Settings setting = new Settings(context, dataInstance);
			// Each of the four backup lines reads a mode setting and a last-run setting. Local
			// modes default to "D" and cloud modes to "N", and Lang.altVal turns the stored mode
			// into its label from the backup_mode arrays.
			String Mode=setting.getSetting(Preference_BackupRestoreMain.PrefKey.Data.BACKUP_MODE,"D");
			String Last=setting.getSetting(Preference_BackupRestoreMain.PrefKey.Data.BACKUP_LAST,"");
			// An empty last-run value shows as "never"; any other value is passed through
			// getLocalDateTime.
			if (Last.equals("")) Last="never";
			else Last= DateUtils.getLocalDateTime(Last);
			progress+="Local Backup: "+Lang.altVal(context, R.array.backup_mode_values, R.array.backup_mode_list, Mode,0)+", Last: "+Last+"\n";
			Mode=setting.getSetting(Preference_BackupRestoreMain.PrefKey.Data.BACKUP_MODE_CLOUD,"N");
			Last=setting.getSetting(Preference_BackupRestoreMain.PrefKey.Data.BACKUP_LAST_CLOUD,"");
			if (Last.equals("")) Last="never";
			else Last= DateUtils.getLocalDateTime(Last);
			progress+="Cloud Backup: "+Lang.altVal(context, R.array.backup_mode_values, R.array.backup_mode_list, Mode,0)+", Last: "+Last+"\n";
			Mode=setting.getSetting(Preference_BackupRestoreMain.PrefKey.Contact.BACKUP_MODE,"D");
			Last=setting.getSetting(Preference_BackupRestoreMain.PrefKey.Contact.BACKUP_LAST,"");
			if (Last.equals("")) Last="never";
			else Last= DateUtils.getLocalDateTime(Last);
			progress+="Contact Backup: "+Lang.altVal(context, R.array.backup_mode_values, R.array.backup_mode_list, Mode,0)+", Last: "+Last+"\n";
			Mode=setting.getSetting(Preference_BackupRestoreMain.PrefKey.Contact.BACKUP_MODE_CLOUD,"N");
			Last=setting.getSetting(Preference_BackupRestoreMain.PrefKey.Contact.BACKUP_LAST_CLOUD,"");
			if (Last.equals("")) Last="never";
			else Last= DateUtils.getLocalDateTime(Last);
			progress+="Contact Cloud Backup: "+Lang.altVal(context, R.array.backup_mode_values, R.array.backup_mode_list, Mode,0)+", Last: "+Last+"\n";
		} catch (Exception e) {
			// On any failure the cursor that was open is closed, and the partial summary is
			// replaced by the error text.
			if (cur != null) { cur.close(); }
			Log.e("getDataProgress", e.toString());
			progress="Data Error: "+e.toString();
		}
		return progress;
	}
}
