/*
 * Lets the user choose one scribble to show in a home-screen widget instance and keeps that choice
 * in shared preferences under a key built from the widget ID. onCreate reads the widget ID from
 * the launching intent, loads the scribble list and hands it to a RecyclerListAdapter whose binder
 * draws each row. A click on a row saves that row's ID, updates the widget through
 * Widget_Scribble.updateAppWidget and returns RESULT_OK with the widget ID. The static getData
 * method reads the saved ID back and queries the full record for the widget's remote view factory.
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
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.johnnysapp.R;
import com.mixiaoxiao.fastscroll.FastScrollRecyclerView;
import com.mixiaoxiao.fastscroll.helper.RecyclerListAdapter;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;

public class Widget_Scribble_Configure_Activity extends Activity {

	/**
	 * Database handle opened in onCreate and passed to Scribbles.
	 */
	SQLiteDatabase Db;

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent carries no widget ID, which makes onCreate finish
	 * at once.
	 */
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

	/**
	 * Preference file used by savePref, loadPref and deletePref; every key inside it starts with
	 * PREF_PREFIX_KEY.
	 */
	private static final String PREFS_NAME = "com.atoz._new_ui.widget.Widget_Scribble";
	private static final String PREF_PREFIX_KEY = "appwidget_";

	Scribbles scribbles;
	FastScrollRecyclerView rvScribblesList;
	/**
	 * Rows shown by the list; mBinder reads from it by adapter position, both for drawing and for
	 * clicks.
	 */
	ArrayList<ContentValues> alScribblesList;
	RecyclerListAdapter<ContentValues> raScribblesList;

	public Widget_Scribble_Configure_Activity() {
		super();
	}

	@Override
	public void onCreate(Bundle instance) {
		super.onCreate(instance);
		// Set before any early finish() so that leaving without a choice reports a cancel, and the
		// host then drops the new widget.
		setResult(RESULT_CANCELED);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}
		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}
		Db = ActivityEx.createDb(getApplicationContext());
		setContentView(R.layout.ja_widget_scribble_configure);
        rvScribblesList = findViewById(R.id.rvScribblesList);
        alScribblesList = new ArrayList<>();
        raScribblesList = new RecyclerListAdapter<>(this, rvScribblesList, android.R.layout.simple_list_item_2, alScribblesList, null, mBinder);
        // Scribbles of type "S" with an empty filter; if openSearch(0) fails the activity finishes
        // with the cancel result still set.
        scribbles = new Scribbles(getApplicationContext(), Db, "S");
        scribbles.filter("", "");
        if (scribbles.openSearch(0)) {
            alScribblesList.clear();
            // Refills the backing list from the search result, then redraws the list.
            raScribblesList.mergeLists(scribbles.recordList(), alScribblesList);
            raScribblesList.notifyDataSetChanged();
        } else {
            finish();
        }
	}

	/**
	 * Draws title and description on text1 and the memo on text2, and ends configuration on click;
	 * dismiss, move and long click all return false.
	 */
	private final RecyclerListAdapter.Binder mBinder = new RecyclerListAdapter.Binder() {

		@Override
		public void onBindView(RecyclerListAdapter adapter,
                               RecyclerListAdapter.ItemViewHolder holder, int position) {
			try {
				TextView tv = holder.mItemView.findViewById(android.R.id.text1);
				TextView tv2 = holder.mItemView.findViewById(android.R.id.text2);
				holder.mItemView.setBackgroundResource(R.drawable.list_item_bg_white);
				tv.setMaxLines(1);
				tv2.setMaxLines(4);
				String sTitle, sDescription, sMemo, sText1;
				String colon = "";
				sTitle = alScribblesList.get(position).getAsString("TITLE");
				if (sTitle == null || sTitle.equals("")) {
					sTitle = "";
				} else {
					sTitle = "<font color='#ff2244'>" + sTitle + "</font>";
				}
				sDescription = alScribblesList.get(position).getAsString("DESCRIPTION");
				if (sDescription == null || sDescription.equals("")) {
					sDescription = "";
				} else {
					sDescription = "<small><font color='#4422ff'>" + sDescription + "</font></small>";
				}//if
				// The description appears only next to a title: "Shop" with "Home" gives "Shop
				// (Home): ", while a description with no title leaves text1 empty.
				if (sDescription.equals("")) {
					if (!sTitle.equals(""))
						colon = ": ";
				} else {
					if (!sTitle.equals(""))
						colon = " (" + sDescription + "): ";
				}//if
				sText1 = sTitle + colon;
				sMemo = alScribblesList.get(position).getAsString("MEMO");
				// Caps the memo at 1000 characters, then turns newlines into <br> so Html.fromHtml
				// keeps the line breaks.
				if (sMemo.length() > 1000)
					sMemo = sMemo.substring(0, 1000);
				sMemo = sMemo.replace("\n", "<br>") + "";
				tv.setText(Html.fromHtml(sText1));
				tv2.setText(Html.fromHtml(sMemo));
			} catch (Exception e) {
				// Any failure while binding is logged and leaves that row's views as they were.
				Log.e("onBindView", e.toString());
			}
		}

		@Override
		public boolean onItemDismiss(RecyclerListAdapter adapter, int position) {
			return false;
		}

		@Override
		public boolean onItemMove(RecyclerListAdapter adapter, int fromPosition, int toPosition) {
			return false;
		}

		@Override
		public void onClick(RecyclerListAdapter adapter, View view, int position) {
            Activity ctx= Widget_Scribble_Configure_Activity.this;
            // Saved before the widget update below, so the refresh reads the newly chosen ID.
            savePref(ctx, mAppWidgetId,"id",alScribblesList.get(position).getAsInteger("ID"));

            // It is the responsibility of the configuration activity to update the app widget
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(ctx);
            Widget_Scribble.updateAppWidget(ctx, appWidgetManager, mAppWidgetId);

            // Make sure we pass back the original appWidgetId
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            // Returns the same widget ID that came in, which the host needs to accept the
            // configuration.
            setResult(RESULT_OK, resultValue);
            finish();
		}

		@Override
		public boolean onLongClick(RecyclerListAdapter adapter, View view, int position) {
			return false;
		}
	};

	// Write an int value to the SharedPreferences object for this widget
	static void savePref(Context ctx, int appWidgetId, String key,
			int value) {
		// Key format is prefix, widget ID, underscore, key: widget 17 with key "id" gives
		// "appwidget_17_id".
		SharedPreferences.Editor prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.edit();
		prefs.putInt(PREF_PREFIX_KEY + appWidgetId + "_" + key, value);
		prefs.apply();
	}

	// Read an int value from the SharedPreferences object for this widget.
	// If there is no preference saved, 0 is returned
	static int loadPref(Context ctx, int appWidgetId, String key) {
		// Returns 0 when no value has been saved for this widget and key.
		SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return prefs.getInt(PREF_PREFIX_KEY + appWidgetId + "_"
				+ key, 0);
	}

	static void deletePref(Context context, int appWidgetId, String key) {
		SharedPreferences.Editor prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.edit();
		// Removes the same composite key that savePref writes.
		prefs.remove(PREF_PREFIX_KEY + appWidgetId + "_" + key);
		prefs.apply();
	}

	/**
	 * Loads the scribble whose ID is saved for this widget, joined with its category description,
	 * attachment count and reminder flags, and opens a new database handle on each call. It
	 * returns null when the query yields no row or throws; if no ID was saved, the query uses ID
	 * 0.
	 */
	static ContentValues getData(Context ctx, int appWidgetId) {
		try {
			Cursor cursor;
			// The IFNULL calls give defaults: empty strings for LAST_TIME and LAST_VIEW, 'F' for
			// REMINDER and REMINDED, and 'N' for RFRQ. GROUP BY S.ID folds the attachment join
			// into one row, so COUNT(A.PID) counts attachments.
			String sql = "SELECT S.ID,S.TIME,IFNULL(S.LAST_TIME,'') LAST_TIME,S.MEMO,S.CATEGORY,C.DESCRIPTION,S.METADATA,'F' BMORE,COUNT(A.PID) ATTACHS,IFNULL(R.REMINDER,'F') REMINDER,IFNULL(S.LAST_VIEW,'') LAST_VIEW,S.SCRIBBLE_TYPE,S.DIARY_DATE,S.TITLE,IFNULL(R.REMINDED,'F') REMINDED,IFNULL(R.RFRQ,'N') RFRQ FROM scribble S" +
					" LEFT JOIN para C ON C.PCODE=S.CATEGORY AND C.PTYPE='CATG' LEFT JOIN data_attached A ON A.TYPE='S' AND A.PID=S.ID" +
					" LEFT JOIN reminders R ON R.TYPE='S' AND R.PID=S.ID WHERE S.SCRIBBLE_TYPE='S' AND" +
					" S.ID=" + Widget_Scribble_Configure_Activity.loadPref(ctx, appWidgetId,"id") + "" +
					" GROUP BY S.ID";
			cursor = ActivityEx.createDb(ctx).rawQuery(sql, null);
			if (cursor == null)
				return null;
			try {
				if ((cursor == null) || (cursor.getCount() <= 0)) {
					return null;
				} else {
					// Only the first row is turned into ContentValues; the finally block closes
					// the cursor on every return path.
					if (cursor.moveToNext()) {						
						return Http.cursorToContentValues(cursor);
					}
				}					
			} finally {
				if (cursor != null)
					cursor.close();
			}
		} catch (Exception e) {
			Log.e("Widget.getData", e.toString());
		}
		return null;
	}
}
