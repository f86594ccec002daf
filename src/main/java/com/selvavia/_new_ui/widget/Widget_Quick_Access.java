/*
 * Draws the quick-access home-screen widget, a row of icons that open parts of the app. For each
 * widget id, updateAppWidget binds five icons straight to activity PendingIntents and three to
 * broadcasts that BroadcastReceiverIconClick turns into activity starts. It also swaps those three
 * icons' images to show reminder, phone-mode and silent-mode state as of the moment of drawing.
 * The images change only when the widget is redrawn, through onUpdate or the broadcast sent by
 * updateForced.
 */
package main.java.com.selvavia._new_ui.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.base.Activity_Base;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModes;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_SilentMode;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;
import main.java.com.selvavia._new_ui.module_quick_reminder.Activity_QuickReminderList;
import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminders;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;
import main.java.com.selvavia._new_ui.module_share.Activity_QuickShare;
import main.java.com.selvavia._new_ui.module_voiceguide.Activity_VoiceGuide;

@SuppressWarnings("deprecation")
public class Widget_Quick_Access extends AppWidgetProvider {
   /**
    * Rebuilds the whole RemoteViews for one widget and pushes it, setting every click target and
    * state image afresh on each call.
    */
   static void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
      RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.__widget_quick_access);

      //Open App
      Intent startAppIntent = new Intent(context, Activity_Begin.class);
      startAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startAppIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // Each request code is the widget id plus a per-icon offset, and FLAG_CANCEL_CURRENT
      // replaces any earlier PendingIntent with the same code and intent, so the extras set here
      // take the place of older ones.
      PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId + 100, startAppIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      views.setOnClickPendingIntent(R.id.imgOpenApp, pendingIntent);

      //Voice Commands
      Intent startVoiceIntent = new Intent(context, Activity_VoiceGuide.class);
      startVoiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startVoiceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      // The voice screen is kept out of recents and off the back stack so it does not linger after
      // use.
      startVoiceIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      startVoiceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      pendingIntent = PendingIntent.getActivity(context, appWidgetId + 102, startVoiceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      views.setOnClickPendingIntent(R.id.imgVoiceCommand, pendingIntent);

      //Quick Scribble
      Intent startQuickScribbleIntent = new Intent(context, Activity_Scribble_View.class);
      startQuickScribbleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startQuickScribbleIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

      /* Pass quick-scribble ID */
      startQuickScribbleIntent.putExtra("ID", Activity_Base.getQuickScribbleID(context));
      startQuickScribbleIntent.putExtra("searchString", "");
      startQuickScribbleIntent.putExtra("EDIT", true);

      // The quick-scribble ID extra is read when the widget is drawn, so a different quick
      // scribble is picked up only on the next redraw.
      pendingIntent = PendingIntent.getActivity(context, appWidgetId + 104, startQuickScribbleIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      views.setOnClickPendingIntent(R.id.imgQuickScribble, pendingIntent);

      //Quick Search
      Intent startQuickSearchIntent = new Intent(context, Activity_QuickSearch.class);
      startQuickSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startQuickSearchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      startQuickSearchIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
      startQuickSearchIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
      pendingIntent = PendingIntent.getActivity(context, appWidgetId + 106, startQuickSearchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      views.setOnClickPendingIntent(R.id.imgSearch, pendingIntent);

      //Quick Share
      Intent startQuickShareIntent = new Intent(context, Activity_QuickShare.class);
      pendingIntent = PendingIntent.getActivity(context, appWidgetId + 108, startQuickShareIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      views.setOnClickPendingIntent(R.id.imgQuickShare, pendingIntent);


// Broadcast for Icon Click : Quick Reminder
      Intent iconClick = new Intent(context, BroadcastReceiverIconClick.class);
      // The receiver reads VIEW_ID to decide which screen to open for this icon.
      iconClick.putExtra("VIEW_ID", R.id.imgQuickReminder);
      // Using the view id as the action makes the three broadcast intents unequal under Intent
      // comparison, which ignores extras, so each icon's intent stays distinct even apart from its
      // request code.
      iconClick.setAction(String.valueOf(R.id.imgQuickReminder));
      PendingIntent actionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId + 110, iconClick, PendingIntent.FLAG_CANCEL_CURRENT);
      views.setOnClickPendingIntent(R.id.imgQuickReminder, actionPendingIntent);

// Broadcast for Icon Click : Phone Mode
      iconClick = new Intent(context, BroadcastReceiverIconClick.class);
      iconClick.putExtra("VIEW_ID", R.id.imgPhoneMode);
      iconClick.setAction(String.valueOf(R.id.imgPhoneMode));
      actionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId + 112, iconClick, PendingIntent.FLAG_CANCEL_CURRENT);
      views.setOnClickPendingIntent(R.id.imgPhoneMode, actionPendingIntent);

// Broadcast for Icon Click : Silent Mode
      iconClick = new Intent(context, BroadcastReceiverIconClick.class);
      iconClick.putExtra("VIEW_ID", R.id.imgSilentMode);
      iconClick.setAction(String.valueOf(R.id.imgSilentMode));
      actionPendingIntent = PendingIntent.getBroadcast(context, appWidgetId + 114, iconClick, PendingIntent.FLAG_CANCEL_CURRENT);
      views.setOnClickPendingIntent(R.id.imgSilentMode, actionPendingIntent);

// Set the images for the Quick Reminder, Phone Mode and Silent Mode states
      boolean hasComingReminders = new QuickReminders(context).hasComingReminders(false);
      // The reminder icon is red when hasComingReminders(false) reports upcoming reminders and
      // blue otherwise.
      if (hasComingReminders) {
         views.setImageViewResource(R.id.imgQuickReminder, R.drawable.__reminders_red_144dp);
      } else {
         views.setImageViewResource(R.id.imgQuickReminder, R.drawable.__reminders_blue_144dp);
      }
      // Active state is checked before future state, so a mode that is active and also scheduled
      // again shows the enabled image.
      if (PhoneModes.isPhoneModeActive(context)) {
         views.setImageViewResource(R.id.imgPhoneMode, R.drawable.__phone_mode_enabled_144dp);
      } else if (PhoneModes.isPhoneModeFuture(context)) {
         views.setImageViewResource(R.id.imgPhoneMode, R.drawable.__phone_mode_future_144dp);
      } else {
         views.setImageViewResource(R.id.imgPhoneMode, R.drawable.__phone_mode_white_144dp);
      }

      if (Alarm_Receiver.isSilentModeActive(context)) {
         views.setImageViewResource(R.id.imgSilentMode, R.drawable.__silent_mode_enabled_144dp);
      } else if (Alarm_Receiver.isSilentModeFuture(context)) {
         views.setImageViewResource(R.id.imgSilentMode, R.drawable.__silent_mode_future_144dp);
      } else {
         views.setImageViewResource(R.id.imgSilentMode, R.drawable.__silent_mode_blue_144dp);
      }

      // These views replace everything previously shown for this widget id.
      appWidgetManager.updateAppWidget(appWidgetId, views);
   }

   @Override
   public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
      // The ids come from the system or from the broadcast sent by updateForced.
      for (int appWidgetId : appWidgetIds) {
         updateAppWidget(context, appWidgetManager, appWidgetId);
      }
   }

   @Override
   public void onDeleted(Context context, int[] appWidgetIds) {
      for (int appWidgetId : appWidgetIds) {
		}
   }

   @Override
   public void onEnabled(Context context) {

   }

   @Override
   public void onDisabled(Context context) {
   }

   public static class BroadcastReceiverIconClick extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         try {
            // An intent without VIEW_ID gives 0, which matches no case, so nothing is started.
            int viewId = intent.getIntExtra("VIEW_ID", 0);
            Intent mIntent;
            switch (viewId) {
               case R.id.imgQuickReminder:
                  mIntent = new Intent(context, Activity_QuickReminderList.class);
                  // A receiver context has no task of its own, so NEW_TASK is needed for
                  // startActivity to succeed here.
                  mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                  context.startActivity(mIntent);
                  break;

               case R.id.imgPhoneMode:
                  mIntent = new Intent(context, Activity_PhoneModes.class);
                  mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                  context.startActivity(mIntent);
                  break;

               case R.id.imgSilentMode:
                  mIntent = new Intent(context, Activity_SilentMode.class);
                  mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  mIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                  context.startActivity(mIntent);
                  break;
            }
         } catch (Exception ex) {
            // Failures, such as a missing activity, are logged and the broadcast is otherwise
            // ignored.
            Log.e("BroadcastReceiverIconClick", ex.toString());
         }
      }
   }

   public static void updateForced(Context context) {
      try {
         Intent intent = new Intent(context, Widget_Quick_Access.class);
         intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
         // All ids of this provider are collected so that one broadcast refreshes every placed
         // quick-access widget, and onUpdate then redraws each.
         int ids[] = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, Widget_Quick_Access.class));
         intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
         // With no placed widgets the array is empty and no widget is redrawn.
         context.sendBroadcast(intent);
      } catch (Exception ex) {
         Log.e("WidgetRefresh.Search", ex.toString());
      }
   }
}
