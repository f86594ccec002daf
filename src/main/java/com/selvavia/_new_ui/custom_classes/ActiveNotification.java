package main.java.com.selvavia._new_ui.custom_classes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.johnnysapp.R;

import java.util.HashMap;

import main.java.com.selvavia._new_ui.activities.common.Activity_BatteryAlert;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModesAlert;
import main.java.com.selvavia._new_ui.module_reminders.Activity_ReminderAlert;

/**
 * An ongoing heads-up notification in place of a full-screen alert popup, for when the popup
 * cannot be started from the background (Android 10 and later without the overlay permission).
 * Tapping it, or the system on a locked screen (full-screen intent), opens the alert screen for
 * its id: 9999 reminders, 9696 phone mode, 9797 battery. Its dismiss action goes through
 * Activity_BatteryAlert with CLOSE and NID, which hides it.
 */
public class ActiveNotification {

    private static final int ID_REMINDERS = 9999;
    private static final int ID_PHONE_MODE = 9696;
    private static final int ID_BATTERY = 9797;

    /** When each notification was last shown, by id. */
    private static final HashMap<Integer, Long> mShownOn = new HashMap<>();

    /**
     * True when alerts should go out as notifications: Android 10 or later, with notifications
     * on for the app, and (when checkOverlay is set) without the overlay permission, which still
     * lets the app open its popups from the background.
     */
    public static boolean allowed(Context context, boolean checkOverlay) {
        try {
            if (Build.VERSION.SDK_INT < 29) {
                return false;
            }
            if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                return false;
            }
            return !(checkOverlay && Settings.canDrawOverlays(context));
        } catch (Exception e) {
            Log.e("ActiveNotification.allowed", e.toString());
            return false;
        }
    }

    /** True while the notification shown under this id is less than the given minutes old. */
    public static boolean shown(int id, int minutes) {
        Long shownOn = mShownOn.get(id);
        return shownOn != null && (System.currentTimeMillis() - shownOn) < minutes * 60L * 1000L;
    }

    /** tagOrCount is shown beside the title (the reminder count); extras go to the alert screen. */
    public static void show(Context context, int id, String title, String text, String tagOrCount, int iconRes, Bundle extras) {
        try {
            Intent intent = new Intent(context, alertScreen(id));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            if (extras != null) {
                intent.putExtras(extras);
            }
            PendingIntent open = PendingIntent.getActivity(context, id, intent, pendingFlags());

            Intent close = new Intent(context, Activity_BatteryAlert.class);
            close.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            close.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            close.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            close.putExtra("CLOSE", true);
            close.putExtra("NID", id);
            PendingIntent dismiss = PendingIntent.getActivity(context, -id, close, pendingFlags());

            String channelId = Notification.createANotificationChannelHigh(context, Notification.NC_REMINDERS, Notification.NC_REMINDERS_NAME);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(iconRes)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentInfo(tagOrCount)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setContentIntent(open)
                    .setFullScreenIntent(open, true)
                    .addAction(0, Lang.getString(context, R.string.action_dismiss), dismiss);

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(id, builder.build());
            mShownOn.put(id, System.currentTimeMillis());
        } catch (Exception e) {
            Log.e("ActiveNotification.show", e.toString());
        }
    }

    public static void hide(Context context, int id) {
        try {
            mShownOn.remove(id);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id);
        } catch (Exception e) {
            Log.e("ActiveNotification.hide", e.toString());
        }
    }

    private static Class<?> alertScreen(int id) {
        switch (id) {
            case ID_PHONE_MODE: return Activity_PhoneModesAlert.class;
            case ID_BATTERY: return Activity_BatteryAlert.class;
            default: return Activity_ReminderAlert.class;
        }
    }

    private static int pendingFlags() {
        return PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0);
    }
}
