/*
 * Builds and manages the one foreground notification that shows a download's progress, reading
 * every displayed value from the owning DownloadNotificationService. The service creates the
 * manager in onCreate, calls startNotification before a download begins, calls updateNotification
 * on each start, progress and finish event, and calls stopNotification from onDestroy. The
 * mStarted flag shared by these methods stops start and stop from repeating. Updates reuse the
 * same notification id, so each post replaces the last one.
 */
package main.java.com.selvavia._new_ui.module_media.Picker.classes;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;

public class DownloadNotificationManager {

  /**
   * Resolved once from resources in the constructor and applied as the accent color of each
   * notification built afterwards.
   */
  private final int mNotificationColor;
  private boolean mStarted = false;
  private final NotificationManager mNotificationManager;
  private final DownloadNotificationService mService;

  /**
   * Shared by startForeground, notify and cancel so every call addresses the same notification.
   */
  private static final int NOTIFICATION_ID = 5412;

  /**
   * Needs a service whose resources and system services are ready, which is why the service builds
   * it in onCreate.
   */
  public DownloadNotificationManager(DownloadNotificationService downloader) throws RemoteException {
    mService = downloader;

    mNotificationColor = mService.getResources().getColor(R.color.text_color_red);

    mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
    // Removes every notification the app has posted, not only a leftover download one.
    mNotificationManager.cancelAll();
  }

  /**
   * Promotes the service to the foreground with the first notification; later calls do nothing
   * until stopNotification clears mStarted.
   */
  public void startNotification() {
    if (!mStarted) {
      Notification notification = createNotification();
      if (notification != null) {
        mService.startForeground(NOTIFICATION_ID, notification);
        mStarted = true;
      }

    }
  }

  /**
   * Posting under the same id replaces the shown notification rather than adding another; this
   * works whether or not startNotification ran.
   */
  public void updateNotification() {
    Notification notification = createNotification();
    if (notification != null) {
      mNotificationManager.notify(NOTIFICATION_ID, notification);
    }
  }

  /**
   * An IllegalArgumentException from cancel is swallowed so stopForeground(true) still runs and
   * removes the notification.
   */
  public void stopNotification() {
    if (mStarted) {
      mStarted = false;

      try {
        mNotificationManager.cancel(NOTIFICATION_ID);
      } catch (IllegalArgumentException ignore) {}
      mService.stopForeground(true);
    }
  }

  /**
   * Creates an intent to start the main activity.
   * @return intent
   */
  private PendingIntent createContentIntent() {
    final Intent openUI = new Intent(mService, Activity_Begin.class);
    // SINGLE_TOP reuses an Activity_Begin already at the top of the stack instead of opening a
    // second one.
    openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // FLAG_CANCEL_CURRENT drops any earlier matching PendingIntent, so the new one replaces it.
    return PendingIntent.getActivity(mService, 0, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
  }

  private Notification createNotification() {

    Bitmap icon = BitmapFactory.decodeResource(mService.getResources(), R.drawable.__module_media_blue_72dp);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(mService, main.java.com.selvavia._new_ui.custom_classes.Notification.createANotificationChannel(mService, "silent_v3", "Silent Notifications"));

    // The progress bar's maximum is 100 only while downloading with progress above zero, and 0
    // otherwise, which hides the bar; the same test makes the notification ongoing. For example,
    // 25% while downloading shows a bar at 25 of 100 that cannot be swiped away, while a finished
    // download gives max 0 and can be dismissed.
    int progress = mService.getProgressInt();

    // Build the notification
    builder.setColor(mNotificationColor)
           .setSmallIcon(R.drawable.btn_icon_download)
           .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
           .setOnlyAlertOnce(true)
           .setContentIntent(createContentIntent())
           .setContentTitle(Lang.getString(mService, R.string.prayers))
           .setContentText(mService.name())
           .setContentInfo(mService.getProgressStr())
           .setProgress((mService.isDownloading() && progress > 0) ? 100 : 0, progress, false)
           .setOngoing(mService.isDownloading() && progress > 0)
           .setLargeIcon(icon);

    // A post made while no foreground start is in effect takes the service out of foreground
    // state; during startNotification, mStarted is still false here, and startForeground follows
    // right after.
    if (!mStarted) {
      mService.stopForeground(true);
    }

    return builder.build();
  }
}
