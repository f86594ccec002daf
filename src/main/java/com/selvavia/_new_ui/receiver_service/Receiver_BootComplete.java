package main.java.com.selvavia._new_ui.receiver_service;

import android.app.ActivityManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.alarm_manager.Service_Reminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Receiver_BootComplete extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		// The service start and alarm below both use the application context.
		context = (context instanceof Application) ? context : context.getApplicationContext();
		try {
			Intent reminderIntent = new Intent(context, Service_Reminder.class);
			if (intent != null && intent.getExtras() != null) {
				reminderIntent.putExtras(intent.getExtras());
			}
			reminderIntent.putExtra("from", intent.getAction());
			context.startService(reminderIntent);

			Log.d("Receiver_BootComplete","started1");
		} catch (Exception e) {
			Log.e("Receiver_BootComplete","start failed1: "+e.toString());
		}

		// Outside the try block, so the alarm is set even when the service start fails. An
		// exception thrown here is not caught.
		Alarm_Receiver.setAlarmClock(context.getApplicationContext(),"BootComplete",null);
	}


	/**
	 * Matches running services by their full class name.
	 */
	public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

}
