/*
 * A foreground service that holds a deferred action until a target minute and then runs
 * Alarm_Service.executeAll with the starting intent. onStart reads the optional "WHEN" and "from"
 * extras and normalises the target into DELAY_WHEN. It then shows an ongoing notification with
 * that time and starts a one-minute Timer in startSchedule. Each tick compares the clock with the
 * target; once it has passed, the action is put off again while a call is active, or otherwise
 * doAction runs it, stops the service and registers the next alarm. Each new start cancels any
 * earlier schedule, so only the latest request is kept.
 */
package main.java.com.selvavia._new_ui.alarm_manager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.johnnysapp.R;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Notification;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;
import main.java.com.selvavia._new_ui.static_fx.LogHelper;

public class Service_RunAfter extends Service{

    public static final int ServiceNID = 765432;

    public SQLiteDatabase Db;
    public Context context;
    public static Settings settings;
    public Timer tmrSchedule;
    /**
     * Caller tag from the "from" extra. It defaults to "---" and prefixes every LogHelper entry.
     */
    String from;

    /**
     * The target time of the latest start. onStart must set it before startForground, because the
     * notification text is built from it.
     */
    Date DELAY_WHEN=null;


    @Override
    public void onCreate(){
        super.onCreate();
        context = this;

        ActivityEx.appContext =((ActivityEx.appContext==null) ? getApplicationContext():ActivityEx.appContext);

        Db = ActivityEx.createDb(context);

        tmrSchedule = new Timer();

        settings =new Settings(context, Db);

        from="---";
        LogHelper.log(from + ".onCreate", "Service_RunAfter");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // START_STICKY can restart the service with a null intent, and onStart then stops it at
        // once.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        //this will be called whenever new client will connect to service
        // after unbinding it with same intent
    }

    @Override
    public boolean onUnbind(Intent intent) {
        //this will be called whenever any client will disconnect from bound service
        return false;//this will not allow onRebind mthod to be called
    }

    @Override
    public void onStart(Intent intent, int startId) {

        try{

            if (intent == null) {
                stopService();
                return;
            }

            if (intent.hasExtra("from")) {
                from = intent.getStringExtra("from");
            }
            LogHelper.log(from + ".onStart", "Service_RunAfter");

            if (!intent.hasExtra("WHEN")) {
                // A missing "WHEN" becomes the current time, which onStart then treats as past and
                // replaces.
                intent.putExtra("WHEN", DateUtils.getDateTimeStr());
            }

            DELAY_WHEN = DateUtils.getDateTime(intent.getStringExtra("WHEN"));

            Calendar c= Calendar.getInstance();
            // A past target is replaced by DateUtils.getDateTime(1, "M"), so the action never
            // fires for a time that has already gone.
            if (DELAY_WHEN.before(c.getTime())) {
                DELAY_WHEN = DateUtils.getDateTime(1, "M");
            }

            c.setTime(DELAY_WHEN);
            // Truncates to the minute, for example 10:15:42.500 becomes 10:15:00.000, so the
            // notification and the check both work in whole minutes.
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            DELAY_WHEN=c.getTime();


            startForground();
            startSchedule(intent, DELAY_WHEN);
        }
        catch(Exception ex){
            LogHelper.log(from+"."+ex.toString(), "Service_RunAfter");
            Log.e("Service_RunAfter", "onStart caught unexpected exception", ex);
        }
        
    }


    /**
     * The first check runs 60 s after scheduling and then every 60 s. It fires at the first tick
     * strictly after the target, so a start at 10:14:30 for 10:15:00 fires at about 10:15:30.
     */
    private void startSchedule(final Intent intent, final Date when){

        try{

            // Replacing the Timer discards the schedule of any earlier start, since a cancelled
            // Timer cannot be reused.
            tmrSchedule.cancel();
            tmrSchedule = new Timer();
            tmrSchedule.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    if (DateUtils.getDateTime().after(when)) {
                        // Cancelled before acting, so later ticks cannot repeat the action while
                        // it runs or is rescheduled.
                        tmrSchedule.cancel();

                        if (Receiver_CallsInOut.isCallActive(context)) {
                            // During an active call the check is deferred to a new target computed
                            // by DateUtils.getDateTime(1, "M"), and this repeats until no call is
                            // active. The notification keeps showing the original time.
                            Date DELAY_WHEN_CAL = DateUtils.getDateTime(1, "M");
                            startSchedule(intent, DELAY_WHEN_CAL);
                        } else {
                            doAction(intent);
                        }
                    }

                }
            }, 60000, 60000);

        }
        catch(Exception ex){
            LogHelper.log(from+"."+ex.toString(), "Service_RunAfter");
            Log.e("startSchedule", ex.toString());
        }
    }

    /**
     * Removes the ongoing notification by its id first, then stops the service; each step has its
     * own try, so a failure in one does not skip the other.
     */
    private void stopService(){
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
            notificationManager.cancel(ServiceNID);
        } catch (Exception ex) {
            LogHelper.log(from+"."+ex.toString(), "Service_RunAfter");
            Log.e("stopService", ex.toString());
        }

        try{
            Intent service = new Intent(this, Service_RunAfter.class);
            stopService(service);//CANCEL ALL SERVICE RUNNING
        }catch(Exception ex){
            LogHelper.log(from+"."+ex.toString(), "Service_RunAfter");
            Log.e("stopService", ex.toString());
        }

   }

    private void doAction(Intent intent){

        try {
            // Any exception here is only logged, so the service still stops and the next alarm is
            // still registered.
            Alarm_Service.executeAll(context, intent);
        }catch (Exception ex){
            LogHelper.log(from+"."+ex.toString(), "Service_RunAfter");
            Log.e("doAction", ex.toString());
        }

        stopService();

        Alarm_Receiver.setAlarmClock(context, "doAction", null );
    }

    private void startForground(){
        try{
            final Intent notificationIntent = new Intent(context.getApplicationContext(), Activity_Begin.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            PendingIntent contentIntent = PendingIntent.getActivity(context, ServiceNID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, Notification.createANotificationChannel(context, "silent_v3", "Silent Notifications"));
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.__reminders_blue_72dp);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_icon));
            notificationBuilder.setContentTitle(DirHelper.APP_NAME);
            // The notification text shows DELAY_WHEN in local format, so it reflects the target
            // set by the latest onStart.
            notificationBuilder.setContentText(Lang.getString(context, R.string.msg_notification_at, DateUtils.getLocalDateTime(DELAY_WHEN)));
            startForeground(ServiceNID, notificationBuilder.build());
        }catch(Exception ex){
            LogHelper.log(from+"."+ex.toString(), "Service_RunAfter");
            Log.e("startForground", ex.toString());
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        try {
            // Stops the periodic check, so the action does not run after the service is destroyed.
            tmrSchedule.cancel();
        } catch (Exception ex) {
            Log.e("onDestroy", ex.toString());
        }

        LogHelper.log(from+".onDestroy", "Service_RunAfter");

        Log.i("Service_RunAfter", "onDestroy");
    }

}
