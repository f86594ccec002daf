package main.java.com.selvavia._new_ui.receiver_service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import main.java.com.selvavia._new_ui.alarm_manager.Service_Indexing;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class Receiver_AppChanges extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// A package update arrives with EXTRA_REPLACING set, and it is skipped so an update
			// does not start indexing.
			if (intent.getExtras()!=null && intent.getExtras().containsKey(Intent.EXTRA_REPLACING) &&
					intent.getExtras().getBoolean(Intent.EXTRA_REPLACING,false))
			{
				return;
			}

			// Started through the application context. Failures are only logged.
			Intent indexingIntent = new Intent(context.getApplicationContext(), Service_Indexing.class);
			indexingIntent.putExtra("INDEX_WHAT",1);
			indexingIntent.putExtra("from","Receiver_AppChanges.onReceive");
			context.getApplicationContext().startService(indexingIntent);

			Log.d("Receiver_BootComplete","started");
		} catch (Exception e)
		{
			Log.e("Receiver_BootComplete","start failed: "+e.toString());
		}
	}
}
