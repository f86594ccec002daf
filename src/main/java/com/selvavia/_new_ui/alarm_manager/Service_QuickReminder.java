package main.java.com.selvavia._new_ui.alarm_manager;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_quick_reminder.Activity_QuickReminderList;
import main.java.com.selvavia._new_ui.module_quick_reminder.QuickReminders;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;

/**
 * Keeps quick reminders alive while any are still coming. It shows an ongoing notification listing
 * the pending ones and checks on a timer for expired reminders to alert on. It stops itself once
 * none are left.
 */
public class Service_QuickReminder extends Service {

    /**
     * One id serves three uses: startForeground, the later notify() updates, and cancel() in
     * stopService. It is also the PendingIntent request code, so all of these refer to the same
     * notification.
     */
    public static final int ServiceNID = 654321;
    public Timer tmrSchedule;

    public Context context;
    public long LAST_MIN=0;
    @Override
    public void onCreate(){
        super.onCreate();
        context = this;

        // Only fills the shared appContext when it is still null. A value set elsewhere is kept.
        ActivityEx.appContext =((ActivityEx.appContext==null) ? getApplicationContext():ActivityEx.appContext);

        quickReminders=new QuickReminders(context);
        tmrSchedule = new Timer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // All start work goes through onStart. START_STICKY asks the system to recreate the
        // service if it is killed.
        onStart(intent, startId);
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
        try {
            // Reload first, so the check below runs against freshly loaded reminders.
            quickReminders.loadAllReminders();
            // With nothing coming, the service stops before going foreground or starting a timer.
            if (!quickReminders.hasComingReminders(false)) {
                stopService();
                return;
            }

            //TO KEEP SERVICE RUNNING -----------------------------------------------------
            startForground();

            startSchedule();

            //TO WAKE UP THE DEVICE --------------------------------------------------------
            Alarm_Service.wakeLockForQuickReminder(context);
        }catch(Exception ex){
            Log.e("Service_QuickReminder.onStart", ex.toString());
        }
    }


    QuickReminders quickReminders;
    /**
     * Repeats the coming-reminders check before arming the timer, then hands off to scheduleTimer.
     */
    private void startSchedule(){
        try{
            if (!quickReminders.hasComingReminders(false)) {
                stopService();
                return;
            }

            scheduleTimer();
        }catch(Exception ex){
            Log.e("startSchedule", ex.toString());
        }
    }

    /**
     * Cancels any earlier timer, so only one schedule is active. The exception is swallowed
     * because the timer is null after a run has cancelled it.
     */
    private void scheduleTimer(){

        try{ tmrSchedule.cancel(); tmrSchedule=null; }catch(Exception ee){ }

        //----------------------------------------------------------------------------------
        try{
            tmrSchedule = new Timer();
            tmrSchedule.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {

                    // Read before the expired reminders are fetched. The branches below act on
                    // this earlier value.
                    final boolean hasMoreReminders= quickReminders.hasComingReminders(false);

                    String expired_reminders= quickReminders.getExpiredReminders();
                    // An empty string means nothing expired on this tick.
                    if (!TextUtils.isEmpty(expired_reminders)) {
                        // During an active call no alert is shown. The timer is rearmed whatever
                        // hasMoreReminders says, so checking continues after the call.
                        if (!Receiver_CallsInOut.isCallActive(context)) {
                            doAction(expired_reminders);

                            if(hasMoreReminders) {
                                updateNotification();
                                scheduleTimer();
                            }else{
                                // Nothing more is coming, so the timer ends here. doAction has
                                // already stopped the service in that case.
                                tmrSchedule.cancel();
                                tmrSchedule =null;
                            }
                        } else {
                            updateNotification();
                            scheduleTimer();
                        }
                    }else{
                        if(hasMoreReminders) {
                            updateNotification();
                            scheduleTimer();
                        }else{
                            tmrSchedule.cancel();
                            tmrSchedule =null;
                        }
                    }
                }
            }, 500, 60000); // Every minute
        }
        catch(Exception ex){
            Log.e("scheduleTimer", ex.toString());
        }
    }

    /**
     * If the alert list is already open, it is refreshed only when its reminders differ from msg.
     * Otherwise a new alert list is started carrying msg and is_alert.
     */
    private void doAction(String msg){
        try {

            if (Activity_QuickReminderList.mAlertInstance != null) {
                if (!Activity_QuickReminderList.mAlertInstance.sameReminders(msg)) {
                    Activity_QuickReminderList.mAlertInstance.refreshListAfter();
                }
            }else{
                Intent intent = new Intent(context, Activity_QuickReminderList.class);
                // NEW_TASK is required to start an activity from a Service context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                intent.putExtra(Intent.EXTRA_TEXT, msg);
                intent.putExtra("is_alert", true);
                context.getApplicationContext().startActivity(intent);
            }


        }catch (Exception ex){
            Log.e("doAction", ex.toString(), ex);
        }

        if (!quickReminders.hasComingReminders(false)) {//Now, after displaying any completed reminders, does service need to keep running?
            stopService();//If no, then stop service
        }//If yes, then continue to run as service
    }

    /**
     * Removes the ongoing notification and releases the wake lock taken in onStart, then stops
     * this service.
     */
    private void stopService(){

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(ServiceNID);
        } catch (Exception ex) {
            Log.e("stopService", ex.toString());
        }

        Alarm_Service.wakeLockForQuickReminderRelease(context);

        try {
            Intent intent = new Intent(this, Service_QuickReminder.class);
            stopService(intent);//CANCEL ALL SERVICE RUNNING
        } catch (Exception ex) {
            Log.e("stopService", ex.toString());
        }

    }

    /**
     * getNotification returns null on any failure. In that case startForeground is skipped and the
     * service keeps running without a notification.
     */
    private void startForground(){
        try{
            Notification notification = getNotification();

            if(notification!=null) {
                startForeground(ServiceNID, notification);
            }
        }catch(Exception ex){
            Log.e("startForground", ex.toString());
        }
    }

    private Notification getNotification(){
        //NOTIFICATION ------------------------------------------------------------------
        try {
            ActivityEx.appContext = ((ActivityEx.appContext == null) ? getApplicationContext() : ActivityEx.appContext);

            // Probe lookup: if reading a string fails, appContext is replaced with the application
            // context before the strings below are read.
            try {
                Lang.getString(context, R.string.label_quick_reminder);
            }catch (Exception ex){
                ActivityEx.appContext = getApplicationContext();
            }

            final Intent notificationIntent = new Intent(context.getApplicationContext(), Activity_QuickReminderList.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // FLAG_UPDATE_CURRENT reuses the one PendingIntent for this request code, refreshing
            // its extras on every rebuild.
            PendingIntent contentIntent = PendingIntent.getActivity(context, ServiceNID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, main.java.com.selvavia._new_ui.custom_classes.Notification.createANotificationChannel(context, "silent_v3", "Silent Notifications"));
            notificationBuilder.setContentIntent(contentIntent);
            notificationBuilder.setAutoCancel(false);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(R.drawable.__reminders_red_144dp);
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.__reminders_red_144dp));
            notificationBuilder.setTicker(Lang.getString(context, R.string.label_quick_reminder));
            notificationBuilder.setContentTitle(Lang.getString(context, R.string.label_quick_reminder));

            quickReminders.loadAllReminders();
            String sMessages="";
            // Lists each pending reminder's infoText on its own line. Two pending give "A\nB\n";
            // none gives an empty text.
            for(int i=0;i<quickReminders.alRemindersList.size();i++){
                sMessages+=((quickReminders.alRemindersList.get(i).isPending()) ? quickReminders.alRemindersList.get(i).infoText()+"\n":"");
            }

            notificationBuilder.setContentText(sMessages);
            // BigTextStyle lets the multi-line list show when the notification is expanded.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(sMessages));

            return notificationBuilder.build();
        }catch (Exception ex){
            Log.e("getNotification", ex.toString());
        }
        return null;
    }

    /**
     * Reposts the notification only when the screen is on and the device is unlocked. On other
     * ticks the old content stays.
     */
    private void updateNotification() {
        try {

            final KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

            boolean isScreenAwake = (!PermissionManager.is20() || pm.isInteractive());// screen state is only checked when is20()
            // isDeviceLocked is only consulted when is22() is true; otherwise that part of the
            // test passes.
            if (isScreenAwake && !keyguardManager.inKeyguardRestrictedInputMode() && (PermissionManager.is22() ? !keyguardManager.isDeviceLocked() : true) && !keyguardManager.isKeyguardLocked()) {

                NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

                Notification notification = getNotification();

                if(notification!=null) {
                    // Notifying with ServiceNID replaces the foreground notification rather than
                    // adding a second one.
                    notificationManager.notify(ServiceNID, notification);
                }
            }
        }
        catch(Exception ex){
            Log.e("updateNotification", ex.toString());
        }
    }



    @Override
    public void onDestroy(){
        super.onDestroy();

        try {
            // The timer may already be null after the last run cancelled it; the exception is
            // caught here.
            tmrSchedule.cancel();
        } catch (Exception ex) {
            Log.e("onDestroy", ex.toString());
        }

        Log.i("Service_QuickReminder", "onDestroy");
    }

}
