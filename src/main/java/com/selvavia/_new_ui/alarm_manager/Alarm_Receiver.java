/*
 * Schedules one wake-up broadcast for the soonest pending app event and, when it fires, re-arms
 * itself and hands the work to Alarm_Service. Each delivery reaches onReceive, which reschedules
 * through setAlarmClock, checks battery info, cancels expired phone modes and then starts
 * Alarm_Service as a wakeful service carrying the received extras. setAlarmClock asks
 * nextEventTime, which polls every getTime_ source in a fixed order and keeps the earliest date
 * through validateNextEvent. Silent mode lives in shared preferences under the SILENT_MODE_* keys:
 * setSilentMode writes them, cancelSilentMode clears them, and the isSilentMode checks read them
 * and clear an expired window as a side effect.
 */
package main.java.com.selvavia._new_ui.alarm_manager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import main.java.com.selvavia._new_ui.Activity_Begin;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.PermissionManager;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.location_tracker.LocationService;
import main.java.com.selvavia._new_ui.module_phonemodes.Activity_SilentMode;
import main.java.com.selvavia._new_ui.module_phonemodes.PhoneModes;
import main.java.com.selvavia._new_ui.preferences.backup.Backup_Main;
import main.java.com.selvavia._new_ui.preferences.backup.Preference_BackupRestoreMain;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BatteryInfo;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BootComplete;
import main.java.com.selvavia._new_ui.speaking_clock.SpeakingClock;
import main.java.com.selvavia._new_ui.static_fx.LogHelper;
import main.java.com.selvavia._new_ui.widget.Widget_Quick_Access;

/**
 * Extends WakefulBroadcastReceiver so startWakefulService can keep the device awake while
 * Alarm_Service runs.
 */
public class Alarm_Receiver extends WakefulBroadcastReceiver {

    /**
     * Action set on the scheduled intent; together with request code R_ACTION_ALARMS it identifies
     * one PendingIntent, so each new schedule replaces the previous alarm instead of adding
     * another.
     */
    public static final String ACTION_ALARMS = "com.atoz.johnnysapp.action.ACTION_ALARMS";
    public static final int R_ACTION_ALARMS = 100;

    /**
     * Overwritten on every delivery with the receiver's context.
     */
    Context context;

    @Override
    public void onReceive(final Context context, Intent intent) {
        this.context = context;

        try {

            // Missing extras become "----" so the log line below always has text for both fields.
            String from = intent != null && intent.hasExtra("from") ? intent.getStringExtra("from") : "----";
            String event = intent != null && intent.hasExtra("event") ? intent.getStringExtra("event") : "----";
            // Only fills DateUtils.mContext when it is empty, so the first context seen stays in
            // use.
            DateUtils.mContext = DateUtils.mContext == null ? context : DateUtils.mContext;
            LogHelper.log("onReceive:" + event + " @ " + from, "Alarm_ReceiverIN");

            ActivityEx.appContext = ActivityEx.appContext == null ? context.getApplicationContext() : ActivityEx.appContext;

            // Unless JUST_WAKE_UP is set, the next alarm is armed first, so the schedule continues
            // even if a later step throws into the catch below.
            boolean justWakeUp = intent.getBooleanExtra("JUST_WAKE_UP", false);
            if (!justWakeUp) setAlarmClock(context, "Alarm_Receiver", null);

            // When manageBatteryInfo reports true, the alarm is re-armed and the delivery ends
            // here without starting Alarm_Service.
            if (Receiver_BatteryInfo.manageBatteryInfo(context)) {
                setAlarmClock(context, "Alarm_Receiver", null);
                return;
            }

            PhoneModes.cancelExpiredModes(context);

            // On Lollipop and later, the same intent is also passed to
            // Alarm_Service.callJobService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Alarm_Service.callJobService(context, 2, intent, 20L);
            }

            // A running Alarm_Service is stopped before it is started again with this delivery's
            // extras.
            if (Receiver_BootComplete.isMyServiceRunning(context, Alarm_Service.class)) {
                context.stopService(new Intent(context, Alarm_Service.class));
            }
            Intent serviceIntent = new Intent(context, Alarm_Service.class);
            serviceIntent.putExtra("from", from);
            // "from" is put first; if the intent carries its own "from" extra, putExtras
            // overwrites it with that same value, otherwise "----" stays.
            if ((intent != null) && (intent.getExtras() != null)) {
                serviceIntent.putExtras(intent.getExtras());
            }
            // The wake lock taken here is held until the service completes the wakeful intent.
            startWakefulService(context, serviceIntent);

            Widget_Quick_Access.updateForced(context);

        } catch (Exception e) {
            // Any failure is only printed, and the receiver returns normally.
            e.printStackTrace();
        }
    }

    /**
     * The alarm time comes from nextEventTime; with no event it falls back to
     * DateUtils.getDateTime(2, "H"), and any past time is moved to DateUtils.getDateTime(1) with
     * seconds cleared. Caller extras go first, so the "from" and "event" keys always hold this
     * call's values.
     */
    public static void setAlarmClock(Context context, String from, Bundle extras) {
        DateUtils.mContext = DateUtils.mContext == null ? context : DateUtils.mContext;
        try {
            String msg = from + "\n";

            // alarms before this time are set as an alarm clock
            Date alarmClockLimit = DateUtils.getDateTime(12);
            DateUtils.getDateTime(15);
            // Never null: nextEventTime creates its EventInfo before its try block, so a missing
            // event shows up as when == null.
            EventInfo eventInfo = nextEventTime(context);

            Date eventTime, alarmTime, myRequestTime;

            eventTime = eventInfo.when;

            if (eventTime != null) {
                // An event already due, such as a pending share that returns the current time, is
                // moved forward to DateUtils.getDateTime(1) instead of being scheduled in the
                // past.
                eventTime = DateUtils.clearSec(eventTime.before(DateUtils.getDateTime()) ? DateUtils.getDateTime(1) : eventTime);
                alarmTime = eventTime;
            } else {
                alarmTime = DateUtils.getDateTime(2, "H");
            }
            // The same past-time check runs again so the fallback time also obeys it; for an event
            // time already adjusted above, it changes nothing.
            alarmTime = DateUtils.clearSec(alarmTime.before(DateUtils.getDateTime()) ? DateUtils.getDateTime(1) : alarmTime);

            myRequestTime = alarmTime;

            msg += "EI:" + ((eventInfo.when == null) ? "null" : (eventInfo.event + " @" + DateUtils.getLocalDateTime(eventInfo.when, true))) + "\n";
            msg += "A:" + DateUtils.getLocalDateTime(alarmTime, true) + "\n";
            msg += "E:" + ((eventTime != null) ? DateUtils.getLocalDateTime(eventTime, true) : "null") + "\n";

            Intent alarms = new Intent(context, Alarm_Receiver.class);
            alarms.setAction(ACTION_ALARMS);
            if (extras != null) alarms.putExtras(extras);
            alarms.putExtra("from", from);
            // onReceive reads this label back for its log line.
            alarms.putExtra("event", eventInfo.event);

            // With the same request code, intent action and target, FLAG_UPDATE_CURRENT reuses the
            // existing PendingIntent and swaps in the new extras, and AlarmManager replaces any
            // alarm already set for it.
            PendingIntent eventAlarm = PendingIntent.getBroadcast(context.getApplicationContext(),
                    R_ACTION_ALARMS, alarms, PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

            // Only alarms earlier than alarmClockLimit are registered as alarm clocks; later ones
            // always take the setExact or set path.
            if (alarmTime.before(alarmClockLimit)) {

                if (PermissionManager.is21()) {

                    // The system uses this intent when the user taps the shown alarm-clock info,
                    // and it opens Activity_Begin; getActivity and getBroadcast give distinct
                    // PendingIntents even though both use R_ACTION_ALARMS.
                    Intent showAlarms = new Intent(context.getApplicationContext(), Activity_Begin.class);
                    showAlarms.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    PendingIntent showEventAlarm = PendingIntent.getActivity(
                            context.getApplicationContext(),
                            R_ACTION_ALARMS,
                            showAlarms,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    // AlarmManager.setAlarmClock and AlarmClockInfo need API level 21.
                    alarmManager.setAlarmClock(
                            new AlarmManager.AlarmClockInfo(myRequestTime.getTime(), showEventAlarm),
                            eventAlarm);

                    msg += "CLOCK\n";

                } else if (PermissionManager.is19()) {
                    // RTC_WAKEUP wakes a sleeping device to deliver the broadcast.
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, myRequestTime.getTime(), eventAlarm);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, myRequestTime.getTime(), eventAlarm);
                }
            } else {
                // setExact asks for delivery at the exact time; the other branch falls back to
                // plain set.
                if (PermissionManager.is19()) {
                    alarmManager.setExact(AlarmManager.RTC_WAKEUP, myRequestTime.getTime(), eventAlarm);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, myRequestTime.getTime(), eventAlarm);
                }
            }
            LogHelper.log(msg, "Alarm_ReceiverOUT");

        } catch (Exception e) {
            // On failure, the exception is only logged and this call registers nothing new.
            Log.e("setAlarmClock", e.toString());
        }
    }

    /**
     * Returns the text after the last dot: "a.b.c" gives "c", "abc." gives "", and a name with no
     * dot comes back unchanged. A null name makes contains throw, which is caught, and null is
     * returned.
     */
    public static String getActionFile(String fileName) {
        try {
            if (fileName.contains(".")) {
                return fileName.substring(fileName.lastIndexOf(".") + 1);
            }
        } catch (Exception e) {
            Log.e("getActionFile", e.toString());
        }
        return fileName;
    }


    /**
     * Holds the best candidate so far: a label naming its source and its date, which stay "" and
     * null until a source gives a time.
     */
    private static class EventInfo {
        public String event = "";
        public Date when = null;
    }

    /**
     * Sources are checked in this order, and on equal times the later source wins, so SILENT and
     * CLOCK both at the same minute yield CLOCK. An exception from a getter that does not catch
     * its own errors skips every later source but keeps the best found so far. A silent-mode check
     * can clear an expired window and call setAlarmClock from inside this pass; the cleared
     * preference stops that nested pass from doing the same again.
     */
    public static EventInfo nextEventTime(Context context) {
        EventInfo eventInfo = new EventInfo();
        try {

            Date eventTime;

            eventTime = getTime_SilentMode(context);
            validateNextEvent(eventInfo, eventTime, "SILENT");

            eventTime = getTime_PhoneMode(context);
            validateNextEvent(eventInfo, eventTime, "PHONE");

            eventTime = getTime_Reminders(context);
            validateNextEvent(eventInfo, eventTime, "REMINDER");

            eventTime = getTime_SpeakingClock(context);
            validateNextEvent(eventInfo, eventTime, "CLOCK");

            eventTime = getTime_Location(context);
            validateNextEvent(eventInfo, eventTime, "LOCATION");

            eventTime = getTime_BackupLocal(context, "data");
            validateNextEvent(eventInfo, eventTime, "BACKUP_LOCAL");

            eventTime = getTime_BackupLocal(context, "contact");
            validateNextEvent(eventInfo, eventTime, "BACKUP_C_LOCAL");

            eventTime = getTime_BackupCloud(context, "data");
            validateNextEvent(eventInfo, eventTime, "BACKUP_CLOUD");

            eventTime = getTime_BackupCloud(context, "contact");
            validateNextEvent(eventInfo, eventTime, "BACKUP_C_CLOUD");

            eventTime = getTime_Indexing(context);
            validateNextEvent(eventInfo, eventTime, "INDEXING");

            eventTime = getTime_ScribbleShare(context);
            validateNextEvent(eventInfo, eventTime, "SCRIBBLE_SHARE");

            eventTime = getTime_ShoppingListShare(context);
            validateNextEvent(eventInfo, eventTime, "SHOPPINGLIST_SHARE");

        } catch (Exception e) {
            Log.e("nextEventTime", e.toString());
        }
        return eventInfo;
    }

    /**
     * Null times are ignored. A candidate replaces the current one unless it is strictly later,
     * which is why ties go to the most recent caller.
     */
    public static void validateNextEvent(EventInfo eventInfo, Date eventTime, String event) {
        try {
            if (eventTime != null) {
                if (eventInfo.when != null)
                    if (eventTime.after(eventInfo.when)) return;
                eventInfo.when = eventTime;
                eventInfo.event = event;
            }
        } catch (Exception skip) {

        }
    }

    public static Date getTime_SilentMode(Context context) {
        // active silent mode: next event is its end
        if (isSilentModeActive(context)) return getSilentTill(context);
        // upcoming silent mode: next event is its start
        if (isSilentModeFuture(context)) return getSilentFrom(context);
        // Null when no silent window is set or the stored window has already ended.
        return null;
    }

    /**
     * An active mode yields its FORCE_TO end. A future mode yields FORCE_FROM, or FORCE_FROM moved
     * back by ALERT_BEFORE in "M" units when an alert is set and ALERT_SHOWN is still "F": with
     * ALERT_BEFORE 10 this is addDateTime(FORCE_FROM, -10, "M"). If a mode is active but
     * getActiveMode returns null, the future branch is skipped and null is returned.
     */
    public static Date getTime_PhoneMode(Context context) {

        if (PhoneModes.isPhoneModeActive(context)) {
            PhoneModes.Record mRecord = PhoneModes.getActiveMode(context);
            if (mRecord != null) return DateUtils.getDateTime(mRecord.FORCE_TO);
        } else if (PhoneModes.isPhoneModeFuture(context)) {
            PhoneModes.Record mRecord = PhoneModes.getFutureMode(context);
            if (mRecord != null) {
                if ((mRecord.ALERT_BEFORE > 0) && "F".equals(mRecord.ALERT_SHOWN)) {
                    return DateUtils.addDateTime(mRecord.FORCE_FROM, mRecord.ALERT_BEFORE * -1, "M");
                } else {
                    return DateUtils.getDateTime(mRecord.FORCE_FROM);
                }
            }
        }

        return null;
    }

    public static Date getTime_Reminders(Context context) {
        // Reminders are dropped from scheduling while silent mode is active with SILENT_MODE_WHAT
        // set to BOTH or JA.
        return isSilentModeActiveAJA(context) ? null : Reminder.getNextReminderTime(context, true);
    }

    /**
     * Inside the speaking period, the stored SPEAK_NEXT_TIME is reused unless it is empty or
     * earlier than DateUtils.getDateTime(-3); outside the period it is recomputed and stored on
     * every call. Silent mode covering the clock, or a clock that is not speakable, gives null.
     */
    public static Date getTime_SpeakingClock(Context context) {
        try {
            if (isSilentModeActiveSC(context)) return null;
            SpeakingClock sc = new SpeakingClock(context);
            if (!sc.isSpeakable()) return null;
            String nextTime = Pref.init(context).getString("SPEAK_NEXT_TIME", "");

            if (sc.isInPeriod()) {
                if ((nextTime == null) || nextTime.equals("") || DateUtils.getDateTime(nextTime).before(DateUtils.getDateTime(-3))) {
                    nextTime = DateUtils.getDateTimeStr(sc.getNextSpeakingTime());
                    Pref.init(context).setString("SPEAK_NEXT_TIME", nextTime);
                }
            } else {
                nextTime = DateUtils.getDateTimeStr(sc.getNextSpeakingTime());
                Pref.init(context).setString("SPEAK_NEXT_TIME", nextTime);
            }

            return ((nextTime != null) && !nextTime.equals("")) ? DateUtils.getDateTime(nextTime) : null;

        } catch (Exception e) {
            Log.e("getTime_SpeakingClock", e.toString());
        }
        return null;
    }

    public static Date getTime_Location(Context context) {
        return LocationService.getNextTime(context);
    }

    /**
     * SILENT_MODE-style settings: BACKUP_MODE defaults to "D", so local backup is scheduled unless
     * the mode is "N". type picks the data or contact key set through PrefKey.getBy.
     */
    public static Date getTime_BackupLocal(Context context, String type) {
        try {
            SQLiteDatabase Db = ActivityEx.createDb(context);
            Settings mSetting = new Settings(context, Db);
            Preference_BackupRestoreMain.PrefKey.PrefKeyName mPref =
                    Preference_BackupRestoreMain.PrefKey.getBy(type);
            String backupMode = mSetting.getSetting(mPref.BACKUP_MODE, "D");
            if (backupMode.equals("N")) return null;
            return Backup_Main.getNextBackupTime(context, "N", mPref.BACKUP_NEXT_TIME);

        } catch (Exception e) {
            Log.e("getTime_BackupLocal", e.toString());
        }

        return null;
    }

    /**
     * Unlike the local check, the cloud mode defaults to "N", so cloud backup adds a time only
     * when a mode other than "N" or "X" is stored.
     */
    public static Date getTime_BackupCloud(Context context, String type) {
        try {
            SQLiteDatabase Db = ActivityEx.createDb(context);
            Settings mSetting = new Settings(context, Db);
            Preference_BackupRestoreMain.PrefKey.PrefKeyName mPref =
                    Preference_BackupRestoreMain.PrefKey.getBy(type);
            String backupMode = mSetting.getSetting(mPref.BACKUP_MODE_CLOUD, "N");
            if (backupMode.equals("N") || backupMode.equals("X")) return null;
            return Backup_Main.getNextBackupTime(context, "N", mPref.BACKUP_NEXT_TIME_CLOUD);

        } catch (Exception e) {
            Log.e("getTime_BackupCloud", e.toString());
        }

        return null;
    }

    /**
     * Always tomorrow at 03:00:00.000 local time, so any pass of nextEventTime that gets this far
     * has a non-null candidate. The two-hour fallback in setAlarmClock is therefore used only when
     * an earlier source throws.
     */
    public static Date getTime_Indexing(Context context) {
        try {
            Calendar mCal = Calendar.getInstance();
            mCal.add(Calendar.DATE, 1);
            mCal.set(Calendar.HOUR_OF_DAY, 3);
            mCal.set(Calendar.MINUTE, 0);
            mCal.set(Calendar.SECOND, 0);
            mCal.set(Calendar.MILLISECOND, 0);
            return mCal.getTime();
        } catch (Exception e) {
            Log.e("getTime_Indexing", e.toString());
            return null;
        }
    }

    public static Date getTime_ScribbleShare(Context context) {
        try {
            // Creates the shared ActivityEx.Db only when it is still null, and reuses it
            // afterwards.
            ActivityEx.Db = ActivityEx.Db == null ? ActivityEx.createDb(context) : ActivityEx.Db;
            Table_SharedScribbles sh = new Table_SharedScribbles(context, ActivityEx.Db);
            ArrayList<Table_SharedScribbles> notes = sh.getAll(true);
            // With any rows from getAll(true), the current time is returned, and setAlarmClock
            // then pushes it to DateUtils.getDateTime(1), so pending shares fire almost at once.
            if ((notes == null) || (notes.size() == 0)) return null;
            return DateUtils.getDateTime();
        } catch (Exception e) {
            Log.e("getTime_ScribbleShare", e.toString());
            return null;
        }
    }

    /**
     * Same logic as the scribble check, applied to shared shopping lists.
     */
    public static Date getTime_ShoppingListShare(Context context) {
        try {
            ActivityEx.Db = ActivityEx.Db == null ? ActivityEx.createDb(context) : ActivityEx.Db;
            Table_SharedShoppingList sh = new Table_SharedShoppingList(context, ActivityEx.Db);
            ArrayList<Table_SharedShoppingList> shoppingList = sh.getAll(true);
            if ((shoppingList == null) || (shoppingList.size() == 0)) return null;
            return DateUtils.getDateTime();
        } catch (Exception e) {
            Log.e("getTime_ShoppingListShare", e.toString());
            return null;
        }
    }

    /**
     * Active means strictly between the from and till times, so a time equal to either bound
     * counts as inactive. A window whose end has passed, or whose from or till is missing, is
     * cancelled with updateAlarm true, which also re-arms the alarm. A window that has not started
     * yet is left in place.
     */
    public static boolean isSilentModeActive(Context context) {
        if (Pref.init(context).getBoolean("SILENT_MODE_ACTIVE", false)) {
            Date now = DateUtils.getDateTime();
            Date silentFrom = getSilentFrom(context);
            Date silentTill = getSilentTill(context);


            if ((silentFrom != null) && (silentTill != null)) {
                if (now.after(silentFrom) && now.before(silentTill)) {
                    return true;
                } else {
                    if (now.after(silentTill)) cancelSilentMode(context, true, false);
                    return false;
                }
            } else {
                cancelSilentMode(context, true, false);
            }
        }

        return false;
    }

    /**
     * Future means the start is still ahead; the same cleanup as isSilentModeActive runs for an
     * ended or incomplete window.
     */
    public static boolean isSilentModeFuture(Context context) {
        if (Pref.init(context).getBoolean("SILENT_MODE_ACTIVE", false)) {
            Date now = DateUtils.getDateTime();
            Date silentFrom = getSilentFrom(context);
            Date silentTill = getSilentTill(context);
            if ((silentFrom != null) && (silentTill != null)) {
                if (now.before(silentFrom) && now.before(silentTill)) {
                    return true;
                } else {
                    if (now.after(silentTill)) cancelSilentMode(context, true, false);
                    return false;
                }
            } else {
                cancelSilentMode(context, true, false);
            }
        }

        return false;
    }

    public static Date getSilentFrom(Context context) {
        String silentFrom = Pref.init(context).getString("SILENT_MODE_FROM", "");
        // An empty stored string gives null; anything else is parsed by DateUtils.getDateTime.
        return ((silentFrom != null) && (!silentFrom.equals(""))) ? DateUtils.getDateTime(silentFrom) : null;
    }

    public static Date getSilentTill(Context context) {
        String silentTill = Pref.init(context).getString("SILENT_MODE_TILL", "");
        return ((silentTill != null) && (!silentTill.equals(""))) ? DateUtils.getDateTime(silentTill) : null;
    }

    /**
     * Builds the localized "till" text, then the remaining time, then a slash and the configured
     * duration.
     */
    public static String getSilentStr(Context context) {
        Date silentTill = getSilentTill(context);
        String msg = Lang.getString(context, R.string.msg_silent_till, DateUtils.getLocalTime(silentTill));
        msg += ", ";
        // getRemining returns 0 when no till time is stored.
        msg += DateUtils.timeStr(getRemining(silentTill), true);
        msg += "/" + silentDurnStr(context);

        return msg;
    }

    /**
     * Returns HTML with a line break and a small section, so the caller must render it as HTML
     * rather than plain text.
     */
    public static String getSilentStrEx(Context context) {
        Date silentTill = getSilentTill(context);
        String msg = Lang.getString(context, R.string.msg_silent_mode_active);
        msg += "<br /><small>";
        msg += DateUtils.timeStr(getRemining(silentTill), true).trim();
        msg += ", " + Lang.getString(context, R.string.till, DateUtils.getLocalTime(silentTill));
        msg += "</small>";

        return msg;
    }

    /**
     * True under silent mode with BOTH or JA; failing that, true when an active phone mode has
     * JA_SILENCE_A set to "T". An exception in that check, such as getActiveMode returning null,
     * is printed and the result stays false.
     */
    public static boolean isSilentModeActiveReminder(Context context) {

        String silentWhat = silentWhat(context);
        if (silentWhat == null) silentWhat = "";

        boolean isActive = (isSilentModeActive(context) && ("BOTH".equals(silentWhat) || "JA".equals(silentWhat)));
        if (!isActive) {
            try {
                return (PhoneModes.isPhoneModeActive(context)
                        && "T".equals(PhoneModes.getActiveMode(context).JA_SILENCE_A));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isActive;
    }

    public static boolean isSilentModeActiveAJA(Context context) {

        String silentWhat = silentWhat(context);
        if (silentWhat == null) silentWhat = "";

        return (isSilentModeActive(context) && ("BOTH".equals(silentWhat) || "JA".equals(silentWhat)));
    }

    /**
     * Matches the Q variants only: BOTHQ or JAQ, but not plain BOTH.
     */
    public static boolean isSilentModeActiveQJA(Context context) {

        String silentWhat = silentWhat(context);
        if (silentWhat == null) silentWhat = "";

        return (isSilentModeActive(context) && ("BOTHQ".equals(silentWhat) || "JAQ".equals(silentWhat)));
    }

    /**
     * Speaking-clock silence accepts BOTH, BOTHQ and SC, so BOTHQ silences the clock but not the
     * checks in isSilentModeActiveAJA.
     */
    public static boolean isSilentModeActiveSC(Context context) {

        String silentWhat = silentWhat(context);
        if (silentWhat == null) silentWhat = "";

        return (isSilentModeActive(context) && ("BOTH".equals(silentWhat) || "BOTHQ".equals(silentWhat) || "SC".equals(silentWhat)));
    }

    public static String silentWhat(Context context) {
        // "BOTH" applies only when the key was never written; after cancelSilentMode the key holds
        // "", which matches none of the silence checks.
        return Pref.init(context).getString("SILENT_MODE_WHAT", "BOTH");
    }

    public static int silentDurn(Context context) {
        return Pref.init(context).getInt("SILENT_MODE_DURN", 10);
    }

    public static String silentDurnType(Context context) {
        return Pref.init(context).getString("SILENT_MODE_DURNTYPE", "M");
    }

    public static String silentDurnStr(Context context) {
        return PhoneModes.getPhoneModeDurnStr(silentDurn(context), silentDurnType(context));
    }

    /**
     * With cancelLinkedModes true, only PhoneModes.clearAllModes runs and the SILENT_MODE_*
     * preferences are not touched here. Widget refresh failures are ignored so the alarm update
     * still counts.
     */
    public static void cancelSilentMode(Context context, boolean updateAlarm, boolean cancelLinkedModes) {
        if (cancelLinkedModes) {
            PhoneModes.clearAllModes(context, ActivityEx.Db);
        } else {
            Pref.init(context).setBoolean("SILENT_MODE_ACTIVE", false);
            Pref.init(context).setInt("SILENT_MODE_DURN", 0);
            Pref.init(context).setString("SILENT_MODE_DURNTYPE", "");
            Pref.init(context).setString("SILENT_MODE_FROM", "");
            Pref.init(context).setString("SILENT_MODE_TILL", "");
            Pref.init(context).setString("SILENT_MODE_WHAT", "");
        }

        if (updateAlarm) {
            setAlarmClock(context, "cancelSilentMode", null);
            try {
                Widget_Quick_Access.updateForced(context);
            } catch (Exception skip) {

            }
        }
    }

    /**
     * Preferences are written before setAlarmClock runs, so nextEventTime already sees the new
     * window. A fromTime without a space is a time alone and gets today's date in front: "22:30"
     * becomes getDateStr() + " 22:30". The till time is from plus durn in durnType units, for
     * example addDateTime(from, 30, "M").
     */
    public static void setSilentMode(Context context, int durn, String durnType, String fromTime, String what,
                                     boolean updateAlarm, boolean cancelLinkedModes) {
        if (cancelLinkedModes) PhoneModes.clearAllModes(context, ActivityEx.Db);
        Pref.init(context).setBoolean("SILENT_MODE_ACTIVE", true);
        Pref.init(context).setInt("SILENT_MODE_DURN", durn);
        Pref.init(context).setString("SILENT_MODE_DURNTYPE", durnType);
        String fromStr = fromTime.contains(" ") ? fromTime : DateUtils.getDateStr() + " " + fromTime;
        Date from = DateUtils.clearSec(DateUtils.getDateTime(fromStr));
        Pref.init(context).setString("SILENT_MODE_FROM", DateUtils.getDateTimeStr(from));
        Date till = DateUtils.addDateTime(from, durn, durnType);
        Pref.init(context).setString("SILENT_MODE_TILL", DateUtils.getDateTimeStr(till));
        Pref.init(context).setString("SILENT_MODE_WHAT", what);

        if (updateAlarm) {
            setAlarmClock(context, "setSilentMode", null);
            try {
                Widget_Quick_Access.updateForced(context);
            } catch (Exception skip) {

            }
        }
    }

    public static void silentMode(Context context) {
        silentMode(context, false);
    }

    /**
     * forResult casts the context to ActivityEx. Any exception, including that cast failing on a
     * non-activity context, is swallowed, and nothing opens.
     */
    public static void silentMode(Context context, boolean forResult) {
        try {
            Intent intent = new Intent(context, Activity_SilentMode.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            if (forResult) {
                ((ActivityEx) context).startActivityForResult(intent, ActivityEx.REQ_SILENCE);
            } else {
                context.startActivity(intent);
            }

        } catch (Exception e) {

        }
    }

    public static long getRemining(Date to) {
        // Seconds between the given time and now, as computed by DateUtils.diffInSeconds; null
        // gives 0.
        return (to == null) ? 0 : DateUtils.diffInSeconds(to, DateUtils.getDateTime());
    }

    public static long getRunning(Date from) {
        return (from == null) ? 0 : DateUtils.diffInSeconds(from, DateUtils.getDateTime());
    }

    public static long getRunningOver(Date from) {
        // Same computation as getRunning.
        return (from == null) ? 0 : DateUtils.diffInSeconds(from, DateUtils.getDateTime());
    }

}
