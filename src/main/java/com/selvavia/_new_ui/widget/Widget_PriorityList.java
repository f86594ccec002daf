/*
 * Renders home-screen widgets that show a priority entry either as a single icon tile or as a
 * titled list fed by Widget_PriorityList_RemoteService. The layout depends on a per-widget
 * "columns" value, which onAppWidgetOptionsChanged derives from the widget's minimum width and
 * stores through the configure activity's preferences; onDeleted removes it. updateAppWidget
 * builds and pushes the RemoteViews for one widget id, and updateForced lets an activity trigger
 * onUpdate for every placed widget.
 */
package main.java.com.selvavia._new_ui.widget;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.LetterTileProvider;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDoEntry_PLST;
import main.java.com.selvavia._new_ui.module_todo.Activity_ToDos;

public class Widget_PriorityList extends AppWidgetProvider
{
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int id)
    {
        // Fills the shared context with the application context only when it is empty.
        ActivityEx.appContext = (ActivityEx.appContext == null ? context.getApplicationContext() : ActivityEx.appContext);
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.ja_widget_prioritylist);

        ContentValues entry =  Widget_PriorityList_Configure_Activity.getPriorityInfo(context, id);
        int columns = Widget_PriorityList_Configure_Activity.loadPref(context, id, "columns");

        // The icon-only layout needs both exactly one column and data; every other case shows the
        // title and list.
        if(columns == 1 && entry != null)
        {
            rv.setViewVisibility(R.id.llIconView, View.VISIBLE);
            rv.setViewVisibility(R.id.llTitle, View.GONE);
            rv.setViewVisibility(R.id.lvPriorityList, View.GONE);
        }
        else
        {
            rv.setViewVisibility(R.id.llIconView, View.GONE);
            rv.setViewVisibility(R.id.llTitle, View.VISIBLE);
            rv.setViewVisibility(R.id.lvPriorityList, View.VISIBLE);
            rv.setViewVisibility(R.id.imgBtnEdit, View.VISIBLE);
        }

        // A missing entry replaces both titles with an error message and hides the list, edit
        // button and icon view.
        if(entry == null)
        {
            rv.setTextViewText(R.id.tvTitle, Lang.getString(context, R.string.msg_error_data_missing));
            rv.setTextViewText(R.id.tvIconTitle, Lang.getString(context, R.string.msg_error_data_missing));
            rv.setViewVisibility(R.id.lvPriorityList, View.GONE);
            rv.setViewVisibility(R.id.imgBtnEdit, View.GONE);
            rv.setViewVisibility(R.id.llIconView, View.GONE);
        }
        else
        {
            // The count is appended only above 1: TITLE "Home" with COUNT 3 shows "Home(3)", COUNT
            // 1 shows "Home".
            rv.setTextViewText(R.id.tvTitle, entry.getAsString("TITLE") + (entry.getAsInteger("COUNT") > 1 ? "(" + entry.getAsString("COUNT")+ ")" : ""));
            rv.setTextViewText(R.id.tvIconTitle, entry.getAsString("TITLE"));

            Intent btnIntent = new Intent(context, Activity_ToDos.class);
            btnIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            btnIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            btnIntent.putExtra("TAB", 2);
            // Request code 100 + id gives each widget its own PendingIntent; FLAG_CANCEL_CURRENT
            // replaces any earlier one with that code.
            PendingIntent pendingMainIntent = PendingIntent.getActivity(context, 100 + id, btnIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            rv.setOnClickPendingIntent(R.id.imgBtnEditOnly, pendingMainIntent);
            rv.setOnClickPendingIntent(R.id.imgBtnEdit, pendingMainIntent);

            Intent serviceIntent = new Intent(context, Widget_PriorityList_RemoteService.class);
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            // Encoding the intent, extras included, into its data URI makes it differ per widget
            // id, since intent equality ignores extras; otherwise widgets could share one list
            // adapter.
            serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));
            rv.setRemoteAdapter(R.id.lvPriorityList, serviceIntent);

            // The header color is picked from the id string, so each widget keeps the same color
            // across updates.
            rv.setInt(R.id.llTitle, "setBackgroundColor", (new LetterTileProvider(context)).pickColor(String.valueOf(id)));

            Intent templateIntent = new Intent(context, Activity_ToDoEntry_PLST.class);
            // Template for list item clicks, which items complete with their own fill-in data; the
            // parent stack gives Activity_ToDoEntry_PLST a back stack when launched from the home
            // screen.
            PendingIntent templatePendingIntent = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(templateIntent)
                    .getPendingIntent(102 + id, PendingIntent.FLAG_UPDATE_CURRENT);
            rv.setPendingIntentTemplate(R.id.lvPriorityList, templatePendingIntent);

        }
        appWidgetManager.updateAppWidget(id, rv);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int id, Bundle newOptions)
    {
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        // Trace: minWidth 250 gives 280 / 70 = 4; 100 gives 130 / 70, truncated to 1; any width
        // below 40 gives 0, which selects the list layout.
        int columns = (int) (Math.ceil(30 + Double.valueOf(minWidth)) / 70);
        // Saved before the redraw so updateAppWidget reads the new value.
        Widget_PriorityList_Configure_Activity.savePref(context, id, "columns",columns);

        updateAppWidget(context, appWidgetManager, id);
        super.onAppWidgetOptionsChanged(context, appWidgetManager,id,newOptions);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        for (int id : appWidgetIds)
        {
            updateAppWidget(context, appWidgetManager, id);
        }
        // Makes each list ask the remote service for its rows again after the views are rebuilt.
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lvPriorityList);
    }

    @Override
    public void onEnabled(Context context)
    {
    }

    @Override
    public void onDisabled(Context context)
    {
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        for (int id : appWidgetIds)
        {
            // Only the "columns" value for each deleted id is removed here.
            Widget_PriorityList_Configure_Activity.deletePref(context, id, "columns");
        }
    }

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE with every id of this provider, which AppWidgetProvider
     * routes to onUpdate; any failure is only logged.
     */
    public static void updateForced(Activity activity)
    {
        try
        {
            Intent intent = new Intent(activity, Widget_PriorityList.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

            int[] ids = AppWidgetManager.getInstance(activity.getApplication())
                    .getAppWidgetIds(new ComponentName(activity.getApplication(), Widget_PriorityList.class));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
            activity.sendBroadcast(intent);
        }
        catch (Exception e)
        {
            Log.e("WidgetRefresh.PriorityList",e.toString());
        }
    }
}
