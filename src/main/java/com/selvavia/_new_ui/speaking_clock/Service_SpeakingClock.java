/*
 * A foreground service that speaks the time once per start. onStartCommand promotes the service
 * with a silent, ongoing notification and then reads the FORCED extra. It passes that value to
 * SpeakingClock.speakTime. The completion callback calls Alarm_Receiver.setAlarmClock and then
 * tears the service down through stopService. A null intent skips speech and stops at once.
 */
package main.java.com.selvavia._new_ui.speaking_clock;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.static_fx.LogHelper;

public class Service_SpeakingClock extends Service {
	/**
	 * Serves as the foreground notification id and the PendingIntent request code. stopService
	 * also cancels the notification by this id.
	 */
	public static final int ServiceNID = 543210;
	public Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		context = this;
		// Fills the shared appContext only when it is null, keeping any existing one.
		ActivityEx.appContext = ActivityEx.appContext == null ? getApplicationContext() : ActivityEx.appContext;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);

		// Foreground status is taken before speech starts, so the service is in the foreground for
		// the whole time it speaks.
		startForeground(ServiceNID, getNotification());
		onHandleIntentEx(intent);
		// After a sticky restart the intent is null. onHandleIntentEx then stops the service, so
		// nothing is spoken.
		return Service.START_STICKY;
	}

	private void onHandleIntentEx(Intent intent) {
		if (intent != null) {
			// FORCED defaults to false when the extra is missing.
			final boolean forced = intent.getBooleanExtra("FORCED", false);
			handleAction(forced);
		} else {
			stopService();
		}
	}

	@Override
	public void onDestroy() {
		try {
			stopSelf();
		} catch (Exception e) {
			Log.e("onDestroy", e.toString());
		}
		try {
			stopForeground(true);
		} catch (Exception e) {
			Log.e("onDestroy", e.toString());
		}
		super.onDestroy();
	}

	/**
	 * Three independent steps, each in its own try: remove the foreground notification, cancel it
	 * by id in case it is still shown, then stop the service by intent.
	 */
	private void stopService() {
		try {
			stopForeground(true);
		} catch (Exception e) {
			Log.e("stopService", e.toString());
		}
		try {
			NotificationManager nManager = ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE));
			nManager.cancel(ServiceNID);
		} catch (Exception e) {
			Log.e("stopService", e.toString());
		}
		try {
			stopService(new Intent(this, Service_SpeakingClock.class));
		} catch (Exception e) {
			Log.e("stopService", e.toString());
		}
	}

	private void handleAction(boolean forced) {
		try {
			LogHelper.log("startSpeakingClock.speakTime", "Activity_AlarmClock");
			// The callback runs after speech. It sets the next alarm before the service stops
			// itself.
			SpeakingClock.speakTime(context, forced, () -> {
				try {
					LogHelper.log("finish_speakTime", "Activity_AlarmClock");
					Alarm_Receiver.setAlarmClock(context, "handleAction", null);
					stopService();
				} catch (Exception e) {
					e.printStackTrace();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private Notification getNotification() {
		try {
			ActivityEx.appContext = ActivityEx.appContext == null ? getApplicationContext() : ActivityEx.appContext;

			try{
				// The lookup result is discarded. It only probes whether Lang works, and on
				// failure appContext is replaced with the application context.
				Lang.getString(context, R.string.msg_speaking_clock_is_speaking);
			}catch(Exception e){
				ActivityEx.appContext = getApplicationContext();
			}

			final String notificationChannelId = "silent_v3";
			final String notificationChannelName = "Silent Notifications";
			Intent notificationIntent = new Intent(context.getApplicationContext(), Activity_Begin.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with this request code.
			// Tapping the notification opens Activity_Begin.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, ServiceNID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// createANotificationChannel receives the channel id and name, and its return value is
			// used as the builder's channel.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, main.java.com.selvavia._new_ui.custom_classes.Notification.createANotificationChannel(context, notificationChannelId, notificationChannelName));
			builder.setContentIntent(pendingIntent);
			builder.setAutoCancel(false);
			// Ongoing and not auto-cancelled, so the notification stays until stopForeground or
			// cancel removes it. No sound and low priority keep it silent.
			builder.setOngoing(true);
			builder.setSound(null);
			builder.setPriority(Notification.PRIORITY_LOW);
			builder.setSmallIcon(R.drawable.pref_icon_speacking_clock);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.pref_icon_speacking_clock));
			builder.setContentTitle(context.getString(R.string.msg_pref_clock_speak));
			builder.setContentText(context.getString(R.string.msg_speaking_clock_is_speaking));

			return builder.build();
		} catch (Exception ignored) {
			Log.e("getNotification", ignored.toString());
			// Returns null when building fails, and that null is what startForeground receives.
			return null;
		}
	}
}
