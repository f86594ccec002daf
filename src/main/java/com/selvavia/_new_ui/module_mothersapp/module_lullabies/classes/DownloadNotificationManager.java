/*
 * Keeps a single foreground notification for the lullaby download service and rebuilds it from the
 * service's current state on each call. The service calls startNotification before a download to
 * go foreground, and updateNotification on each start, progress and finish event. It calls
 * stopNotification from onDestroy, and mStarted keeps start and stop from acting twice. All calls
 * use the same notification ID, so each update replaces the one shown.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_lullabies.classes;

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
	private static final int			NOTIFICATION_ID		= 5411;

	private final DownloadNotificationService	mService;

	/**
	 * True from a successful startForeground until stopNotification. While it is true, later
	 * startNotification calls do nothing.
	 */
	private boolean						mStarted			= false;
	private final NotificationManager	mNotificationManager;

	private final int					mNotificationColor;

	public DownloadNotificationManager (DownloadNotificationService p_Service) throws RemoteException {
		mService = p_Service;
		mNotificationColor = mService.getResources().getColor(R.color.text_color_red);
		mNotificationManager = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);
		// cancelAll removes every notification this app has posted, not just download ones. It
		// runs once, when the service creates the manager in onCreate.
		mNotificationManager.cancelAll();
	}

	public void startNotification () {
		if (!mStarted) {
			final Notification notification = createNotification();
			if (notification != null) {
				mService.startForeground(NOTIFICATION_ID, notification);
				mStarted = true;
			}
		}
	}

	public void updateNotification () {
		final Notification notification = createNotification();
		if (notification != null) {
			mNotificationManager.notify(NOTIFICATION_ID, notification);
		}
	}

	public void stopNotification () {
		if (mStarted) {
			mStarted = false;
			try {
				// An IllegalArgumentException from cancel is swallowed so that
				// stopForeground(true), which also removes the notification, still runs.
				mNotificationManager.cancel(NOTIFICATION_ID);
			} catch (final IllegalArgumentException ex) {
			}
			mService.stopForeground(true);
		}
	}

	private PendingIntent createContentIntent () {
		final Intent openUI = new Intent(mService, Activity_Begin.class);
		// SINGLE_TOP reuses the activity when it is already on top instead of stacking a new copy.
		openUI.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// FLAG_CANCEL_CURRENT drops any earlier intent with request code 0, so each rebuilt
		// notification carries a fresh one.
		return PendingIntent.getActivity(mService, 0, openUI, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private Notification createNotification () {
		final Bitmap artwork = BitmapFactory.decodeResource(mService.getResources(), R.drawable.__lullaby_blue_48dp);

		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mService, main.java.com.selvavia._new_ui.custom_classes.Notification.createANotificationChannel(mService, "silent_v3", "Silent Notifications"));

		// The bar shows only while a download runs with progress above 0, and the notification can
		// only be dismissed when there is no bar. For example, 40 while downloading gives a bar at
		// 40 of 100 and an ongoing notification. After the finish, the max is 0, so the bar is
		// hidden and the content info reads "done" or "failed".
		int progress = mService.getProgressInt();
		notificationBuilder.setColor(mNotificationColor).setSmallIcon(R.drawable.btn_icon_download).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setOnlyAlertOnce(true).setContentIntent(createContentIntent()).setContentTitle(Lang.getString(mService, R.string.label_lullabies)).setContentText(mService.name()).setContentInfo(mService.getProgressStr()).setProgress((mService.isDownloading() && progress > 0) ? 100 : 0, progress, false).setOngoing(mService.isDownloading() && progress > 0).setLargeIcon(artwork);

		return notificationBuilder.build();
	}
}
