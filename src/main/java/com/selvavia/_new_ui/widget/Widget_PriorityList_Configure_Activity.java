/*
 * Serves as the priority-list widget's setup step and as its data source. When the launcher opens
 * it for a new widget, it draws the widget at once and confirms placement without showing a
 * screen. Static helpers keep per-widget integer settings in one private preferences file, and two
 * query helpers read the list title, the pending-task count and the pending tasks from the app
 * database.
 */
package main.java.com.selvavia._new_ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;

public class Widget_PriorityList_Configure_Activity extends Activity {
	
    /**
     * The one preferences file used by savePref, loadPref and deletePref; each key inside it is
     * built from PREF_PREFIX_KEY, the widget id and the caller's key.
     */
    private static final String PREFS_NAME = "com.atoz._new_ui.widget.Widget_PriorityList";
    private static final String PREF_PREFIX_KEY = "appwidget_";
    int mAppWidgetId = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Cancelled is set first so that any early finish, including the invalid-id exit below,
        // tells the launcher not to add the widget.
        setResult(RESULT_CANCELED);
        Bundle extras = getIntent().getExtras();
        // With no extras the id keeps its initial 0, which equals INVALID_APPWIDGET_ID, so the
        // next line exits.
        if (extras != null) mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }
        // No configuration window is needed, just update the Widget and return
        Widget_PriorityList.updateAppWidget(Widget_PriorityList_Configure_Activity.this, AppWidgetManager.getInstance(Widget_PriorityList_Configure_Activity.this), mAppWidgetId);
        // The result carries the same widget id back so the launcher can match the confirmation to
        // the widget being placed.
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
    }

    static void savePref(Context context, int appWidgetId, String key, int value) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        // Keys join prefix, id, underscore and key: widget 7 with key "columns" is stored as
        // "appwidget_7_columns", which keeps each widget's settings apart.
        prefs.putInt(PREF_PREFIX_KEY + appWidgetId + "_" + key, value);
        prefs.apply();
    }
    
    static int loadPref(Context context, int appWidgetId, String key) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // A missing key yields 0, so widgets that were never configured, or whose keys were
        // deleted, read as 0.
        return prefs.getInt(PREF_PREFIX_KEY + appWidgetId + "_" + key, 0);
    }
    
    static void deletePref(Context context, int appWidgetId, String key) {
        SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
        prefs.remove(PREF_PREFIX_KEY + appWidgetId + "_" + key);
        prefs.apply();
    }        

    /**
     * Returns TITLE and COUNT in one ContentValues, or null if any database step throws.
     */
    public static ContentValues getPriorityInfo(Context context, int appWidgetId) {
        Cursor cur = null;
        ContentValues contVal;
        
        try {
        	contVal = new ContentValues();
			
        	int priorityCount = 0;
        	SQLiteDatabase Db = ActivityEx.createDb(context);
	        // TITLE comes from the first matching parameter row; with no row the fixed text
	        // "Priority List" is used.
	        cur = Db.rawQuery("SELECT DESCRIPTION FROM para WHERE PTYPE='TODO' AND PCODE='PLST'",null);
	        try {
				if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) { 
					contVal.put("TITLE", cur.getString(0));
				} else { 
					contVal.put("TITLE", "Priority List"); 
				}
			} finally { if (cur != null) try { cur.close(); } catch (Exception ex) { } }
	        
	        // COUNT covers PLST tasks joined to a task reminder row whose REMINDED flag is 'F'; no
	        // result row stores 0.
	        cur = Db.rawQuery("SELECT COUNT(T.ID) FROM todo_list T " + 
							  " LEFT JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID " + 
							  " WHERE T.TASK_TYPE='PLST' AND R.REMINDED='F'" +
							  " ORDER BY T.TASK_TIME ASC",null);
			try {
				if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
					priorityCount = cur.getInt(0);
					contVal.put("COUNT", priorityCount);
				} else { contVal.put("COUNT", 0); }
			} finally {
				if (cur != null) try { cur.close(); } catch (Exception ex) { }
			}			
		} catch (Exception ex) {
			// A failure returns null rather than a partial result, even if TITLE was already put.
			return null;
		} finally {
			if (cur != null) try { cur.close(); } catch (Exception ex) { }
		}
		return contVal;
    }
    
	public static ArrayList<ContentValues> getPriorityList(Context context, int appWidgetId) {
		Cursor cur = null;
		
		try {
			SQLiteDatabase Db = ActivityEx.createDb(context);
			cur = Db.rawQuery("SELECT T.ID,T.TASK_NAME,T.TASK_NOTE" + 
							  " FROM todo_list T " + 
							  " LEFT JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID " + 
							  " WHERE T.TASK_TYPE='PLST' AND R.REMINDED='F'" +
							  " ORDER BY T.TASK_TIME ASC",null);
			// An empty result is reported as null, the same as an error, so callers need only one
			// check.
			if (cur == null || cur.getCount() <= 0) return null;
			// The conversion runs before the finally block closes the cursor.
			return Http.cursorToContentValuesList(cur);
		} catch (Exception ex) {
			return null;
		} finally {
			if (cur != null) try { cur.close(); } catch (Exception ex) { }
		}
	}
    
}
