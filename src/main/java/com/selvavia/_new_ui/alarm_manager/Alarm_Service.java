/*
 * Runs every periodic background check of the app in one pass: speaking clock, location,
 * reminders, phone-mode alerts, local and cloud backups, indexing and network sync. onHandleWork
 * first checks the license, then executes() runs executeAll and re-arms the next alarm through
 * Alarm_Receiver.setAlarmClock. Each execute step has its own try/catch, so one failing check does
 * not stop the ones after it, and most of them compare a due time from Alarm_Receiver with now
 * through validateDate. callJobService schedules MyJobService, which enqueues work back into this
 * service. executeAll stamps MyJobService.lastJobDoneOn, which MyJobService reads to drop jobs
 * that start too soon after a run.
 */
package main.java.com.selvavia._new_ui.alarm_manager;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.PowerManager;
import android.support.v4.app.JobIntentService;

import com.johnnysapp.R;

import java.util.Date;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.ActiveNotification;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.license.LicenseManager;
import main.java.com.selvavia._new_ui.license.Updates;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_PhoneModesAlert;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;
import main.java.com.selvavia._new_ui.preferences.backup.Backup_Main;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;
import main.java.com.selvavia._new_ui.speaking_clock.Activity_AlarmClock;
import main.java.com.selvavia._new_ui.speaking_clock.SpeakingClock;
import main.java.com.selvavia._new_ui.static_fx.LogHelper;

public class Alarm_Service extends JobIntentService {

    /**
     * Unique job ID for this service.
     */
    static final int JOB_ID = 1000;


    /**
     * Convenience method for enqueuing work in to this service.
     */
    static void enqueueWork(Context context, Intent intent) {
        // JobIntentService groups work by job ID, so every enqueue for this class must pass the
        // same JOB_ID.
        enqueueWork(context, Alarm_Service.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            // Sets the shared static context of DateUtils only when none is set yet, so an
            // existing one is kept.
            DateUtils.mContext = DateUtils.mContext == null ? this : DateUtils.mContext;
            //-----
            boolean allowToRun = LicenseManager.allowAppToRun();
            // A refused license returns before executes(), so neither the checks run nor the alarm
            // is re-armed on this pass.
            if(allowToRun == false)
                return;
            //-----
            // The work runs here, on the service's worker thread, so the job (and its wake lock)
            // stays held until executes() is done.
            executes(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void executes(Intent intent) {
        try {
            // Errors are caught here so that the re-arming below still runs; a null intent, or one
            // without JUST_WAKE_UP set to true, re-arms the alarm with the tag "execute".
            executeAll(this, intent);
        } catch (Exception ex) {
            Log.e("execute", ex.toString());
        }
        //----------------------------
        //SET ALARM CLOCK
        if(intent==null || intent.getBooleanExtra("JUST_WAKE_UP", false) == false)
            Alarm_Receiver.setAlarmClock(getApplicationContext(), "execute", null);
        //---------------
        try {
            stopService(intent);
        } catch (Exception ex) { }
    }

    /**
     * The order matters: the speaking clock runs first, and when it speaks on this pass the
     * reminder check is skipped. Backups run for both "data" and "contact", each to SD card and to
     * cloud, and only executeIndexing reads the intent.
     */
    public static void executeAll(Context context, Intent intent){
        boolean executedClock = executeClock(context);
        executeLocation(context);
        // For example, when executeClock starts the clock at a full hour it returns true, and
        // reminders wait for a later pass.
        if (!executedClock)
            executeReminder(context);
        executePhoneMode(context);
        executeBackupSDCard(context, "data");
        executeBackupSDCard(context, "contact");
        executeBackupCloud(context, "data");
        executeBackupCloud(context, "contact");
        executeIndexing(context, intent);
        NetworkChangeReceiver.process(context);
        // Posted to the main looper: updateDataProgress makes its Handler on the calling thread,
        // which may be a worker thread without a looper.
        new Handler(Looper.getMainLooper()).post(() -> Updates.getInstance(context).updateDataProgress());
        // MyJobService.doLongRunProcess compares this timestamp with the current time and ends any
        // job that begins within 30000 ms of it.
        MyJobService.lastJobDoneOn = System.currentTimeMillis();
    }
    /**
     * Shows an advance alert for the next scheduled phone mode, either as a notification or as a
     * full activity.
     */
    public static void executePhoneMode(Context context)
    {
        PhoneModes.Record p;
        Date forceFrom;
        try
        {
            // Returns without alerting when silent mode is active, a call is in progress, no
            // future mode exists, the mode has no positive ALERT_BEFORE, or ALERT_SHOWN is not
            // "F".
            if (Alarm_Receiver.isSilentModeActiveAJA(context))
                return;
            if (Receiver_CallsInOut.isCallActive(context))
                return;
            //CHECK PHONE MODE ALERT
            if (PhoneModes.isPhoneModeFuture(context) == false)
                return;
            p = PhoneModes.getFutureMode(context);
            if (p == null || p.ALERT_BEFORE <= 0 || !"F".equals(p.ALERT_SHOWN))
                return;
            // The alert time is FORCE_FROM shifted back by ALERT_BEFORE with unit "M"; for
            // example, ALERT_BEFORE 15 gives FORCE_FROM minus 15 of that unit.
            forceFrom = DateUtils.addDateTime(p.FORCE_FROM, p.ALERT_BEFORE * -1, "M");
            // Before the alert time the alarm is re-armed and nothing is shown, so a later pass
            // checks again.
            if(!validateDate(context, forceFrom)){
                Alarm_Receiver.setAlarmClock(context.getApplicationContext(), "executePhoneMode", null);
                return;
            }
        } catch (Exception ex) {
            Log.e("executeReminder", ex.toString());
            return;
        }
        //------------------
        try {
            // The notification path is used when allowed; if it is not allowed, or anything in it
            // throws, the empty catch lets control fall through to launching the alert activity.
            if(ActiveNotification.allowed(context, true))
            {
                //---------------
                //ALERT WILL BE SHOWN AS NOTIFICATION
                int snoozeDuration = 10;
                try {
                    SQLiteDatabase db = ActivityEx.createDb(context);
                    Settings settings = new Settings(context, db);
                    // The snooze length falls back to 10 when the settings read fails.
                    snoozeDuration = settings.getSettingInt("SNOOZE_DURATION", 10);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                //----------------------------
                final int NOTIFICATION_ID = 9696;
                // When shown() returns true for this fixed ID and snooze length, the method
                // returns without posting again.
                if (ActiveNotification.shown(NOTIFICATION_ID, snoozeDuration))
                    return;
                //----------------------------
                Date forceStart = DateUtils.getDateTime(p.FORCE_FROM);
                long remain = Alarm_Receiver.getRemining(forceStart);
                // The text gives the mode name, its local start time and the time left until
                // FORCE_FROM.
                String desc = p.MODE_NAME + " activates at " + DateUtils.getLocalTime(forceStart) + ", " + DateUtils.timeStr(remain, true) + " remaining";
                String tag = "";

                Bundle xtra = new Bundle();
                // The mode ID goes with the notification as the "ID" extra, just as it does in the
                // activity intent below.
                xtra.putInt("ID", p.ID);
                ActiveNotification.show(context, NOTIFICATION_ID, "Phone Mode", desc, tag, R.drawable.__phone_mode_enabled_144dp, xtra);
                return;
            }
        } catch (Exception ex) { }
        //---------------
        try {
            Intent intent = new Intent(context, Activity_PhoneModesAlert.class);
            // Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is
            // not an Activity; setFlags replaces any flags first, and the addFlags calls add to
            // it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            //PASS ID OF SELECTED MODE
            intent.putExtra("ID", p.ID);
            context.startActivity(intent);
            //--------------
        }catch (Exception ex) {
            try {
                Log.e("executePhoneMode", ex.toString(), ex);
            }catch (Exception ex2){
                Log.e("executeReminder", ex2.toString());
            }
        }
    }


    /**
     * Schedules MyJobService under jobId on API 21 and above and does nothing on older versions. A
     * pending job with the same ID is cancelled first, so only the newest request stays.
     */
    public static void callJobService(Context context, int jobId, Intent intent, long secondsToComplete) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobScheduler mJobScheduler = (JobScheduler) context.getApplicationContext().getSystemService(Context.JOB_SCHEDULER_SERVICE);
                if (mJobScheduler == null) {
                    LogHelper.log("SCHEDULED_UNAVAILABLE", "MyJobService.log");
                    return;
                }
                ComponentName componentName = new ComponentName(context, MyJobService.class);
                //-----
                List<JobInfo> jobs = mJobScheduler.getAllPendingJobs();
                if (jobs.size() > 0) {
                    for (JobInfo job : jobs) {
                        if (job.getId() == jobId) {
                            mJobScheduler.cancel(job.getId());
                        }
                    }
                }
                //-----
                PersistableBundle extras = new PersistableBundle();
                // PersistableBundle cannot hold an Intent, so the intent is stored as a URI string
                // under "INTENT", and MyJobService parses it back with the same scheme.
                if (intent!=null)
                    extras.putString("INTENT", intent.toUri(Intent.URI_INTENT_SCHEME));
                // The latency is secondsToComplete times 1000, so 5 gives 5000 ms; the job must
                // run within 20000 ms, and retries back off linearly from 30000 ms.
                JobInfo.Builder builder = new JobInfo.Builder(jobId, componentName)
                        .setPersisted(true)
                        .setExtras(extras)
                        .setMinimumLatency(secondsToComplete * 1000) // delay is given in seconds
                        .setOverrideDeadline(20000) // maximum wait in milliseconds
                        .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                        .setBackoffCriteria(10000 * 3, JobInfo.BACKOFF_POLICY_LINEAR);
                mJobScheduler.schedule(builder.build());
                LogHelper.log("SCHEDULED", "MyJobService.log");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            LogHelper.log(ex.getMessage(), "MyJobService.log");
        }
    }

    /**
     * LocationService decides whether a fix is due; this only starts the service when it is.
     */
    public static void executeLocation(Context context){
        try {
            if(LocationService.timeToTakeLocation(context)){
               LocationService.startService(context);
            }
        } catch (Exception ex) {
            Log.e("executeLocation", ex.toString());
        }
    }
    /**
     * Checks reminders once their due time has passed. During an active call it re-arms the alarm
     * instead, which defers the check to a later pass.
     */
    public static void executeReminder(Context context){
        try {
            if (Alarm_Receiver.isSilentModeActiveReminder(context))
                return;
            Date remnDate = Alarm_Receiver.getTime_Reminders(context.getApplicationContext());
            if (validateDate(context, remnDate)) {
                if (Receiver_CallsInOut.isCallActive(context))
                    Alarm_Receiver.setAlarmClock(context.getApplicationContext(), "executeReminder", null);
                else
                    Reminder.checkForReminders(context.getApplicationContext());
            }
        } catch (Exception ex) {
            Log.e("executeReminder", ex.toString());
        }
    }

    /**
     * Returns true only when the speaking clock was started on this pass; silent mode, an active
     * call, a time that is not speakable, or an exception all give false.
     */
    public static boolean executeClock(Context context){
        try {
            if (Alarm_Receiver.isSilentModeActiveSC(context))
                return false;
            if (Receiver_CallsInOut.isCallActive(context) == false)
            {
                SpeakingClock sClock = new SpeakingClock(context);
                if (sClock.isSpeakable() == true && sClock.isInPeriod() == true
                        && sClock.isSpeakableNow(sClock.getSpeakingTime())== true)
                {
                     Activity_AlarmClock.startSpeakingClock(context.getApplicationContext(), false);
                     return true;
                }
            }
        } catch (Exception ex) {
            Log.e("executeClock", ex.toString());
        }
        return false;
    }

    /**
     * backupType picks both the due time read from Alarm_Receiver and the backup that runs;
     * executeAll passes "data" and "contact".
     */
    public static void executeBackupSDCard(Context context, String backupType){
        try {
            Date backupDate = Alarm_Receiver.getTime_BackupLocal(context.getApplicationContext(), backupType);
            if (validateDate(context, backupDate)) {
                Backup_Main.checkSDCardBackup(context.getApplicationContext(), backupType);
            }
        } catch (Exception ex) {
            Log.e("executeBackupSDCard", ex.toString());
        }
    }

    public static void executeBackupCloud(Context context, String backupType){
        try {
            Date backupDate = Alarm_Receiver.getTime_BackupCloud(context.getApplicationContext(), backupType);
            if (validateDate(context, backupDate)) {
                Backup_Main.checkCloudBackup(context.getApplicationContext(), backupType);
            }
        } catch (Exception ex) {
            Log.e("executeBackupCloud", ex.toString());
        }
    }

    public static void executeIndexing(Context context, Intent intent) {
        try {
            Date indexingDate = Alarm_Receiver.getTime_Indexing(context.getApplicationContext());
            // The boolean "FORCE" extra on the intent starts a full index even when the indexing
            // due time has not passed.
            if (validateDate(context, indexingDate) || (intent != null && intent.getBooleanExtra("FORCE", false))) {
                Intent serviceIndexIntent = new Intent(context.getApplicationContext(), Service_Indexing.class);
                serviceIndexIntent.putExtra("INDEX_WHAT", Service_Indexing.INDEX_ALL);
                context.getApplicationContext().startService(serviceIndexIntent);
            }
        } catch (Exception ex) {
            Log.e("executeIndexing", ex.toString());
        }
    }
    /**
     * Returns true only when the current time is strictly after givenDate, so an equal time gives
     * false, and null gives false. Any exception gives true, so the task runs once instead of
     * being skipped.
     */
    public static boolean validateDate(Context context, Date givenDate){
        try {
            if(givenDate == null)
                return false;
            Date currentTime = DateUtils.getDateTime();
            return currentTime.after(givenDate);
        } catch (Exception ex) {
            return true; //Some other error happened. Run once
        }
    }
    public static void wakeLock(Context context){
    }
    /**
     * Releases any lock still held from an earlier call, then takes a new partial wake lock tagged
     * with the app name. The lock is stored for the release method and acquired with a 60000 ms
     * timeout, so it lapses after one minute even if release is never called.
     */
    public static void wakeLockForQuickReminder(Context context){
        //--------------------
        try{
            wakeLockForQuickReminderRelease(context);
            PowerManager powerManager = (PowerManager)                       context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, Lang.getString(context, R.string.app_name));
            quickReminderWakeLock = wakeLock;
            if(wakeLock.isHeld() == false)
                wakeLock.acquire(1 * 60 * 1000L /*1 Min*/);
        } catch (Exception ex){
            Log.e("wakeLockForQuickReminder", ex.toString());
        }
        //--------------------
    }
    /**
     * Releases only the lock stored in quickReminderWakeLock, and only when it is held; otherwise
     * it does nothing.
     */
    public static void wakeLockForQuickReminderRelease(Context context){
        //--------------------
        try{
            PowerManager powerManager = (PowerManager)                       context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = quickReminderWakeLock;

            if(wakeLock != null && wakeLock.isHeld() == true)
                wakeLock.release();
        } catch (Exception ex){
            Log.e("wakeLockForQuickReminderRelease", ex.toString());
        }
        //--------------------
    }
    public static long LAST_ACTION_REMINDER;
    /**
     * Holds the most recent quick-reminder wake lock so that the acquire and release methods share
     * it.
     */
    private static PowerManager.WakeLock quickReminderWakeLock;
}
