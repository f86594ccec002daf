/*
 * Draws the scribble widget, which shows one stored scribble either as a compact icon tile or as a
 * titled list. updateAppWidget reads the scribble through
 * Widget_Scribble_Configure_Activity.getData and reads the saved column count through its
 * preferences; a resize recomputes and saves that count before redrawing. List rows come from
 * Widget_Scribble_RemoteService, bound per widget and told to reload after each onUpdate pass.
 * Deleting a widget removes its stored id and column settings.
 */
package main.java.com.selvavia._new_ui.widget;

import android.app.Activity;
import android.app.PendingIntent;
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
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_Entry;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;

public class Widget_Scribble extends AppWidgetProvider {

   static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
      // Fills the shared application context only while it is still null, keeping any value set
      // earlier.
      ActivityEx.appContext = ActivityEx.appContext == null ? context.getApplicationContext() : ActivityEx.appContext;

      RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.ja_widget_scribble);
      ContentValues cVal = Widget_Scribble_Configure_Activity.getData(context, appWidgetId);
      int columns = Widget_Scribble_Configure_Activity.loadPref(context, appWidgetId, "columns");
      // The icon tile is used only when the widget is one column wide and a scribble was found; an
      // unsaved column count reads as 0 and gives the list layout.
      if (columns == 1 && cVal != null) {
         remoteViews.setViewVisibility(R.id.llIconView, View.VISIBLE);
         remoteViews.setViewVisibility(R.id.llTitle, View.GONE);
         remoteViews.setViewVisibility(R.id.lvScribble, View.GONE);
      } else {
         remoteViews.setViewVisibility(R.id.llIconView, View.GONE);
         remoteViews.setViewVisibility(R.id.llTitle, View.VISIBLE);
         remoteViews.setViewVisibility(R.id.lvScribble, View.VISIBLE);
         remoteViews.setViewVisibility(R.id.imgBtnView, View.VISIBLE);
         remoteViews.setViewVisibility(R.id.imgBtnEdit, View.VISIBLE);
      }

      // A missing scribble overrides the layout chosen above: only the title remains, showing the
      // not-found message, and no click targets are set.
      if (cVal == null) {
         remoteViews.setTextViewText(R.id.tvTitle, Lang.getString(context, R.string.msg_scribble_not_found));
         remoteViews.setViewVisibility(R.id.lvScribble, View.GONE);
         remoteViews.setViewVisibility(R.id.imgBtnView, View.GONE);
         remoteViews.setViewVisibility(R.id.imgBtnEdit, View.GONE);
         remoteViews.setViewVisibility(R.id.llIconView, View.GONE);
      } else {
         // "View" PendingIntent
         Intent viewScribbleIntent = new Intent(context, Activity_Scribble_View.class);
         viewScribbleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         viewScribbleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         viewScribbleIntent.putExtra("ID", cVal.getAsInteger("ID"));
         // View and Edit use different request-code offsets from the widget id, and
         // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same code and intent.
         PendingIntent viewScribbleIntentPending = PendingIntent.getActivity(context, appWidgetId + 99, viewScribbleIntent, PendingIntent.FLAG_CANCEL_CURRENT);
         remoteViews.setOnClickPendingIntent(R.id.imgBtnView, viewScribbleIntentPending);

         // "Edit" PendingIntent
         Intent editScribbleIntent = new Intent(context, Activity_Scribble_Entry.class);
         editScribbleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         editScribbleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         editScribbleIntent.putExtra("ID", cVal.getAsInteger("ID"));
         editScribbleIntent.putExtra("startPos", -1); // (-1) at last
         PendingIntent editScribbleIntentPending = PendingIntent.getActivity(context, appWidgetId + 100, editScribbleIntent, PendingIntent.FLAG_CANCEL_CURRENT);
         // Both edit buttons share one PendingIntent, so they open the same scribble at the same
         // position.
         remoteViews.setOnClickPendingIntent(R.id.imgBtnEditOnly, editScribbleIntentPending);
         remoteViews.setOnClickPendingIntent(R.id.imgBtnEdit, editScribbleIntentPending);

         // Set up the collection
         Intent remoteServiceIntent = new Intent(context, Widget_Scribble_RemoteService.class);
         remoteServiceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
         // Putting the intent's own URI into its data makes each widget's intent unequal, since
         // Intent comparison ignores extras; otherwise widgets could share one list factory.
         remoteServiceIntent.setData(Uri.parse(remoteServiceIntent.toUri(Intent.URI_INTENT_SCHEME)));
         remoteViews.setRemoteAdapter(R.id.lvScribble, remoteServiceIntent);
         // The title bar color is picked from the widget id as text, not from the scribble.
         remoteViews.setInt(R.id.llTitle, "setBackgroundColor", new LetterTileProvider(context).pickColor(String.valueOf(appWidgetId)));
         String titleText = cVal.getAsString("TITLE");
         if (titleText == null || titleText.equals("")) titleText = "";
         String infoText = cVal.getAsString("DESCRIPTION");
         if (infoText == null || infoText.equals("")) infoText = "";
         // The description is added in parentheses only when both parts are non-empty: title
         // "Shopping" and description "Weekly" give "Shopping (Weekly)", while an empty title
         // leaves the whole text empty.
         String totalText = titleText + ((!infoText.equals("") && !titleText.equals("")) ? " (" + infoText + ")" : "");
         remoteViews.setTextViewText(R.id.tvTitle, totalText);
         remoteViews.setTextViewText(R.id.tvIconTitle, titleText);
      }

      appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
   }

   @Override
   public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
      int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
      // Math.ceil runs before the division and the cast truncates: minWidth 250 gives 280 / 70 =
      // 4.0, so 4 columns, while 100 gives 130 / 70 ≈ 1.86, so 1 column.
      int columns = (int) (Math.ceil(minWidth + 30.0) / 70.0);
      // The count is saved before redrawing because updateAppWidget reads it back from
      // preferences.
      Widget_Scribble_Configure_Activity.savePref(context, appWidgetId, "columns", columns);
      updateAppWidget(context, appWidgetManager, appWidgetId);
      super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      for (int appWidgetId : appWidgetIds) {
         updateAppWidget(context, appWidgetManager, appWidgetId);
      }
      // Tells each widget's list factory to reload through onDataSetChanged, since redrawing the
      // frame alone does not refresh the list rows.
      appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.lvScribble);
   }

   @Override
   public void onDeleted(Context context, int[] appWidgetIds) {
      for (int appWidgetId : appWidgetIds) {
         // Both per-widget keys are removed so no settings remain for the deleted widget.
         Widget_Scribble_Configure_Activity.deletePref(context, appWidgetId, "id");
         Widget_Scribble_Configure_Activity.deletePref(context, appWidgetId, "columns");
      }
   }

   @Override
   public void onEnabled(Context context) {
   }


   @Override
   public void onDisabled(Context context) {
   }

   public static void updateForced(Activity context) {
      try {
         Intent intent = new Intent(context, Widget_Scribble.class);
         intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
         // Ids are looked up through the application context, and all of them go into one update
         // broadcast handled by onUpdate.
         int idsAll[] = AppWidgetManager.getInstance(context.getApplication()).getAppWidgetIds(new ComponentName(context.getApplication(), Widget_Scribble.class));
         intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, idsAll);
         context.sendBroadcast(intent);
      } catch (Exception ex) {
         Log.e("WidgetRefresh.Scribble", ex.toString());
      }
   }
}
