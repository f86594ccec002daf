/*
 * Supplies the rows of the priority-list widget's collection view. The service gives each bound
 * widget a factory that keeps an in-memory task list; onCreate and onDataSetChanged reload it
 * through Widget_PriorityList_Configure_Activity.getPriorityList, and getViewAt turns each entry
 * into one text row whose click fill-in carries the task ID.
 */
package main.java.com.selvavia._new_ui.widget;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.text.Html;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CustomAdapter;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class Widget_PriorityList_RemoteService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new Widget_Scribble_RemoteView(this.getApplicationContext(), intent);
    }

	public class Widget_Scribble_RemoteView implements RemoteViewsFactory {
	    private ArrayList<ContentValues> taskList;
	    private Context mContext;
	    private int appWidgetId;
	    /**
	     * Stays false until onCreate, so refresh does nothing when it runs earlier.
	     */
	    private boolean called = false;
	    SQLiteDatabase Db;

	    public Widget_Scribble_RemoteView(Context context, Intent intent) {
	    	taskList = new ArrayList<ContentValues>();
	        mContext = context;
	        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	        Db = ActivityEx.createDb(mContext);
	    }

	    @Override
	    public int getCount() {
	    	return taskList.size();
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public RemoteViews getViewAt(int position) {
	    	RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.ja_lv_widget_priority_list);
	    	// A null entry is the placeholder refresh adds when there are no tasks; it gets the
	    	// message but no click action.
	    	if (taskList.get(position) == null) {
	    		rv.setTextViewText(R.id.text1, Lang.getString(mContext,R.string.msg_no_priority_list));
	    	}  else {
				String taskTitle = taskList.get(position).getAsString("TASK_NAME");
				String taskNote = taskList.get(position).getAsString("TASK_NOTE").trim();
				// The name is shown in a colored font and the trimmed note follows after a colon,
				// with line breaks turned into commas: name "Call" and note "Bob\nAlice " render
				// as "Call: Bob, Alice".
				String displayPortion = "<font color='#FF2244'>" + taskTitle + "</font>";
				taskNote = (!taskNote.trim().equals("")) ? ": " + taskNote.replace("\n", ", ") : "";
				displayPortion += taskNote;
				rv.setTextViewText(R.id.text1, Html.fromHtml(displayPortion));
	    	    Intent intent = new Intent();
	    	    intent.putExtra("ID", taskList.get(position).getAsInteger("ID"));
	    	    // The fill-in intent adds the task ID to the click template set on the list view,
	    	    // so a tap tells which task was chosen.
	    	    rv.setOnClickFillInIntent(R.id.text1, intent);
	    	}
	    	return rv;
	    }
	    
	    @Override
	    public RemoteViews getLoadingView() {
	        // Returning null lets the widget host use its default loading view.
	        return null;
	    }

	    @Override
	    public int getViewTypeCount() {
	        return 1;
	    }

	    @Override
	    public boolean hasStableIds() {
	        // Ids are positions, which shift whenever the list reloads, so they are not reported
	        // as stable.
	        return false;
	    }

	    @Override
	    public void onCreate() {
	    	called = true;
	    	refresh();
	    }

	    @Override
	    public void onDataSetChanged() {
	        // Triggered when AppWidgetManager.notifyAppWidgetViewDataChanged is called
	        // on the collection view corresponding to this factory.
	    	refresh();
	    }

	    public void refresh() {
	    	try {
	    		if (!called) return;
	    		if (taskList != null) taskList.clear();
	    		// The list is replaced before the query, so if anything below throws it stays
	    		// empty and the exception is swallowed.
	    		taskList = new ArrayList<ContentValues>();
				ArrayList<ContentValues> priorities = Widget_PriorityList_Configure_Activity.getPriorityList(mContext, appWidgetId);
				if (priorities == null) {
					// A null entry shows the "no priority list" message
					taskList.add(null);
				} else {
					CustomAdapter.merge(priorities,taskList);
				}
	    	} catch (Exception ex) { }
	    } 
	    
	    @Override
	    public void onDestroy() {
	    	taskList.clear();
	    }
	    
	}
}
