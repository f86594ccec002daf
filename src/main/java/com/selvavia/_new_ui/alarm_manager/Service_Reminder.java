/*
 * A background service that, each time it is started and the license check passes, clears the
 * "SPEAK_NEXT_TIME" preference, registers the next alarm through Alarm_Receiver, and decides
 * whether a delayed Service_Indexing run is needed. checkIndexing counts rows in two local tables
 * to pick what to index, and startIndexing starts Service_Indexing after a delay on a Timer. A
 * contacts ContentObserver, kept in a static field and registered once per process, also starts
 * Service_Indexing whenever contacts change. Because forA4E returns true, the service never enters
 * the foreground, is not sticky, and stops itself at the end of onStart.
 */
package main.java.com.selvavia._new_ui.alarm_manager;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.johnnysapp.R;

import java.util.Timer;
import java.util.TimerTask;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Notification;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.license.LicenseManager;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BootComplete;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Service_Reminder extends Service{

    /**
     * Used both as the PendingIntent request code and as the foreground notification id in
     * startForground.
     */
    public static final int ServiceNID = 987654;

    public SQLiteDatabase Db;
    public Context context;
    /**
     * Static, so each new service instance replaces the Settings seen by every other user of this
     * field.
     */
    public static Settings settings;
    /**
     * Holds at most one pending indexing start; startIndexing cancels it and makes a new one each
     * time.
     */
    public Timer tmrIndex;
    /**
     * Static so that it outlives service instances: onStart registers an observer only while this
     * is null, so contacts are observed by a single observer per process.
     */
    private static MyContentObserver contentObserver;

    /**
     * Reacts to any change under the contacts URI, including descendants, by starting
     * Service_Indexing with INDEX_CONTACTS, unless that service is already running.
     */
    public static class MyContentObserver extends ContentObserver {
        private Context mContext;
        public MyContentObserver(Context context) {
            // A null Handler means onChange is not posted to a particular looper.
            super(null);
            mContext = context;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            try{
                // Skipping the start while Service_Indexing runs keeps a burst of contact changes
                // from queueing many indexing requests.
                if (!Receiver_BootComplete.isMyServiceRunning(mContext, Service_Indexing.class)) {
                    Intent service = new Intent(mContext.getApplicationContext(), Service_Indexing.class);
                    service.putExtra("INDEX_WHAT", Service_Indexing.INDEX_CONTACTS);
                    service.putExtra("from", "MyContentObserver.onChange");
                    mContext.getApplicationContext().startService(service);
                }
            }catch(Exception ex) {
                Log.e("Contacts.onChange", ex.toString());
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
        }
    }

    @Override
    public void onCreate(){
        super.onCreate();
        context = this;

        // Sets the shared application context only if no other component has set it yet.
        ActivityEx.appContext =((ActivityEx.appContext==null) ? getApplicationContext():ActivityEx.appContext);

        Db = ActivityEx.createDb(context);

        tmrIndex = new Timer();

        settings =new Settings(context, Db);
        
        Log.i("Service_Reminder", "onCreate");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // When the license check fails nothing is done here, but the return value is still
        // computed from forA4E.
        if (LicenseManager.allowAppToRun()) {
            if (!forA4E()) {
                startForground();
            }
            onStart(intent, startId);
        }
        // START_NOT_STICKY matches forA4E being true: the service stops itself in onStart, so the
        // system should not restart it.
        return (forA4E() ? START_NOT_STICKY : START_STICKY);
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

    // When true the service is not kept in the foreground and stops itself after onStart
    public boolean forA4E(){
        return true;
    }

    @Override
    public void onStart(Intent intent, int startId) {
        // onStart repeats the license check because it may also be reached other than through
        // onStartCommand.
        if (!LicenseManager.allowAppToRun()) {
            stopService();
            return;
        }

        try{

            //Invalidate SPEAK VALUE---------------------------------------------------------------------------
            Pref sh = Pref.init(context);

            // Setting an empty string, rather than removing the key, is what this code uses to
            // invalidate the stored value.
            sh.setString("SPEAK_NEXT_TIME", "");
            //-------------------------------------------------------------------------------------------------

            //TO REGISTER ALARM FOR REPEAT--------------------------------------------------------------------
            Alarm_Receiver.setAlarmClock(context.getApplicationContext(), "Service_Reminder", null );
            //------------------------------------------------------------------------------------------------

            //IndexingContact-----------------------------------------------------------------------------------------------

            checkIndexing(intent);

            //------------------------------------------------------------------------------------------------------

            if (contentObserver == null) {
                // The application context is stored in the observer so it does not hold on to this
                // service after the service stops.
                contentObserver=new MyContentObserver(context.getApplicationContext());
                context.getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contentObserver);
            }


            Log.i("Service_Reminder", "Service_Reminder::onStartCommand called");
        }
        catch(Exception ex){
            Log.e("Service_Reminder", "Service_Reminder::onStart caught unexpected exception", ex);
        }

        // Runs even after an exception above, so the service always stops when forA4E is true; a
        // timer scheduled by startIndexing keeps its own thread and is not cancelled by stopping.
        if (forA4E()) {
            stopService();
        }
    }

    /**
     * Chooses the indexing mode from two row counts: no audio media and no contacts gives
     * INDEX_ALL, only no media gives INDEX_APPS, only no contacts gives INDEX_CONTACTS, and both
     * present gives -1 and nothing is started. For example, 0 media rows and 12 contact rows gives
     * INDEX_APPS.
     */
    private void checkIndexing(Intent intent){

        Cursor rsMedia = null;
        int index_what=-1;
        try {

            // If indexing is already running, no tables are queried and no second run is
            // scheduled.
            if (Receiver_BootComplete.isMyServiceRunning(context, Service_Indexing.class)) {
                return;
            }

            rsMedia = Db.rawQuery("SELECT ID FROM media_documents WHERE MEDIA_TYPE='A'", null);
            Cursor rsContacts = Db.rawQuery("SELECT * FROM tmp_contacts", null);
            try {
                // A null cursor counts as empty. The media test is checked first, so INDEX_APPS
                // wins over INDEX_CONTACTS whenever media is empty.
                index_what = ((rsMedia == null || rsMedia.getCount() == 0) && (rsContacts == null || rsContacts.getCount() == 0) ? Service_Indexing.INDEX_ALL :  //NO MEDIA AND NO CONTACTS
                        ((rsMedia == null || rsMedia.getCount() == 0) ? Service_Indexing.INDEX_APPS :  //NO MEDIA
                                ((rsContacts == null || rsContacts.getCount() == 0) ? Service_Indexing.INDEX_CONTACTS :  //NO CONTACTS
                                        -1 //NOTHING TO INDEX
                                )
                        )
                );

                if(index_what >=0){
                    startIndexing(intent, index_what);
                }
            }finally {
                // rsContacts is closed in this inner finally; rsMedia is closed in the outer one.
                if (rsContacts !=null) { rsContacts.close(); }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
        finally{
            if(rsMedia!=null){
                try{ rsMedia.close(); }catch(Throwable ex){}
            }
        }
    }

    /**
     * A java.util.Timer cannot take new tasks once cancelled, so the old one is replaced by a
     * fresh Timer; this also drops any start that is still pending, so only the latest request
     * fires.
     */
    private void startIndexing(Intent intent, int what){
        try {
            tmrIndex.cancel();
            tmrIndex = new Timer();

            // Defaults to 180000 ms, which is three minutes. A caller can pass "DELAY" in
            // milliseconds, and an intent with extras but no "DELAY" still gets 180000.
            int DELAY=180000;
            if (intent != null && intent.getExtras() != null) {
                DELAY=intent.getIntExtra("DELAY", 180000);
            }

            final int final_what=what;
            tmrIndex.schedule(new TimerTask(){
                @Override
                public void run()
                {

                    try {
                        // All extras of the starting intent are copied first, so the INDEX_WHAT
                        // and "from" values set afterwards override any copies of those keys.
                        Intent service = new Intent(context.getApplicationContext(), Service_Indexing.class);
                        if (intent != null && intent.getExtras() != null) {
                            service.putExtras(intent.getExtras());
                        }
                        service.putExtra("INDEX_WHAT", final_what);
                        if (intent != null && intent.hasExtra("from")) {
                            service.putExtra("from", intent.getStringExtra("from"));
                        }else{
                            service.putExtra("from", "Service_Reminder.onStart");
                        }
                        context.getApplicationContext().startService(service);
                    } catch (Exception e1) {
                        Log.e("Reminder.onStart", e1.toString());
                    }

                }
            },DELAY);


        } catch (Exception e) {
        }
    }

    /**
     * Stops this service through Context.stopService with an intent for its own class, which ends
     * the service whatever start id started it.
     */
    private void stopService(){
        try{
            Intent service = new Intent(this, Service_Reminder.class);
            stopService(service);//CANCEL ALL SERVICE RUNNING
        }catch(Exception ex){
            Log.e("stopService",ex.toString());
        }
    }

    /**
     * Not called while forA4E returns true. The notification is ongoing and not auto-cancelled,
     * and tapping it opens Activity_Begin in a new task; FLAG_CANCEL_CURRENT replaces any earlier
     * PendingIntent with the same request code.
     */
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
            notificationBuilder.setContentText(Lang.getString(context,R.string.msg_notification_service_running));
            startForeground(ServiceNID, notificationBuilder.build());
        }catch(Exception ex){
            Log.e("startForground", ex.toString());
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        try {
            // The timer is cancelled only when forA4E is false, so with forA4E true a delayed
            // indexing start that was already scheduled still runs after onDestroy.
            if (!forA4E()) {
                tmrIndex.cancel();
            }
        } catch (Exception ex) {
            Log.e("onDestroy", ex.toString());
        }
        Log.i("Service_Reminder", "Service_Reminder::onDestroy");
    }

    /**
     * Delegates to the static overload with the context set in onCreate, so it must not be called
     * before onCreate.
     */
    public void ToastIt(String finalLabel) {
        this.ToastIt(context, finalLabel);
    }

    public static void ToastIt(final Context context, final String finalLabel) {
        try {
            // The application context lets the toast show regardless of which component's context
            // was passed in.
            Toast.makeText(context.getApplicationContext(), finalLabel, Toast.LENGTH_LONG).show();
        } catch (Exception ex) {
            Log.e("ToastIt", ex.toString());
        }
    }

}
