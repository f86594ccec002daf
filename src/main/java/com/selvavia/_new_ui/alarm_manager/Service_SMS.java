/*
 * Background service that sends outgoing rows of the messaging_messages table, either through
 * FirebaseJobService or as SMS, and writes each result back to that table. Once the license check
 * passes, onStartCommand puts the service in the foreground and runs sendAutomaticMessages, which
 * expires stale pending rows and hands each due row to sendSMSNow. sendSMSNow routes a row to FCM
 * or to sendSMS, and sendSMS uses either SmsManager directly (sendSMSInternal) or
 * CommunicationUtils. Every result callback updates the row, removes its ID from the static
 * QueueInfo list and refreshes any open messaging screen. When the context is the service itself,
 * finalizeService re-arms a timer that stops the service once QueueInfo is empty, while the two
 * getNumbers methods build recipient lists of number, name and token.
 */
package main.java.com.selvavia._new_ui.alarm_manager;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroupMembers;
import main.java.com.selvavia._new_ui.custom_classes.ContactGroups;
import main.java.com.selvavia._new_ui.custom_classes.Messaging;
import main.java.com.selvavia._new_ui.custom_classes.Notification;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.ContactData;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.firebase.FirebaseJobService;
import main.java.com.selvavia._new_ui.license.LicenseManager;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Chats;
import main.java.com.selvavia._new_ui.module_messaging.Activity_Messaging_Messages;
import main.java.com.selvavia._new_ui.module_phone.CallLogSMSPermissions;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.LogHelper;

public class Service_SMS extends Service 
{
	/**
	 * Settings bound to this service's own database handle; built in onCreate.
	 */
	public Settings settings;
	/**
	 * The service itself, kept so helpers can use it as a Context; set in onCreate.
	 */
	public Context context;
	/**
	 * Database handle opened in onCreate through ActivityEx.createDb and passed to
	 * sendAutomaticMessages by onStart.
	 */
	public SQLiteDatabase Db;
	/**
	 * Notification ID shared by startForeground, the PendingIntent request code and the cancel in
	 * stopService, so the same notification is shown and then removed.
	 */
	public static final int ServiceNID = 876543;
	/**
	 * Static list of message IDs, as strings, whose send is in flight. sendSMSNow skips an ID
	 * already present, each result path removes it through popoutQueue, and finalizeService only
	 * stops the service when the list is empty. Because it is static, service and non-service
	 * callers share it.
	 */
	public static ArrayList<String> QueueInfo = new ArrayList<>();
	/**
	 * Delayed-stop timer. At most one is kept, because finalizeService and stopService cancel the
	 * old one before replacing or dropping it.
	 */
	public Timer timerQueue;

	public Service_SMS() 
	{
		super();
	}
	
	@Override
	public IBinder onBind(Intent arg0) 
	{
		// Started-only service: binding is not supported, so clients get no binder.
		return null;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		this.context=this;
		// Sets the shared application context only when nothing has set it yet, so an existing
		// value is kept.
		ActivityEx.appContext=ActivityEx.appContext==null? getApplicationContext():ActivityEx.appContext;
		this.Db=ActivityEx.createDb(context);
		this.settings = new Settings(context,this.Db);
		Log.i(getClass().getSimpleName(),"onCreate");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// An unlicensed start does nothing here but still returns START_STICKY, which asks the
		// system to recreate the service after it is killed.
		if (LicenseManager.allowAppToRun())
		{
			// Goes to the foreground first, so the ongoing notification is up before the send pass
			// starts.
			startForground();
			this.onStart(intent, startId);
		}
		return Service.START_STICKY;
	}


	@Override
	public void onStart(Intent intent, int startId) 
	{
		// Checks the license again because onStart can also be called directly; an unlicensed run
		// removes the notification and stops.
		if(!LicenseManager.allowAppToRun())
		{
			stopService();
			return;
		}
		try 
		{
			// Exceptions are logged and swallowed so a bad row cannot crash the service;
			// sendAutomaticMessages stops the service itself when nothing is due.
			Service_SMS.sendAutomaticMessages(this, this.Db);
		}
		catch(Exception e)
		{
			Log.e(getClass().getSimpleName(),"Service_SMS::onStart caught unexpected exception",e);
		}
	}

	/**
	 * Tears down in three independent steps, each in its own try so one failure does not skip the
	 * others: remove the foreground notification, drop the pending stop timer, then stop this
	 * service.
	 */
	private void stopService() 
	{
		try
		{
			NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(ServiceNID);
		}
		catch(Exception e)
		{
			Log.e("stopService",e.toString());
		}
		try
		{
			if(this.timerQueue!=null){this.timerQueue.cancel();this.timerQueue=null;}
		}
		catch(Exception ignored){}
		try 
		{
			stopService(new Intent(this,Service_SMS.class));
		}
		catch(Exception e)
		{
			Log.e("stopService",e.toString());
		}
	}

	/**
	 * Promotes the service to the foreground with an ongoing notification that opens
	 * Activity_Begin; any failure is only logged and the service keeps running without it.
	 */
	private void startForground() 
	{
		try
		{
			Intent notificationIntent = new Intent(context.getApplicationContext(), Activity_Begin.class);
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with the same request code
			// before creating this one.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, ServiceNID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			// Notification.createANotificationChannel creates the channel, and the ID it returns
			// is given to the builder.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context,Notification.createANotificationChannel(context,"silent_v3","Silent Notifications"));
			builder.setContentIntent(pendingIntent);
			builder.setAutoCancel(false);
			builder.setOngoing(true);
			builder.setSmallIcon(R.drawable.__messages_blue_72dp);
			builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_icon));
			builder.setContentTitle(DirHelper.APP_NAME);
			builder.setContentText(Lang.getString(context,R.string.msg_sms_service_running));
			startForeground(ServiceNID, builder.build());
		}
		catch(Exception e)
		{
			Log.e("startForground",e.toString());
		}
	}

	@Override
	public void onDestroy() 
	{
	    super.onDestroy();
	    Log.i(getClass().getSimpleName(),"Service_SMS::onDestroy");
	}
	@Override
	public void onRebind(Intent arg0) 
	{

	}

	@Override
	public boolean onUnbind(Intent arg0) 
	{
		// Returning false means onRebind is not called for later binds.
		return false;
	}
	
	public void ToastIt(String what)
	{
		Service_SMS.ToastIt(this.context, what);
	}


	//-----------------------------------------------------------------------------------------------
	public static void ToastIt(Context ctx,String what)
	{
		try
		{
			// Uses the application context so the toast does not depend on the caller's lifetime;
			// any failure is only logged.
			Toast.makeText(ctx.getApplicationContext(), what, Toast.LENGTH_LONG).show();
		}
		catch(Exception e)
		{
			Log.e("ToastIt", e.toString());
		}
	}

	//-----------------------------------------------------------------------------------------------
	//-- sendAutomaticMessages
	//-----------------------------------------------------------------------------------------------
	public static void sendAutomaticMessages(final Context context, final SQLiteDatabase Db) 
	{
		// Runs one send pass. Rows still pending past the cutoff become 'F', then each outgoing
		// 'P' row whose MSG_TIME is not after the current time string goes to sendSMSNow. The
		// cursor is closed in finally on every path.
		Cursor c=null;
		try 
		{
			// Re-creates the static queue if it was set to null, since sendSMSNow calls indexOf on
			// it.
			if(QueueInfo==null){QueueInfo=new ArrayList<>();}
			// The expiry update has its own catch, so a failure there still lets due rows be sent.
			try
			{
				//Mark outgoing messages as failed if still pending past the cutoff time
				String markFailedSql="UPDATE messaging_messages SET MSG_STATUS='F' ";
				// The cutoff is the string DateUtils.getDateTimeStr(-30) returns, compared as text
				// against MSG_TIME.
				markFailedSql+=" WHERE MSG_STATUS='P' AND MSG_DIRECTION='OUT'  AND MSG_TIME<='"+ DateUtils.getDateTimeStr(-30)+"'";
				Db.execSQL(markFailedSql);
			}
			catch(Exception ignored){}
			// Uses the same status and direction filter as the expiry update, so rows just set to
			// 'F' are not picked up here.
			String sql ="SELECT ID FROM messaging_messages WHERE MSG_STATUS='P' AND MSG_DIRECTION='OUT'  AND MSG_TIME<='"+ DateUtils.getDateTimeStr()+"' ";
			c = Db.rawQuery(sql, null);
			// When nothing is due the service stops itself; called from any other context, the
			// pass simply ends.
			if(c!=null && c.getCount()>0)
			{
				while (c.moveToNext()) 
				{
					int _id = c.getInt(c.getColumnIndex("ID"));
					// Each row is handed off in turn; a row already in QueueInfo is skipped inside
					// sendSMSNow.
					sendSMSNow(context, Db, _id);
				} 
			}
			else 
			{
				if (context instanceof Service_SMS)
				{
					Service_SMS service_sms = (Service_SMS)context;
					service_sms.stopService();
				}
			}
		} 
		catch (Exception e) 
		{
			Log.e("sendAutomaticMessages", e.toString());
			// The service also stops on any failure, so a broken query does not leave it running.
			if (context instanceof Service_SMS)
			{
				Service_SMS service_sms = (Service_SMS)context;
				service_sms.stopService();
			}
		}
		finally 
		{
			try 
			{ if (c != null) c.close(); }
			catch (Exception e) { }
		}
	}
	//-------------------------------------------------------------------------------
	public static void sendSMSNow(final Context context, final SQLiteDatabase Db,final int _ID)
	{
		// Loads one message row and its chat, then sends the row. Rows whose MSG_MODE is not "SMS"
		// go through FCM when the P_PHONE setting is non-empty; all other rows go straight to
		// sendSMS. Any exception is logged and the ID is taken back out of the queue.
		try
		{
			String msgText;int attempts;
			final Messaging messaging = new Messaging(context,Db);
			// A row that cannot be opened is skipped without touching the queue.
			if(!messaging.messagingMessages.open(_ID)) return;
			// For a row whose SRC is "CHILD" the chat is found by SRC_ID, otherwise by CHAT_ID.
			int DB_CHAT_ID="CHILD".equals(messaging.messagingMessages.record.SRC)? messaging.messagingMessages.record.SRC_ID: messaging.messagingMessages.record.CHAT_ID;
			messaging.messagingChats.open(DB_CHAT_ID);
			int SessionID=messaging.messagingChats.record.SESSION_ID;
			// Chat mode "C" sends the chat's own name; any other mode sends the user's P_FULLNAME
			// setting.
			String CHAT_NAME=messaging.messagingChats.record.CHAT_MODE.equals("C")? messaging.messagingChats.record.CHAT_NAME: Settings.getString(context, ActivityEx.Db, "P_FULLNAME");
			final int   to_id=messaging.messagingMessages.record.MEMBER_ID;
			final String  TO=PhoneNumberCleaner.format(messaging.messagingMessages.record.MNUMBER);
			final String mode =messaging.messagingMessages.record.MSG_MODE;final String MSG_TRY =messaging.messagingMessages.record.MSG_TRY;final String memberToken =messaging.messagingMessages.record.MTOKEN;
			attempts =messaging.messagingMessages.record.MSG_ATTEMPTS;
			msgText=messaging.messagingMessages.record.MSG_TEXT;
			// SRC "TSEND" selects WHAT_TODO for the push; any other source selects WHAT_MESSAGE.
			final String WHAT=(messaging.messagingMessages.record.SRC.equals("TSEND")? FirebaseJobService.WHAT_TODO:FirebaseJobService.WHAT_MESSAGE);
			// Duplicate guard: an ID already in the queue is in flight, so a second pass does not
			// send it again.
			if(QueueInfo.indexOf(String.valueOf(_ID))<0)
			{
				QueueInfo.add(String.valueOf(_ID));

				final String FCM_TO=memberToken;
				final int _SessionID = SessionID;
				final String _CHAT_NAME = CHAT_NAME;
				final int DB_CHAT_ID2 = DB_CHAT_ID;
				final String myPhone=Settings.getString(context, ActivityEx.Db, "P_PHONE");
				// Result handler for the FCM route. Success marks the row 'S'. A failure with
				// MSG_TRY null, empty or "JAM" puts the row back to 'P' with "No Internet", so a
				// later pass retries it. Any other MSG_TRY falls back to SMS. The first two
				// branches release the queue entry; in the fallback the ID stays queued until the
				// SMS result arrives.
				FirebaseJobService.AfterSent afterSent = new FirebaseJobService.AfterSent()
				{
					@Override
					public void run(boolean success)
					{
						try
						{
							if(success)
							{
								ContentValues ct;
								ct = new ContentValues();
								ct.put("MSG_STATUS", "S");
								ct.put("ERROR_INFO", "");
								ct.put("MSG_SENT_BY", "JAM");
								Db.update("messaging_messages", ct, "ID=?", new String[]{String.valueOf(_ID)});
								if (context instanceof Service_SMS)
								{
									Service_SMS service_sms = (Service_SMS)context;
									// Inside the service this also re-arms the delayed stop; from
									// any other context only the queue entry is removed.
									service_sms.finalizeService(String.valueOf(_ID));
								}
								else popoutQueue(String.valueOf(_ID));
								refreshMessageScreen();
							}
							else if(MSG_TRY ==null || MSG_TRY.equals("") || MSG_TRY.equals("JAM"))
							{

								ContentValues ct = new ContentValues();
								ct.put("MSG_STATUS", "P");
								ct.put("ERROR_INFO", "No Internet");
								ct.put("MSG_SENT_BY", "JAM");
								Db.update("messaging_messages", ct, "ID=?", new String[]{String.valueOf(_ID)});
								if (context instanceof Service_SMS)
								{
									Service_SMS service_sms = (Service_SMS)context;
									service_sms.finalizeService(String.valueOf(_ID));
								}
								else popoutQueue(String.valueOf(_ID));
								refreshMessageScreen();
							}
							else
								sendSMS(context, Db, _ID, msgText, TO, attempts);
						}
						catch(Exception ignored)
						{

						}
					}
				};

				// A null or empty myPhone forces SMS even for non-SMS modes.
				if(!mode.equals("SMS") && (myPhone!=null && myPhone.equals("") == false))
				{

					ContentValues ct;
					ct = new ContentValues();
					ct.put("MSG_STATUS", "Q");
					// Worked example: with MSG_ATTEMPTS at 2 this writes 3. If FCM then fails and
					// falls back to SMS, sendSMS gets the same captured 2 and writes 3 again.
					ct.put("MSG_ATTEMPTS", attempts+1);//Increasing attempts
					Db.update("messaging_messages", ct, "ID=?", new String[]{String.valueOf(_ID)});
					FirebaseJobService.sendFCMTo(context,FCM_TO,TO,DB_CHAT_ID2, _SessionID,to_id, _ID,WHAT,_CHAT_NAME,msgText, afterSent);
				}
				else
				{
					sendSMS(context, Db, _ID, msgText, TO, attempts);
				}
			}
		}
		catch (Exception e)
		{
			Log.e("sendSMSNow", e.toString());
			// Releases the ID so a later pass can try the row again.
			popoutQueue(String.valueOf(_ID));
		}
	}
	//----------------------------------------------------------------------------------------------------------
	public static void sendSMS(final Context context, final SQLiteDatabase Db, final int _ID, final String msgText, final String TO, final int attempts)
	{
		// Sends one row as SMS by one of two routes. Whichever route is taken, the row is then
		// marked 'Q', sent by SMS, with attempts+1.
		final String qid = "" + _ID;
		// When ignoreSettings is true, SmsManager is used directly with per-part sent and delivery
		// callbacks; otherwise CommunicationUtils.communicate does the sending and reports back
		// through the listener.
		if(CallLogSMSPermissions.ignoreSettings(context))
		{
			sendSMSInternal(context, Db, _ID, msgText, TO, attempts);
		}
		else
		{
			CommunicationUtils.CommunicationListener listener=new CommunicationUtils.CommunicationListener()
			{
				@Override
				public void after(int simNo, String nameOfSIM, boolean sent)
				{
					// Only a success changes the status, to 'D'; a failure keeps the current
					// status and records the error text. In both cases the delivery time and
					// sender are written and the ID is released.
					ContentValues ct = new ContentValues();
					ct.put("MSG_DELIVERED_ON", DateUtils.getDateTimeStr());
					ct.put("MSG_SENT_BY", "SMS");
					if(sent==true)
					{
						ct.put("MSG_STATUS", "D");
						ct.put("ERROR_INFO", "");
					}
					else ct.put("ERROR_INFO", "SMS not delivered");

					Db.update("messaging_messages", ct, "ID=?", new String[]{qid});
					if (context instanceof Service_SMS)
					{
						Service_SMS service_sms = (Service_SMS)context;
						service_sms.finalizeService(qid);
					}
					else popoutQueue(qid);
					refreshMessageScreen();

				}
				@Override
				public boolean before(int simNo, String nameOfSIM){return false;}
			};
			CommunicationUtils.communicate(context,CommunicationUtils.CM_TYPE_SMS, TO, msgText, "", "", "", "", "", listener);
		}
		// Runs right after either send has been started, not after its result arrives.
		ContentValues ct=new ContentValues();
		ct.put("MSG_STATUS","Q");
		ct.put("MSG_SENT_BY", "SMS");
		ct.put("MSG_ATTEMPTS", attempts+1);//Increasing attempts
		Db.update("messaging_messages", ct, "ID=?", new String[]{qid});
	}
	//-----------------------------------------------------------------------------------------------
	public static void sendSMSInternal(final Context context, final SQLiteDatabase Db,final int _ID,String msgText,final String TO,int attempts)
	{
		// Sends the text through the default SmsManager, divided into parts. It listens for the
		// sent and delivered broadcasts of each part and writes the outcome to the row.
		final String qid=""+_ID;
		// The action names carry the message ID, so each receiver hears only the broadcasts for
		// this message and not those of other rows.
		final String SENT_ACTION = "SMS_SENT_" + qid;
		final String DELIVERED_ACTION = "SMS_DELIVERED_" + qid;
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> mSMSMessage=smsManager.divideMessage(msgText); 
		ArrayList<PendingIntent> mSendingList=new ArrayList<>(mSMSMessage.size());
		ArrayList<PendingIntent> mDeliveringList=new ArrayList<>(mSMSMessage.size());
		// Both receivers count callbacks against this part count to know when to unregister.
		final int parts=mSMSMessage.size();
		for (int i = 0; i < mSMSMessage.size(); i++) 
		{
			Intent sendIntent = new Intent(SENT_ACTION);
			Intent receiveIntent = new Intent(DELIVERED_ACTION);
			sendIntent.putExtra("QID", _ID);
			sendIntent.putExtra("TO", TO);
			receiveIntent.putExtra("QID", _ID);
			receiveIntent.putExtra("TO", TO);
			// Each request code is the ID with a digit appended: ID 57 gives 571 for sent and 572
			// for delivered. If the appended form exceeds the int range, as 300000000 does with
			// 3000000001, parseInt throws before anything is sent.
			PendingIntent sentIntent=PendingIntent.getBroadcast(context.getApplicationContext(), Integer.parseInt(qid+"1"), sendIntent, 0);  
			PendingIntent deliveredIntent=PendingIntent.getBroadcast(context.getApplicationContext(), Integer.parseInt(qid+"2"), receiveIntent, 0);  
			mSendingList.add(sentIntent);
			mDeliveringList.add(deliveredIntent);
		}
		
		// Runs once per part, and each part overwrites the row, so the last part handled decides
		// the stored status. RESULT_OK sets 'S'; the listed error codes leave 'P' with an error
		// text, and any unlisted code leaves 'P' with an empty error.
		BroadcastReceiver sentReceiver=new BroadcastReceiver() 
		{
			private int received=0;
			@Override
			public void onReceive(Context smsContext, Intent intent) 
			{
				try 
				{
					// Unregisters on the last expected part: a text divided into 3 parts
					// unregisters on the third callback. Each receiver instance keeps its own
					// counter.
					if(++received>=parts) context.unregisterReceiver(this);
					ContentValues ct;
					String action=intent.getAction()+":";
					String TO=intent.getStringExtra("TO");
					ct=new ContentValues();
					ct.put("MSG_STATUS", "P");
					ct.put("MSG_SENT_BY", "SMS");
					ct.put("MSG_SENT_ON", DateUtils.getDateTimeStr());
					ct.put("ERROR_INFO", "");
					int resultCode = getResultCode();
					switch (resultCode) 
					{
						    case Activity.RESULT_OK:
						    	ct.put("MSG_STATUS", "S");
						    	action+="SMS has been sent "+TO ;
						        break;
						    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
						    	action+="Generic Failure "+TO ;
						    	ct.put("ERROR_INFO", "Generic Failure");
						        break;
						    case SmsManager.RESULT_ERROR_NO_SERVICE:
						    	action+="No Service "+TO ;
						    	ct.put("ERROR_INFO", "No Service");
						        break;
						    case SmsManager.RESULT_ERROR_NULL_PDU:
						    	action+="Null PDU "+TO ;
						    	ct.put("ERROR_INFO", "Null PDU");
						        break;
						    case SmsManager.RESULT_ERROR_RADIO_OFF:
						    	action+="Radio Off "+TO ;
						    	ct.put("ERROR_INFO", "Radio Off");
						        break;
					}
					LogHelper.log(action,"SMS");
					// The row is found by the QID extra rather than the captured ID; a missing
					// extra reads as 0.
					Db.update("messaging_messages", ct, "ID=?", new String[] { String.valueOf(intent.getIntExtra("QID", 0)) });
					if (context instanceof Service_SMS)
					{
						Service_SMS service_sms = (Service_SMS)context;
						service_sms.finalizeService(String.valueOf(intent.getIntExtra("QID", 0)));
					}
					else popoutQueue(String.valueOf(intent.getIntExtra("QID", 0)));
					refreshMessageScreen();
				}
				catch(Exception ignored){}
			}
		};
		// Delivery reports: RESULT_OK marks 'D'; RESULT_CANCELED records "SMS not delivered" and
		// keeps the status; any other code only updates the time and sender.
		BroadcastReceiver deliveredReceiver=new BroadcastReceiver() 
		{
			private int received=0;
			@Override
			public void onReceive(Context smsContext, Intent intent)
			{
				try
				{
					if(++received>=parts) context.unregisterReceiver(this);
					String action=intent.getAction()+":";
					String TO=intent.getStringExtra("TO");
					ContentValues ct;
					ct=new ContentValues();
					ct.put("MSG_DELIVERED_ON", DateUtils.getDateTimeStr());
					ct.put("MSG_SENT_BY", "SMS");
					switch (getResultCode())
					{ 
						    case Activity.RESULT_OK:
						    	action+="SMS Delivered "+TO ;
						    	ct.put("MSG_STATUS", "D");
						    	ct.put("ERROR_INFO", "");
						        break;
						    
						    case Activity.RESULT_CANCELED:
						    	action+="SMS not delivered "+TO;
						    	ct.put("ERROR_INFO", "SMS not delivered");
						        break;
					}
					LogHelper.log(action,"SMS");
					Db.update("messaging_messages", ct, "ID=?", new String[] { String.valueOf(intent.getIntExtra("QID", 0)) });
					if (context instanceof Service_SMS)
					{
						Service_SMS service_sms = (Service_SMS)context;
						service_sms.finalizeService(String.valueOf(intent.getIntExtra("QID", 0)));
					}
					else popoutQueue(String.valueOf(intent.getIntExtra("QID", 0)));
					refreshMessageScreen();
				}
				catch(Exception ignored){}
			}
		};
		
		// Both receivers are registered before the send call, so no early result broadcast is
		// missed.
		context.registerReceiver(sentReceiver, new IntentFilter(SENT_ACTION));
		context.registerReceiver(deliveredReceiver, new IntentFilter(DELIVERED_ACTION));
		LogHelper.log(SENT_ACTION+":"+TO,"SMS");
		// A null service center address makes SmsManager use the device default.
		smsManager.sendMultipartTextMessage(TO, null, mSMSMessage, mSendingList, mDeliveringList);
	}
	//---------------------------------------------------------
	public static void popoutQueue(String qid)
	{
		// Removes one occurrence of the ID; an ID not in the list is ignored.
		try
		{
			int i=QueueInfo.indexOf(qid);
			if(i>=0) QueueInfo.remove(i);
		}
		catch(Exception ignored){}
	}
	//----------------------------------------------------------
	private void finalizeService(String qid)
	{
		// Called after each send result when the context is the service. It releases the ID and
		// replaces any pending stop timer with a fresh one, so the service stops only after a
		// quiet period following the last result.
		popoutQueue(qid);
		try
		{
			if(this.timerQueue!=null) {this.timerQueue.cancel();this.timerQueue=null;}
		}
		catch (Exception ignored) { }
		try
		{
			// The delay is 20000 ms while other IDs are still queued and 30000 ms when the queue
			// is already empty.
			this.timerQueue = new Timer();
			this.timerQueue.schedule(new TimerTask()
			{
				@Override
				public void run() {
					// Runs on the Timer's own thread, not the main thread. While other sends are still
					// in flight the service stays; the result of each arms this timer again.
					if(Service_SMS.QueueInfo!=null && Service_SMS.QueueInfo.size()>0) return;
					// This also cancels the notification and clears the timer field, so the cancel
					// below finds the field already null.
					stopService();
					try
					{
						if(Service_SMS.this.timerQueue!=null) {Service_SMS.this.timerQueue.cancel();Service_SMS.this.timerQueue=null;}
					}
					catch (Exception ignored) { }
				}
			}, (Service_SMS.QueueInfo!=null && Service_SMS.QueueInfo.size()>0? 1000*20:1000*30));
		}
		catch (Exception ignored){}
	}
	//-----------------------------------------------------------------------------------------
	public static ArrayList<ContentValues> getNumbersFromAllAttachments(Context context,ArrayList<ContentValues> attachList,String ContactName_ContentURI)
	{
		// Builds a recipient list of TO_NUMBER, TO_NAME and TO_TOKEN entries, first from a contact
		// URI (its first phone number only), then from each attachment. Any exception ends the
		// scan and returns what was gathered so far, possibly an empty list.
		ArrayList<ContentValues> cvList=new ArrayList<>();
		try
		{
			String GroupID="";
			String NumberCat="";
			ContentValues ct;
			//-----------begin contact direct-------------
			ContactData cd=new ContactData(context);
			// A null or empty URI skips the direct contact.
			if(ContactName_ContentURI!=null && !ContactName_ContentURI.equals(""))
			{
				cd.getContactData(Uri.parse(ContactName_ContentURI));
				if(cd.valid())
				{
					if(cd.PhoneNumberList!=null && cd.PhoneNumberList.size()>0)
					{
						// The number's TYPE becomes the name suffix, as in "Ann - Mobile"; an
						// empty type leaves the bare name.
						NumberCat=cd.PhoneNumberList.get(0).getAsString("TYPE");
						ct = new ContentValues();
						ct.put("TO_NUMBER", PhoneNumberCleaner.format(cd.PhoneNumberList.get(0).getAsString("NUMBER")));
						ct.put("TO_NAME", cd.DISPLAY_NAME + (NumberCat.equals("") ? "" : " - " + NumberCat));
						ct.put("TO_TOKEN", "");
						cvList.add(ct);
					}
				}
			}
			//---------begin file attachments --------------
			for(int n=0;n<attachList.size();n++)
			{
				String aListTag=attachList.get(n).getAsString("ATTACH_DATA");
				//-------- for a contact file ------------
				if(attachList.get(n).getAsString("ATTACH_ID").startsWith("contact:"))
				{
					// ATTACH_DATA is read as "prefix:name,number", so "x:Ann,5550" gives name
					// "Ann" and number "5550". Contact entries carry no token.
					String[] nameAndNumber=aListTag.split(":")[1].split(",");
					if(nameAndNumber.length<=1) continue;//No phone number with this contact
					ct = new ContentValues();
					ct.put("TO_NUMBER", PhoneNumberCleaner.format(nameAndNumber[1]));
					ct.put("TO_NAME", nameAndNumber[0]);
					ct.put("TO_TOKEN", "");
					cvList.add(ct);
				}
				//------------Adding members of a group -------------
				else if(attachList.get(n).getAsString("ATTACH_ID").startsWith("group:"))
				{
					// A separate database handle is created for each group attachment.
					SQLiteDatabase Db=ActivityEx.createDb(context);
					
					// The group ID is the text before the first colon of ATTACH_DATA; a
					// non-numeric value throws and ends the whole scan.
					GroupID = aListTag.split(":")[0];
					ContactGroups contactGroups=new ContactGroups(context,Db);
					ContactGroupMembers contactGroupMembers=new ContactGroupMembers(context,Db);
					if(contactGroupMembers.openChildren(contactGroups.getChildIDs(Integer.parseInt(GroupID)))==true)
					{
						for(int nm=0;nm<contactGroupMembers.recordsList.size();nm++) 
						{
							// ALL_NUMBERS is read as "number - category-x-token", e.g.
							// "98450 - Mobile-x-abc" gives number 98450 and name "Bob - Mobile".
							String numberInfo=contactGroupMembers.recordsList.get(nm).ALL_NUMBERS;
							if(numberInfo.contains("-x-")) numberInfo=numberInfo.split("-x-")[0];//Removing Token 
							NumberCat=numberInfo.contains(" - ")? numberInfo.split(" - ")[1]:""; 
							String numberOnly=numberInfo.contains(" - ")? numberInfo.split(" - ")[0]:numberInfo;
							ct = new ContentValues();
							ct.put("TO_NUMBER", PhoneNumberCleaner.format(numberOnly));
							ct.put("TO_NAME", contactGroupMembers.recordsList.get(nm).DISPLAY_NAME + (NumberCat.equals("") ? "" : " - " + NumberCat));
							ct.put("TO_TOKEN", contactGroupMembers.recordsList.get(nm).FCM_TOKEN);
							cvList.add(ct);
						}
					}
				}
			}
		}
		catch(Exception ignored){}
		return cvList;
	}
	//-----------------------------------------------------------------------------------------------
	public static ArrayList<ContentValues> getNumbersFromMembers(Context ctx,String Message,String ContactName_ContentURI)
	{
		// Produces the same entry format as getNumbersFromAllAttachments, but
		// ContactName_ContentURI picks the source: empty means numbers found in the message text,
		// a value containing "content" means a contact URI, and anything else is a group ID.
		// Tokens are looked up by number through Messaging.
		ArrayList<ContentValues> conList=new ArrayList<>();
		try
		{
			String NumberCat="";
			ContentValues ct;
			SQLiteDatabase Db=ActivityEx.createDb(ctx);
			Messaging messaging=new Messaging(ctx,Db);
			ContactName_ContentURI=ContactName_ContentURI==null? "":ContactName_ContentURI;
			//-----------begin contact name only-------------
			ContactData cd=new ContactData(ctx);
			if(ContactName_ContentURI.equals(""))
			{
				// The 10 is passed to extractNumbers as given.
				ArrayList<ContentValues> contactNumbers=CommunicationUtils.extractNumbers(Message, 10);
				if(contactNumbers!=null && contactNumbers.size()>0)
				{
					for(int n=0;n<contactNumbers.size();n++)
					{
						String Token=messaging.getTockenOf(contactNumbers.get(n).getAsString("number"));
						String name=(contactNumbers.get(n).getAsString("name")==null?"":contactNumbers.get(n).getAsString("name"));
						// A name equal to the action_use_numbers label is replaced by the stored
						// name for that number and token.
						if(Lang.getString(ctx,R.string.action_use_numbers).equals(name)==true)
						{
							name=messaging.getNameOf(contactNumbers.get(n).getAsString("number"),Token);
						}
						ct = new ContentValues();
						ct.put("TO_NUMBER", contactNumbers.get(n).getAsString("number"));
						ct.put("TO_NAME", name);
						ct.put("TO_TOKEN", Token);
						conList.add(ct);
					}
				}
			}
			//-----------begin contact direct-------------
			else if(ContactName_ContentURI.contains("content"))
			{
				cd.getContactData(Uri.parse(ContactName_ContentURI));
				if(cd.valid())
				{
					if(cd.PhoneNumberList!=null && cd.PhoneNumberList.size()>0)
					{
						NumberCat=cd.PhoneNumberList.get(0).getAsString("TYPE");
						String number=PhoneNumberCleaner.format(cd.PhoneNumberList.get(0).getAsString("NUMBER"));
						ct = new ContentValues();
						ct.put("TO_NUMBER", number);
						ct.put("TO_NAME", cd.DISPLAY_NAME + (NumberCat.equals("") ? "" : " - " + NumberCat));
						ct.put("TO_TOKEN", messaging.getTockenOf(number));
						conList.add(ct);
					}
				}
			}
			//------------Adding members of a group -------------
			else if(!ContactName_ContentURI.equals("") && !ContactName_ContentURI.contains("content")) 
			{
				// Reaching this branch means the value is non-empty and has no "content"; parseInt
				// throws on anything non-numeric, which returns the empty list.
				ContactGroups contactGroups=new ContactGroups(ctx,Db);
				ContactGroupMembers contactGroupMembers=new ContactGroupMembers(ctx,Db);
				if(contactGroupMembers.openChildren(contactGroups.getChildIDs(Integer.parseInt(ContactName_ContentURI)))==true)
				{
					for(int nm=0;nm<contactGroupMembers.recordsList.size();nm++) 
					{
						// ALL_NUMBERS is split the same way as in getNumbersFromAllAttachments.
						String numberInfo=contactGroupMembers.recordsList.get(nm).ALL_NUMBERS;
						if(numberInfo.contains("-x-")) numberInfo=numberInfo.split("-x-")[0];//Removing Token 
						NumberCat=numberInfo.contains(" - ")? numberInfo.split(" - ")[1]:""; 
						String numberOnly=numberInfo.contains(" - ")? numberInfo.split(" - ")[0]:numberInfo;
						ct = new ContentValues();
						ct.put("TO_NUMBER", PhoneNumberCleaner.format(numberOnly));
						ct.put("TO_NAME", contactGroupMembers.recordsList.get(nm).DISPLAY_NAME + (NumberCat.equals("") ? "" : " - " + NumberCat));
						// A member without a stored token gets one looked up by number; the result
						// is written onto the member record as well as into the entry.
						if(contactGroupMembers.recordsList.get(nm).FCM_TOKEN==null || contactGroupMembers.recordsList.get(nm).FCM_TOKEN.equals("")) 
							contactGroupMembers.recordsList.get(nm).FCM_TOKEN=messaging.getTockenOf(numberOnly);
						ct.put("TO_TOKEN", contactGroupMembers.recordsList.get(nm).FCM_TOKEN);
						conList.add(ct);
					}
				}   
			}
		}
		catch(Exception ignored){}
		return conList;
	}
	//-----------------------------------------------------------------------------------------------
	public static void refreshMessageScreen()
	{
		// Asks each open messaging screen to redraw on its UI thread, so this can be called from
		// timer and broadcast threads. Each screen is handled in its own try, so a failure with
		// one still lets the other refresh.
		try
		{
			if(Activity_Messaging_Chats.thisObject!=null)
			{
				Activity_Messaging_Chats.thisObject.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						try
						{
							Activity_Messaging_Chats.thisObject.refreshList();
						}
						catch(Exception ignored){}
					}
				});
			}
		}
		catch(Exception ignored)
		{
		}
		//---
		try
		{
			// When no messages screen is open this throws on the null reference, and the catch
			// absorbs it.
			Activity_Messaging_Messages.thisObject.runOnUiThread(new Runnable() 
			{
				@Override
				public void run() 
				{
					try
					{
						Activity_Messaging_Messages.thisObject.refreshWindow();
					}
					catch(Exception ignored){}
				}
			});
		}
		catch(Exception ignored)
		{
		}
	}
	//-----------------------------------------------------------------------------------------------
	//-----------------------------------------------------------------------------------------------
}
