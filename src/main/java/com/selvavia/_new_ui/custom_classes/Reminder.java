/*
 * Stores one reminder row of the reminders table, linked to a parent record by PID and a
 * one-letter TYPE, and holds the static routines that move reminders through their life cycle:
 * next-repeat dates, snoozing, queueing, completion, notification clean-up and message dispatch.
 * Instance methods load a row into the public fields, and save rewrites the (TYPE, PID) row from
 * them. checkForReminders runs the periodic pass: it tidies schedules, creates repeated tasks,
 * reads due rows through getRemindersQuery, posts one system notification per reminder, and hands
 * off to vibrateAndAlarm, which picks the alert surface. Most routines share the static
 * ActivityEx.Db handle, the static NOTIFICATION_ID counter and Alarm_Service.LAST_ACTION_REMINDER.
 * Their state changes finish by calling Alarm_Receiver.setAlarmClock so the next alarm is set
 * again.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.Button;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import main.java.com.selvavia._new_ui.MyApplication;
import main.java.com.selvavia._new_ui.activities.common.Activity_Call_Reminder;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Service;
import main.java.com.selvavia._new_ui.alarm_manager.Service_SMS;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogCompleted;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DialogMedication;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.NotificationAlert;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;
import main.java.com.selvavia._new_ui.custom_classes.module_classes.ToDo;
import main.java.com.selvavia._new_ui.database.Table_ContactEvents;
import main.java.com.selvavia._new_ui.database.Table_Festivals;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.database.Table_NotificationHistory;
import main.java.com.selvavia._new_ui.module_messaging.Activity_ComposeMessages;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;
import main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes.ProjectScheduleReminders;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.module_quick_reminder.Activity_QuickReminderList;
import main.java.com.selvavia._new_ui.module_reminders.Activity_ReminderAlert;
import main.java.com.selvavia._new_ui.module_reminders.Activity_ReminderWarning;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_CallsInOut;

public class Reminder extends Table {

    /**
     * Codes stored in the TYPE column. getRemindersQuery joins a different parent table on R.PID
     * for each code, so a new code also needs branches in getCaseStr and getTypesIn.
     */
    public final static String REMINDER_TYPE_SCRIBBLE = "S";
    public final static String REMINDER_TYPE_TODO = "T";
    public final static String REMINDER_TYPE_MEDICINES = "C";
    public final static String REMINDER_TYPE_FESTIVALS = "F";
    public final static String REMINDER_TYPE_MILESTONES = "M";
    public final static String REMINDER_TYPE_PROJECTS = "P";
    public final static String REMINDER_TYPE_CONTACTS = "G";
    public final static String REMINDER_TYPE_DIARY = "D";

    /**
     * Field separator for getString/setString. A field value that contains this sequence would
     * shift every later field when parsed back.
     */
    private final static String DIV = "__xx__";
    public int PID = 0;
    public boolean enabled = false;
    public boolean reminded = false;
    public boolean changed = false;
    public boolean voice_enabled = true;
    public boolean popup_enabled = true;
    public String type = REMINDER_TYPE_TODO;
    /**
     * Date-time text parsed by DateUtils; save strips the seconds before writing. SQL in this
     * class compares it as text against DateUtils.getDateTimeStr() values.
     */
    public String remindOn = "";
    /**
     * Repeat code: "N" means no repeat, and getNewDateTime handles H, D, W, M, Y and C.
     */
    public String repeatFrq = "N";
    public String msgMode = "JAM";
    public String msgAlt = "JAM";
    /**
     * Step count applied with repeatFrq, e.g. "D" with 3 moves the date three days. getNewDateTime
     * treats 0 or less as 1.
     */
    public int frqDays = 1;
    /**
     * Minutes added by snoozeReminder, floored at zero there.
     */
    public double snooze_total = 0;
    /**
     * In-memory counter that supplies IDs for notifications that have no Notification row yet.
     * Being static, it restarts from 0 whenever the class is loaded again.
     */
    public static int NOTIFICATION_ID = 0;

    /**
     * Fills a blank reminder with defaults. Only voice_enabled comes from stored state, the
     * REMINDER_VOICE_COMMAND preference, which defaults to true. open(String) uses a different
     * default for remindOn when no row matches.
     */
    public Reminder(Context context, SQLiteDatabase db) {
        super(context, db, "reminders", "ID");
        PID = 0;
        enabled = false;
        reminded = false;
        changed = false;
        type = REMINDER_TYPE_TODO;
        remindOn = DateUtils.getDateTimeStr(30);
        repeatFrq = "N";
        msgMode = "JAM";
        msgAlt = "JAM";
        frqDays = 1;
        voice_enabled = Pref.init(context).getBoolean("REMINDER_VOICE_COMMAND", true);
        popup_enabled = true;
        snooze_total = 0;
    }

    /**
     * Returns an HTML fragment for totals above zero and "" otherwise. The cast binds before the
     * multiplication, so the fraction is dropped first: 2.7 becomes 2, and 120 goes to timeAgo.
     * Any exception also yields "".
     */
    public static String snoozeTotalHtml(double snooze_total) {
        String content = "";
        try {
            if (snooze_total > 0) {
                content = "<br/><strong>Total Snooze: " + DateUtils.timeAgo((long) snooze_total * 60L) + "</strong>";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * Rebuilds a reminder from getString output. ID and PID are not part of that text, so they
     * stay as the superclass and field initialisers set them.
     */
    public Reminder(Context context, SQLiteDatabase db, String string) {
        super(context, db, "reminders", "ID");
        changed = false;
        setString(string);
    }

    public String getString() {
        String str = (enabled ? "T" : "F") + DIV;
        str += type + DIV;
        str += remindOn + DIV;
        str += repeatFrq + DIV;
        str += frqDays + DIV;
        str += (reminded ? "T" : "F") + DIV;
        str += (changed ? "T" : "F") + DIV;
        str += msgMode + DIV;
        str += msgAlt + DIV;
        str += (voice_enabled ? "T" : "F") + DIV;
        str += (popup_enabled ? "T" : "F") + DIV;
        str += snooze_total;
        return str;
    }

    /**
     * Reads fields in the same order getString writes them. Fewer than twelve parts throws
     * ArrayIndexOutOfBoundsException, and non-numeric frqDays or snooze_total text throws
     * NumberFormatException. Booleans are true only for an exact "T".
     */
    public void setString(String string) {
        String[] str = string.split(DIV);
        int index = 0;

        enabled = str[index++].equals("T");
        type = str[index++];
        remindOn = str[index++];
        repeatFrq = str[index++];
        frqDays = Integer.parseInt(str[index++]);
        reminded = str[index++].equals("T");
        changed = str[index++].equals("T");
        msgMode = str[index++];
        msgAlt = str[index++];
        voice_enabled = str[index++].equals("T");
        popup_enabled = str[index++].equals("T");
        snooze_total = Double.parseDouble(str[index++]);
    }

    /**
     * Codes come from R.array.task_repeat_val through the static ActivityEx.appContext, which must
     * already be set. Positions line up with the labels in task_repeat_str, and getRepeatStr
     * depends on that pairing.
     */
    public static ArrayList<String> getRepeats() {
        /*
        W: Weekly
        D: Daily
        H: Hourly
        M: Monthly
        Y: Yearly
        C: Custom
        */
        String[] repeats = ActivityEx.appContext.getResources().getStringArray(R.array.task_repeat_val);
        ArrayList<String> vals = new ArrayList<>();
        for (int i = 0; i < repeats.length; i++) {
            vals.add(repeats[i]);
        }
        return vals;
    }

    /**
     * An index outside the array throws IndexOutOfBoundsException.
     */
    public static String getRepeat(int index) {
        return Reminder.getRepeats().get(index);
    }

    /**
     * Returns -1 for a code missing from the resource array.
     */
    public static int getRepeatStrIndex(String repeat) {
        return getRepeats().indexOf(repeat);
    }

    public static String[] getRepeatStrList() {
        return ActivityEx.appContext.getResources().getStringArray(R.array.task_repeat_str);
    }

    public String getRepeatStr() {
        return Reminder.getRepeatStr(this.repeatFrq);
    }

    /**
     * Looks up the code's position among the codes and returns the label at the same position. A
     * code missing from the array, e.g. "X", comes back unchanged.
     */
    public static String getRepeatStr(String frq) {
        int index = Reminder.getRepeats().indexOf(frq);
        return index >= 0 ? Reminder.getRepeatStrArrayList().get(index) : frq;
    }

    /**
     * Labels matching getRepeats by position; the resource array is read again on every call.
     */
    public static ArrayList<String> getRepeatStrArrayList() {
        String[] repeats = ActivityEx.appContext.getResources().getStringArray(R.array.task_repeat_str);
        ArrayList<String> vals = new ArrayList<>();
        for (int i = 0; i < repeats.length; i++) {
            vals.add(repeats[i]);
        }
        return (vals);
    }


    /**
     * Maps an interval value to its label by shared position in reminder_interval_val and
     * reminder_interval_str. An unknown value is returned as is.
     */
    public static String getReminderIntervalStr(String intervalVal) {
        int index = Reminder.getReminderIntervals().indexOf(intervalVal);
        return (index >= 0) ? Reminder.getReminderIntervalsArrayList().get(index) : intervalVal;
    }

    public static ArrayList<String> getReminderIntervals() {
        String[] strarray = ActivityEx.appContext.getResources().getStringArray(R.array.reminder_interval_val);
        ArrayList<String> strlist = new ArrayList<String>();
        for (int i = 0; i < strarray.length; i++) {
            strlist.add(strarray[i]);
        }
        return strlist;
    }

    /**
     * An index outside the array throws IndexOutOfBoundsException.
     */
    public static String getReminderInterval(int index) {
        return Reminder.getReminderIntervals().get(index);
    }

    /**
     * Returns -1 when the value is not among the interval values.
     */
    public static int getReminderIntervalIndex(String intervalValue) {
        return Reminder.getReminderIntervals().indexOf(intervalValue);
    }

    public static String[] getReminderIntervalsList() {
        return ActivityEx.appContext.getResources().getStringArray(R.array.reminder_interval_str);
    }

    public static ArrayList<String> getReminderIntervalsArrayList() {
        String[] strarray = ActivityEx.appContext.getResources().getStringArray(R.array.reminder_interval_str);
        ArrayList<String> strlist = new ArrayList<String>();
        for (int i = 0; i < strarray.length; i++) {
            strlist.add(strarray[i]);
        }
        return strlist;
    }


    /**
     * Joins date and time with a space before parsing. If parsing or the step calculation throws,
     * the current time is returned.
     */
    public static Date getNewDateTime(String currDate, String currTime, String repeat, int repeatFrq) {
        try {
            return getNewDateTime(DateUtils.getDateTime(currDate + " " + currTime), repeat, repeatFrq);
        } catch (Exception ex) {
            Log.e("getNewDateTime", ex.toString());
            return Calendar.getInstance().getTime();
        }
    }

    /**
     * Moves the date forward by whole steps of the repeat code until it is no longer before now,
     * then returns it with seconds and milliseconds zeroed. Example with "D" and 1: a 09:00 time
     * three days ago, checked at 10:00, is pushed to yesterday and then to today 09:00, both still
     * past, and finally to tomorrow 09:00. Each recursion adds one step, and any exception yields
     * the current time.
     */
    public static Date getNewDateTime(Date currDateTime, String repeat, int repeatFrq) {
        try {
            if (repeatFrq <= 0) {
                repeatFrq = 1;
            }
            Date curr = Calendar.getInstance().getTime();
            Calendar cal = Calendar.getInstance();
            cal.setTime(currDateTime);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            switch (repeat) {
                case "H":
                    cal.add(Calendar.HOUR_OF_DAY, repeatFrq);
                    break;
                case "D":
                    cal.add(Calendar.DATE, repeatFrq);
                    break;
                case "W":
                    // Calendar.add on WEEK_OF_MONTH moves whole weeks, so a step of 2 adds
                    // fourteen days.
                    cal.add(Calendar.WEEK_OF_MONTH, repeatFrq);
                    break;
                case "M":
                    // If the next day falls in another month, the date is the last day of its
                    // month. The month-end branch keeps it at month end: for Jan 31 with step 1 it
                    // goes to Jan 1, adds two months to get Mar 1, and steps back a day to the
                    // last day of February.
                    Date tomorrow = DateUtils.addDateTime(cal.getTime(), 1, "D");
                    if (cal.get(Calendar.MONTH) != tomorrow.getMonth()) {
                        //month end date
                        cal.setTime(DateUtils.getFirstDay(cal.getTime()));
                        cal.add(Calendar.MONTH, repeatFrq + 1);
                        cal.add(Calendar.DAY_OF_MONTH, -1);
                    } else {
                        //month
                        cal.add(Calendar.MONTH, repeatFrq);
                        // getMonth is zero-based, like Calendar.MONTH. Example: November (10) plus
                        // 3 gives February (1), and (1 - 10 + 12) % 12 = 3. A step of 12 gives 0,
                        // which matches 12 % 12.
                        int diffmonths = (cal.get(Calendar.MONTH) - currDateTime.getMonth() + 12) % 12;
                        // The gap is taken modulo 12, so a step across December is not treated as
                        // an overshoot; only a gap other than the step is.
                        if (diffmonths != repeatFrq % 12) { //restore from month end
                            // Falls back to the last day of the month before the one reached.
                            cal.setTime(DateUtils.getFirstDay(cal.getTime()));
                            cal.add(Calendar.DATE, -1);
                        }
                    }
                    break;
                case "Y":
                    cal.add(Calendar.YEAR, repeatFrq);
                    break;
                case "C":
                    // Custom repeat adds days, exactly like "D".
                    cal.add(Calendar.DATE, repeatFrq);
                    break;
            }
            Date newdate = cal.getTime();
            // Recursion repeats the step until the result is at or after the moment read in that
            // call.
            if (newdate.before(curr)) {
                newdate = getNewDateTime(newdate, repeat, repeatFrq);
            }
            return newdate;
        } catch (Exception ex) {
            Log.e("getNewDateTime", ex.toString());
            return Calendar.getInstance().getTime();
        }
    }

    @Override
    public boolean open(int id) {
        // Loads by primary key. The select has no TYPE column and open(String) never reads one, so
        // the type field keeps whatever value it had.
        return open("SELECT ID,PID,REMINDER,REMIND_ON,RFRQ,RFRQDAYS,SNOOZE_TOTAL,REMINDED,MSG_MODE,MSG_TRY,VOICE_ENABLED,POPUP_ENABLED  FROM reminders WHERE ID=" +
                String.valueOf(id));
    }

    public boolean open(int pid, String type) {
        // Loads the (TYPE, PID) reminder. If several rows match, the first one the cursor returns
        // is used.
        return open("SELECT ID,TYPE,PID,REMINDER,REMIND_ON,RFRQ,RFRQDAYS,SNOOZE_TOTAL,REMINDED,MSG_MODE,MSG_TRY,VOICE_ENABLED,POPUP_ENABLED  FROM reminders WHERE TYPE='" + type + "' AND PID=" +
                String.valueOf(pid));
    }

    @Override
    public boolean open(String sql) {
        boolean blnReturn = false;
        Cursor cur = null;
        try {
            cur = Db.rawQuery(sql, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                ID = cur.getInt(cur.getColumnIndex("ID"));
                PID = cur.getInt(cur.getColumnIndex("PID"));
                enabled = cur.getString(cur.getColumnIndex("REMINDER")).equals("T") ? true : false;
                remindOn = cur.getString(cur.getColumnIndex("REMIND_ON"));
                repeatFrq = cur.getString(cur.getColumnIndex("RFRQ"));
                msgMode = cur.getString(cur.getColumnIndex("MSG_MODE"));
                msgAlt = cur.getString(cur.getColumnIndex("MSG_TRY"));
                frqDays = cur.getInt(cur.getColumnIndex("RFRQDAYS"));
                reminded = cur.getString(cur.getColumnIndex("REMINDED")).equals("T") ? true : false;
                voice_enabled = cur.getString(cur.getColumnIndex("VOICE_ENABLED")).equals("T") ? true : false;
                popup_enabled = cur.getString(cur.getColumnIndex("POPUP_ENABLED")).equals("T") ? true : false;
                snooze_total = cur.getDouble(cur.getColumnIndex("SNOOZE_TOTAL"));
                changed = false;
            } else {
                ID = 0;
                PID = 0;
                enabled = false;
                // Here remindOn defaults to DateUtils.getDateTimeStr() with no argument, unlike
                // the constructor's getDateTimeStr(30).
                remindOn = DateUtils.getDateTimeStr();
                repeatFrq = "N";
                msgMode = "JAM";
                msgAlt = "JAM";
                frqDays = 1;
                reminded = false;
                voice_enabled = Pref.init(mContext).getBoolean("REMINDER_VOICE_COMMAND", true);
                popup_enabled = true;
                snooze_total = 0;
                changed = false;
            }
            blnReturn = true;
        } catch (Exception ex) {
            sError = ex.toString();
            Log.e("Reminder.open", ex.toString());
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    // A failure while closing the cursor turns an otherwise successful load into
                    // false.
                    blnReturn = false;
                    sError = ex.toString();
                    Log.e("Reminder.open", ex.toString());
                }
        }
        return blnReturn;
    }

    public boolean save(int pid, String type) {
        // Non-forced save: REMINDED is written as "F" only for an enabled reminder that has not
        // been reminded yet.
        return save(pid, type, false);
    }

    public boolean save(int pid, String type, boolean force) {
        boolean blnReturn = false;
        try {
            if (changed) {
                Db.delete("reminders", "TYPE=? AND PID=?", new String[]{type, String.valueOf(pid)});
                if (enabled || type.equals(Reminder.REMINDER_TYPE_TODO)) {
                    ContentValues cv = new ContentValues();
                    cv.put("TYPE", type);
                    cv.put("PID", pid);
                    cv.put("REMINDER", enabled ? "T" : "F");
                    cv.put("REMIND_ON", DateUtils.clearSec(remindOn));
                    cv.put("RFRQ", repeatFrq);
                    cv.put("RFRQDAYS", frqDays);
                    cv.put("MSG_MODE", msgMode);
                    cv.put("MSG_TRY", msgAlt);
                    cv.put("VOICE_ENABLED", voice_enabled ? "T" : "F");
                    cv.put("POPUP_ENABLED", popup_enabled ? "T" : "F");
                    cv.put("SNOOZE_TOTAL", snooze_total);
                    cv.put("REMINDED", (force ? !reminded : (enabled && !reminded)) ? "F" : "T");
                    ID = (int) Db.insert("reminders", "ID", cv);
                }
            }
            Alarm_Receiver.setAlarmClock(getContext(), "save", null);
            blnReturn = true;
        } catch (Exception ex) {
            sError = ex.toString();
            Log.e("Reminder.save", ex.toString());
        }
        return blnReturn;
    }

    public static void repeatTask(Context context, int TODOID) {
        Cursor cur = null;
        try {
            cur = ActivityEx.Db.rawQuery("SELECT ID,RFRQ FROM reminders WHERE RFRQ<>'N' AND TYPE='T'  AND PID=" + TODOID +
                    "  AND PID IN (SELECT ID FROM todo_list WHERE TASK_TYPE NOT IN ('PLAN','TIMR','PLST') )", null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                String repeat = cur.getString(cur.getColumnIndex("RFRQ"));
                ToDo todo = new ToDo(context, ActivityEx.Db);
                if (todo.openToDo(TODOID)) {
                    Date taskTime = DateUtils.getDateTime(todo.record().getAsString("TASK_TIME"));
                    // When the reminder is disabled, the task time stands in as the reminder time,
                    // so both new times come out equal.
                    Date reminderTime = todo.reminder.enabled ? DateUtils.getDateTime(todo.reminder.remindOn) : taskTime;

                    Date newTaskTime = getNewDateTime(taskTime, repeat, todo.reminder.frqDays);
                    Date newReminderTime = getNewDateTime(reminderTime, repeat, todo.reminder.frqDays);

                    ContentValues cv = new ContentValues();
                    cv.put("ENTRY_TIME", DateUtils.getDateTimeStr());
                    cv.put("LAST_TIME", DateUtils.getDateTimeStr());
                    cv.put("TASK_TIME", DateUtils.getDateTimeStr(newTaskTime));
                    cv.put("TASK_NAME", todo.record().getAsString("TASK_NAME"));
                    cv.put("TASK_TYPE", todo.record().getAsString("TASK_TYPE"));
                    cv.put("TASK_NOTE", todo.record().getAsString("TASK_NOTE"));
                    cv.put("CONTACT_URI", todo.record().getAsString("CONTACT_URI"));
                    cv.put("ASSET_ID", todo.record().getAsInteger("ASSET_ID"));
                    // Every copy links to the first task of the chain: an existing positive
                    // LINK_TASK is kept, and otherwise the current task's ID is used.
                    cv.put("LINK_TASK", todo.record().getAsInteger("LINK_TASK") != null && todo.record().getAsInteger("LINK_TASK") > 0 ? todo.record().getAsInteger("LINK_TASK") : TODOID);
                    // changed must be set, since Reminder.save writes nothing unless it is. The
                    // copy counts as not yet reminded only when its reminder is enabled.
                    todo.reminder.changed = true;
                    todo.reminder.remindOn = DateUtils.clearSec(DateUtils.getDateTimeStr(newReminderTime));
                    todo.reminder.reminded = todo.reminder.enabled ? false : true;
                    todo.ID = 0;
                    todo.saveAs(cv);
                }
                ContentValues cv = new ContentValues();
                cv.put("RFRQ", "N");
                ActivityEx.Db.update("reminders", cv, "ID=?", new String[]{cur.getString(0)});
            }
        } catch (Exception ex) {
            Log.e("repeatTask", ex.toString());
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    Log.e("repeatTask", ex.toString());
                }
        }
    }

    /**
     * Snoozes every due, unqueued reminder by the SNOOZE_DURATION setting in minutes (default 10)
     * from its due time, or from now if that is already past. It passes the stored notification ID
     * when a Notification row exists and 0 otherwise, and asks for the notification to be removed.
     */
    public static void snoozePendingReminders(Context context) { //get all pending reminders
        Cursor cur = null;
        try {
            cur = ActivityEx.Db.rawQuery(getPendingRemindersQuery(context), null);
            if (cur.getCount() != 0) {
                Notification notification = new Notification(context, ActivityEx.Db);

                Settings st = new Settings(context, ActivityEx.Db);
                int SNOOZE_DURATION = st.getSettingInt("SNOOZE_DURATION", 10);

                int RID;
                String type = "";
                while (cur.moveToNext()) {
                    RID = cur.getInt(cur.getColumnIndex("RID"));
                    type = cur.getString(cur.getColumnIndex("TYPE"));
                    snoozeReminder(context, RID, type, false, "M", SNOOZE_DURATION, "", (notification.get(type, RID) ? notification.NID : 0), true);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
        }
    }

    public static void snoozeReminder(Context context, int RID, String type, boolean exact, String unit, int duration, String exactTime, int NID, boolean removeNotification) {
        // Same as the full overload with autoMoveReminder true.
        snoozeReminder(context, RID, type, exact, unit, duration, exactTime, NID, removeNotification, true);
    }

    /**
     * Acts only on a row with REMINDED='F'; an empty type matches any type. The new time is
     * exactTime when exact is set, otherwise duration units added to the stored time, or to now if
     * the stored time has passed. Example with 10 "M": due 10:00 and snoozed at 10:25 gives 10:35,
     * while due 11:00 gives 11:10. hideNotification runs even when no row matched.
     */
    public static void snoozeReminder(Context context, int RID, String type, boolean exact, String unit, int duration, String exactTime, int NID, boolean removeNotification, boolean autoMoveReminder) {
        Cursor cur = null;
        try {
            cur = ActivityEx.Db.rawQuery("SELECT PID,REMIND_ON,SNOOZE_TOTAL FROM reminders WHERE REMINDED='F' " + (type.isEmpty() ? "" : " AND TYPE='" + type + "' ") + " AND ID=" + RID, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                double prev_snooze_total = cur.getDouble(cur.getColumnIndex("SNOOZE_TOTAL"));
                ContentValues cv = new ContentValues();

                Date remindOn = DateUtils.getDateTime(cur.getString(cur.getColumnIndex("REMIND_ON")));
                Date curDate = DateUtils.getDateTime();
                Date remindOnDate = exact ? DateUtils.getDateTime(exactTime) :
                        DateUtils.addDateTime(DateUtils.getDateTimeStr(!remindOn.before(DateUtils.getDateTime()) ? remindOn : curDate), duration, unit);

                String dateTimeStr = DateUtils.getDateTimeStr(remindOnDate);
                // The gap between new and old times is added to SNOOZE_TOTAL, and a total that
                // would go below zero is stored as 0.
                long minutesDiff = DateUtils.diffInMinutes(remindOnDate, remindOn);
                prev_snooze_total += minutesDiff;
                if (prev_snooze_total < 0) {
                    prev_snooze_total = 0;
                }
                cv.put("REMIND_ON", DateUtils.clearSec(dateTimeStr));
                cv.put("SNOOZE_TOTAL", prev_snooze_total);
                cv.put("REMINDED", "F");
                ActivityEx.Db.update("reminders", cv, " ID=" + RID + (type.isEmpty() ? "" : " AND TYPE='" + type + "' "), null);

                // Removes any reminder_q entry, so the reminder can appear again in pending
                // queries, which require Q.ID IS NULL.
                moveReminder(context, RID, type, false, removeNotification);

                Table_Festivals.updateLocal(ActivityEx.Db, RID);
                // Batch snoozes pass false here. They skip this extra alarm call and keep the
                // missed-reminders list, though moveReminder has already set the alarm once.
                if (autoMoveReminder) {
                    Alarm_Receiver.setAlarmClock(context, "snoozeReminder", null);
                    NotificationAlert.removeMissedReminderIDFromList(context, RID);
                }
            }
        } catch (Exception ex) {
            Log.e("snoozeReminder", ex.toString());
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    Log.e("snoozeReminder", ex.toString());
                }
        }
        hideNotification(context, RID, type, NID, removeNotification);
    }

    /**
     * IDs is a comma-separated list; spaces around items are trimmed, so the ", " lists built in
     * checkForReminders work. The target time is computed once, so every reminder gets the same
     * exact time. NID 0 with removeNotification false only resets existing notification rows. An
     * item that is not a number ends the loop, and later IDs are not snoozed.
     */
    public static void snoozeReminders(Context context, String IDs, int durationInMinutes) {
        try {
            String dateTimeStr = DateUtils.getDateTimeStr(durationInMinutes);
            String[] list_of_strings = IDs.split(",");
            for (String item : list_of_strings) {
                snoozeReminder(context, Integer.parseInt(item.trim()), "", true, "M", 10, dateTimeStr, 0, false, false);
            }
        } catch (Exception ex) {
            Log.e("snoozeReminders", ex.toString());
        }
    }


    /**
     * With insert, the reminder is added to reminder_q, which takes it out of the pending and
     * next-time queries. Without insert, any existing queue row is deleted. The alarm and festival
     * data are then updated, and the notification is hidden or reset.
     */
    public static void moveReminder(Context context, int RID, String type, boolean insert, boolean removeNotif) {
        try {
            ReminderQ reminderq = new ReminderQ(context, ActivityEx.Db);
            reminderq.openByID(RID);
            if (insert) {
                reminderq.record.REMINDER_ID = RID;
                reminderq.record.REMINDER_SRC = type;
                reminderq.save();
            } else if (reminderq.record.ID > 0) {
                reminderq.delete();
            }

            Alarm_Receiver.setAlarmClock(context, "snoozeReminder", null);
            Table_Festivals.updateLocal(ActivityEx.Db, RID);
        } catch (Exception ex) {
            Log.e("snoozeReminder", ex.toString());
        }
        hideNotification(context, RID, type, 0, removeNotif);
    }

    public static void showCompleteDialog(Context context, int PID, int RID, String title, String type, String taskType, String notes, Runnable runnable) {
        if (TextUtils.equals((REMINDER_TYPE_TODO), type)) {
            DialogCompleted.show(context, title, type, taskType, notes, (completed, notesSelected, repeatOffered, repeatSelected, date, time, completedNotes) -> {
                if (completed) {
                    if (repeatOffered) {
                        ToDo.repeatATimerTodo(context, PID, notesSelected, repeatSelected, date, time, completedNotes);
                    } else {
                        updateCompleted(context, RID, type, 0, true, notesSelected, completedNotes);
                    }
                    if (runnable != null)
                        runnable.run();
                }
            });
        } else if (TextUtils.equals((REMINDER_TYPE_MEDICINES), type)) {
            DialogMedication.show(context, title, PID, (completed, description) -> {
                if (completed) {
                    updateCompleted(context, RID, type, 0, true, true, description);
                    if (runnable != null)
                        runnable.run();
                }
            });
        } else {
            updateCompleted(context, RID, type, 0, true, false, "");
            if (runnable != null)
                runnable.run();
        }
    }

    public static void updateCompleted(Context context, int ID, String type, int NID, boolean completed, boolean saveLog, String description) {
        Cursor cur = null;
        try {
            cur = ActivityEx.Db.rawQuery("SELECT PID,REMINDER,REMIND_ON,RFRQ,RFRQDAYS,REMINDED FROM reminders WHERE TYPE='" + type + "' AND ID=" + ID, null);
            if (cur.getCount() > 0) {
                cur.moveToFirst();
                int pid = cur.getInt(cur.getColumnIndex("PID"));
                boolean repeat = false;

                ContentValues cv = new ContentValues();
                if (completed) {
                    if (TextUtils.equals((REMINDER_TYPE_CONTACTS), type)) {
                        String alertDate = Table_ContactEvents.getEventAlertDate(ActivityEx.Db, cur.getInt(cur.getColumnIndex("PID")));
                        Date remindOnDate = DateUtils.getDateTime(TextUtils.isEmpty(alertDate) ? cur.getString(cur.getColumnIndex("REMIND_ON")) : alertDate);
                        cv.put("REMINDED", "F");
                        // Example: an alert date of 9:00 on a given day becomes 9:00 on the same
                        // date one year later, and REMINDED stays 'F'.
                        cv.put("REMIND_ON", DateUtils.getDateTimeStr(DateUtils.addDateTime(remindOnDate, 1, "Y")));
                    } else {
                        cv.put("REMINDED", "T");
                    }
                    repeat = !cur.getString(cur.getColumnIndex("RFRQ")).equals("N");
                } else {
                    cv.put("REMINDED", "F");
                }

                ActivityEx.Db.update("reminders", cv, " TYPE='" + type + "' AND ID=" + String.valueOf(ID), null);

                if (type.equals("T") && repeat) {
                    Reminder.repeatTask(context, pid);
                }

                Reminder.saveToMyLog(context, saveLog, type, pid, description);

                new ReminderQ(context, ActivityEx.Db).deleteBy(ID);

                Alarm_Receiver.setAlarmClock(context, "updateCompleted", null);
                Table_Festivals.updateLocal(ActivityEx.Db, ID);
            }
        } catch (Exception ex) {
            Log.e("updateCompleted", ex.toString());
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    Log.e("updateCompleted", ex.toString());
                }
        }
        hideNotification(context, ID, type, NID, true);
    }

    /**
     * Writes a MyLogs entry only when saveLog is true. Medicine reminders log the schedule number and
     * the description; other types log the task name, its local time, and the description or, when
     * that is empty, the task note.
     */
    public static void saveToMyLog(Context context, boolean saveLog, String type, int pid, String description) {
        if (saveLog)
            try {
                MyLogs mylog = new MyLogs(context, ActivityEx.Db);
                mylog.record.clear();
                if (type.equals(Reminder.REMINDER_TYPE_MEDICINES)) {
                    // The log name carries the schedule's medicine_no, e.g. "Medicine Schedule:
                    // #3".
                    Table_MedicineSchedules item = Table_MedicineSchedules.get(ActivityEx.Db, pid);
                    mylog.record.clear();
                    mylog.record.PTYPE = "MEDI";
                    mylog.record.TRN_TYPE = "MEDI";
                    mylog.record.TRN_NAME = "Medicine Schedule: #" + item.getFieldInt("medicine_no");
                    mylog.record.TRN_DESC = description;
                } else {
                    ToDo todo = new ToDo(context, ActivityEx.Db);
                    todo.openToDo(pid);
                    mylog.record.PTYPE = "TODO";
                    mylog.record.TRN_TYPE = "TODO";
                    mylog.record.TRN_NAME = todo.record().getAsString("TASK_NAME");
                    mylog.record.TRN_DESC = todo.record().getAsString("TASK_NAME") + "\n"
                            + DateUtils.getLocalDateTime(todo.record().getAsString("TASK_TIME")) + "\n"
                            + (TextUtils.isEmpty(description) ? todo.record().getAsString("TASK_NOTE") : description); // get local time
                }

                // A single timestamp fills TRN_DATE, ENTRY_TIME and LAST_TIME, so all three match.
                String entryTime = DateUtils.getDateTimeStr();
                mylog.record.PID = pid;
                mylog.record.TRN_DATE = entryTime;
                mylog.record.ENTRY_TIME = entryTime;
                mylog.record.LAST_TIME = entryTime;
                mylog.record.LAST_VIEW = "";
                mylog.save();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
    }

    public static int getRemindersCountOn(SQLiteDatabase Db, String date) {
        int count = 0;
        Cursor cur = null;
        try {
            cur = Db.rawQuery("SELECT * FROM reminders R " +
                    " LEFT JOIN todo_list T ON T.ID=R.PID AND R.TYPE='T' " +
                    " LEFT JOIN reminder_q Q ON Q.REMINDER_ID=R.ID " +
                    " WHERE (Q.ID IS NULL) AND (R.REMINDER='T' OR T.TASK_TYPE='SMS') AND R.REMINDED='F' " +
                    " AND DATE(R.REMIND_ON)='" + date + "'", null);
            if (cur == null) return 0;
            count = cur.getCount();
        } catch (Exception ex) {
            Log.e("getRemindersCountOn", ex.toString(), ex);
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    count = 0;
                    Log.e("getRemindersCountOn", ex.toString(), ex);
                }
        }
        return count;
    }

    public static ArrayList<ContentValues> getRemindersIn(Context mContext, SQLiteDatabase Db, String fromDate, String toDate) {
        ArrayList<ContentValues> EventList = new ArrayList<>();
        Cursor cur = null;
        try {
            cur = Db.rawQuery(getRemindersQuery(mContext, " AND CASE T.TASK_TYPE WHEN 'PLAN' THEN R.RFRQ='D' ELSE (DATE(R.REMIND_ON) BETWEEN '" + (fromDate) + "'" + " AND '" + (toDate) + "' ) END ", true, true), null);
            if (cur == null) return EventList;
            EventList = Http.cursorToContentValuesList(cur);
        } catch (Exception ex) {
            Log.e("getRemindersIn", ex.toString(), ex);
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    Log.e("getRemindersIn", ex.toString(), ex);
                }
        }
        return EventList;
    }


    /**
     * With a Notification row for (type, RID), the system notification under the stored ID is
     * cancelled and the row deleted, or, when removeNotification is false, the row is only reset.
     * Without a row, the NID argument is cancelled directly when it is zero or more and removal is
     * requested.
     */
    public static void hideNotification(Context context, int RID, String type, int NID, boolean removeNotification) {
        try {
            Notification notification = new Notification(context, ActivityEx.Db);
            boolean found = notification.get(type, RID);
            if (found) {
                if (removeNotification) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(notification.NID);
                    notification.remove();
                } else {
                    notification.reset();
                }
            } else if (NID >= 0 && removeNotification) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(NID);
            }
        } catch (Exception ex) {
            Log.e("hideNotification", ex.toString(), ex);
        }
    }

    public static Date getNextReminderTime(Context context) {
        // Non-null variant: falls back to DateUtils.getDateTime(1) when nothing is found.
        return getNextReminderTime(context, false);
    }

    public static Date getNextReminderTime(Context context, boolean returnNull) {
        Date nextTime = null;
        if (!returnNull)
            nextTime = DateUtils.getDateTime(1);
        Cursor cur = null;
        try {
            SQLiteDatabase Db = ActivityEx.createDb(context);
            Date messageTime = nextTime;
            cur = Db.rawQuery("SELECT * FROM messaging_messages WHERE MSG_STATUS='P' ORDER BY MSG_TIME ASC LIMIT 1", null);
            if (cur != null && cur.getCount() > 0) {
                if (cur.moveToFirst())
                    messageTime = DateUtils.getDateTime(2);
            }
            if (cur != null) cur.close();
            cur = null;

            //check for reminders
            Date reminderTime = null;
            // The ordering compares text, so it is chronological only while every stored time uses
            // the same year-first, fixed-width format.
            cur = Db.rawQuery("SELECT (CASE R.REMINDER WHEN 'T' THEN R.REMIND_ON ELSE T.TASK_TIME END) REMIND_ON,TYPE FROM reminders R " +
                    "LEFT JOIN todo_list T ON T.ID=R.PID AND R.TYPE='T' " +
                    "LEFT JOIN reminder_q Q ON Q.REMINDER_ID=R.ID  WHERE (Q.ID IS NULL) AND (R.REMINDER='T' OR T.TASK_TYPE='SMS') AND REMINDED='F' " +
                    "ORDER BY (CASE R.REMINDER WHEN 'T' THEN R.REMIND_ON ELSE T.TASK_TIME END) ASC", null);
            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                String remind_on = cur.getString(0);
                reminderTime = DateUtils.getDateTime(remind_on);
                String type = cur.getString(1);
                // A milestone reminder that falls in the night window is moved by getSkipTime to a
                // later wake-up time.
                if (type.equals(Reminder.REMINDER_TYPE_MILESTONES) && skipMMAlert(reminderTime)) {
                    reminderTime = getSkipTime(reminderTime);
                }
            } else if (!returnNull)
                reminderTime = DateUtils.getDateTime(1);
            if (cur != null) cur.close();
            cur = null;


            if (messageTime == null && reminderTime == null) return nextTime;
            if (messageTime != null && reminderTime == null) return messageTime;
            if (messageTime == null)
                return reminderTime;
            if (messageTime.before(reminderTime)) {
                return messageTime;
            } else {
                return reminderTime;
            }

        } catch (Exception ex) {
            Log.e("getNextReminderTime", ex.toString());
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                }
        }
        return nextTime;
    }

    /**
     * Runs only when ActivityEx.isAppJA is false. The first pass trims schedule reminder rows, and
     * the second recomputes schedule statuses from today's date.
     */
    public static void removeInvalidReminders(Context context) {
        if (!ActivityEx.isAppJA(context)) {
            SQLiteDatabase Db = ActivityEx.createDb(context);

            Cursor cur = null;
            try {
                cur = Db.rawQuery("SELECT ID FROM " + DatabaseMM.TBL_PROJECT_SCHEDULE + " WHERE ID IN " +
                        "(SELECT SR.SID FROM " + DatabaseMM.TBL_PROJECT_SCHEDULE_REMINDER + " SR " +
                        "INNER JOIN " + DatabaseMM.TBL_DATA_REMINDER + " R ON R.PID=SR.ID AND R.TYPE='M')", null);
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        ProjectScheduleReminders sr = new ProjectScheduleReminders(context, Db);
                        while (cur.moveToNext()) {
                            Cursor cur2 = null;
                            try {
                                cur2 = Db.rawQuery("SELECT SR.ID FROM " + DatabaseMM.TBL_PROJECT_SCHEDULE_REMINDER + " SR " +
                                        " INNER JOIN " + DatabaseMM.TBL_DATA_REMINDER + " R ON R.PID=SR.ID AND R.TYPE='M' " +
                                        " WHERE SR.SID=" + cur.getString(cur.getColumnIndex("ID")) + " AND R.REMIND_ON<='" + DateUtils.getDateTimeStr() + "' " +
                                        " ORDER BY R.ID", null);
                                // keep only the latest past reminder of each schedule
                                if (cur2 != null && cur2.getCount() > 1) {
                                    // Example: three due rows for one schedule, in R.ID order,
                                    // delete positions 0 and 1 and keep position 2.
                                    for (int i = 0; i < cur2.getCount() - 1; i++) {
                                        cur2.moveToPosition(i);
                                        sr.delete(cur2.getInt(cur2.getColumnIndex("ID")));
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e("removeInvalidReminders.item", ex.toString());
                            } finally {
                                if (cur2 != null)
                                    try {
                                        cur2.close();
                                    } catch (Exception ex) {
                                        Log.e("removeInvalidReminders.item", ex.toString());
                                    }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                Log.e("removeInvalidReminders", ex.toString());
            } finally {
                if (cur != null)
                    try {
                        cur.close();
                    } catch (Exception ex) {
                        Log.e("removeInvalidReminders", ex.toString());
                    }
            }

            Date curr = DateUtils.getDate();
            String currentDate = DateUtils.getDateStr();
            cur = null;
            try {
                // The Failed pass has to run first, because the NoData pass below marks every
                // remaining schedule that is past its end date and neither Completed nor Failed.
                cur = Db.rawQuery("SELECT ID,END_DATE,FAILURE_AFTER_TYPE,FAILURE_AFTER FROM " + DatabaseMM.TBL_PROJECT_SCHEDULE + " " +
                        "WHERE SCHEDULE_STATUS NOT IN ('Completed','NoData') " +
                        " AND DATE(END_DATE)<DATE('" + currentDate + "') AND FAILURE_AFTER>=0 ", null);
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("SCHEDULE_STATUS", "Failed");
                        while (cur.moveToNext()) {
                            // A schedule fails once now is past END_DATE plus FAILURE_AFTER units
                            // of FAILURE_AFTER_TYPE, e.g. 2 "D" after its end date. Until then,
                            // the next pass marks it NoData.
                            if (curr.after(DateUtils.addDateTime(cur.getString(cur.getColumnIndex("END_DATE")), cur.getInt(cur.getColumnIndex("FAILURE_AFTER")), cur.getString(cur.getColumnIndex("FAILURE_AFTER_TYPE"))))) {
                                Db.update(DatabaseMM.TBL_PROJECT_SCHEDULE, cv, "ID=" + cur.getString(cur.getColumnIndex("ID")), null);
                            }
                        }
                    }
                }
                if (cur != null) {
                    cur.close();
                    cur = null;
                }

                cur = Db.rawQuery("SELECT ID,START_DATE,INCOMPLETE_AFTER_TYPE,INCOMPLETE_AFTER FROM " + DatabaseMM.TBL_PROJECT_SCHEDULE + " " +
                        "WHERE SCHEDULE_STATUS NOT IN ('Completed','Failed') " +
                        " AND DATE(END_DATE)<DATE('" + currentDate + "') ", null);
                if (cur != null) {
                    if (cur.getCount() > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("SCHEDULE_STATUS", "NoData");
                        while (cur.moveToNext()) {
                            Db.update(DatabaseMM.TBL_PROJECT_SCHEDULE, cv, "ID=" + cur.getString(cur.getColumnIndex("ID")), null);
                        }
                    }
                }

                if (cur != null) {
                    cur.close();
                    cur = null;
                }

                // Any schedule not Completed and without a completion date becomes Active while
                // today lies between its start and end dates, including one just set to NoData or
                // Failed whose dates still cover today.
                Db.execSQL("UPDATE " + DatabaseMM.TBL_PROJECT_SCHEDULE + " SET SCHEDULE_STATUS='Active' " +
                        " WHERE SCHEDULE_STATUS<>'Completed' AND  (COMPLETED_DATE IS NULL OR COMPLETED_DATE='') " +
                        " AND '" + currentDate + "' BETWEEN DATE(START_DATE) AND DATE(END_DATE)");

            } catch (Exception ex) {
                Log.e("removeInvalidReminders", ex.toString());
            } finally {
                if (cur != null)
                    try {
                        cur.close();
                    } catch (Exception ex) {
                        Log.e("removeInvalidReminders", ex.toString());
                    }
            }
        }
    }

    public static boolean skipMMAlert() {
        return skipMMAlert(DateUtils.getDateTime());
    }

    /**
     * True when the time is at or before 07:00 today or at or after 19:00 today. Both bounds are
     * today's, so a time tomorrow at 10:00 also counts as skipped.
     */
    public static boolean skipMMAlert(Date time) {
        Date morning = DateUtils.getDateTime(DateUtils.getDateStr() + " 07:00:00");
        Date night = DateUtils.getDateTime(DateUtils.getDateStr() + " 19:00:00");
        return !time.after(morning) || !time.before(night);
    }

    /**
     * Times before today's 07:00 move to 07:00: tomorrow's if 07:00 has already passed now,
     * today's otherwise.
     */
    public static Date getSkipTime(Date time) {
        Date morning = DateUtils.getDateTime(DateUtils.getDateStr() + " 07:00:00");
        Date curr = DateUtils.getDateTime();
        if (time.before(morning)) {
            if (morning.before(curr))
                return DateUtils.addDateTime(morning, 1, "D");
            else
                return morning;
        } else {
            //get next hour
            return DateUtils.getDateTime(60, "M");
        }
    }

    private static String getCaseStr(boolean mys, String field, String defVal) {
        String str = "";
        String mystr = "";
        switch (field) {
            case "ID":
                if (mys) {
                    mystr = " WHEN 'P' THEN SR.ID WHEN 'M' THEN MR.ID ";
                }
                str = "CASE R.TYPE WHEN 'S' THEN S.ID WHEN 'T' THEN T.ID WHEN 'C' THEN MS.id WHEN 'F' THEN F.id WHEN 'G' THEN CE.id ";
                break;
            case "CATG":
                if (mys) {
                    mystr = " WHEN 'P' THEN '' WHEN 'M' THEN '' ";
                }
                str = "CASE R.TYPE WHEN 'S' THEN C.DESCRIPTION WHEN 'T' THEN TT.DESCRIPTION WHEN 'C' THEN '' WHEN 'F' THEN F.place_name WHEN 'G' THEN 'KeepInTouch' ";
                break;
            case "TASK_TYPE":
                if (mys) {
                    mystr = " WHEN 'P' THEN '' WHEN 'M' THEN '' ";
                }
                str = "CASE R.TYPE WHEN 'S' THEN S.CATEGORY WHEN 'T' THEN T.TASK_TYPE WHEN 'C' THEN '' WHEN 'F' THEN '' WHEN 'G' THEN '' ";
                break;
            case "NAME":
                if (mys) {
                    mystr = " WHEN 'P' THEN SS.EVENT_NAME WHEN 'M' THEN MI.ITEM_NAME ";
                }
                str = "CASE R.TYPE WHEN 'S' THEN '' WHEN 'T' THEN T.TASK_NAME WHEN 'C' THEN '' WHEN 'F' THEN F.event_title WHEN 'G' THEN CE.contact_name||' '||CE.contact_number ";
                break;
            case "DESCRIPTION":
                if (mys) {
                    mystr = " WHEN 'P' THEN '' WHEN 'M' THEN '' ";
                }
                str = "CASE R.TYPE WHEN 'S' THEN S.MEMO WHEN 'T' THEN T.TASK_NOTE WHEN 'C' THEN '' WHEN 'F' THEN F.event_details WHEN 'G' THEN CE.event_name||' on '||DATE(CE.event_date) ";
                break;
            case "CONTACT_URI":
                if (mys) {
                    mystr = " WHEN 'P' THEN '' WHEN 'M' THEN '' ";
                }
                str = "CASE R.TYPE WHEN 'S' THEN '' WHEN 'T' THEN T.CONTACT_URI WHEN 'C' THEN '' WHEN 'F' THEN '' WHEN 'G' THEN '' ";
                break;
        }
        return " IFNULL(" + str + mystr + " END, '" + defVal + "') " + field;
    }

    public static String getTypesIn(boolean mys) {
        // With mys false, project and milestone reminders are filtered out entirely.
        return " AND R.TYPE IN ('S', 'T', 'C','F','G' " + (mys ? ",'M','P'" : "") + ") ";
    }

    public static String getPendingRemindersQuery(Context context) {
        // Due means REMIND_ON at or before the current date-time string, compared as text.
        return getRemindersQuery(context, " AND R.REMIND_ON<='" + DateUtils.getDateTimeStr() + "' ");
    }

    public static String getRemindersQuery(Context context, String sqlIn) {
        return getRemindersQuery(context, sqlIn, false);
    }

    public static String getRemindersQuery(Context context, String sqlIn, boolean allowShowedToSnooze) {
        return getRemindersQuery(context, sqlIn, allowShowedToSnooze, false);
    }

    /**
     * mys turns on project and milestone joins only in the MM app and outside the night window, so
     * those reminders drop out of the query at night. checkForReminders reads the returned aliases
     * (RID, QID, POPUP_ENABLED, ID, TYPE, REMIND_ON, CATG, NAME, DESCRIPTION) by name. sqlIn is
     * inserted after the WHERE clause and has to start with AND.
     */
    public static String getRemindersQuery(Context context, String sqlIn, boolean allowShowedToSnooze, boolean appendBlanks) {
        boolean mys = ActivityEx.isAppMM(context) && !Reminder.skipMMAlert();

        String sql = "SELECT R.ID RID,Q.ID QID,R.POPUP_ENABLED," + getCaseStr(mys, "ID", "0") + ", " +
                "R.TYPE," +
                (appendBlanks
                        ? " CASE T.TASK_TYPE WHEN 'PLAN' THEN '" + DateUtils.getDateTimeStr() + "' ELSE R.REMIND_ON END REMIND_ON"
                        : "R.REMIND_ON") + "," +
                getCaseStr(mys, "CATG", "") + ", " +
                getCaseStr(mys, "TASK_TYPE", "") + ", " +
                getCaseStr(mys, "NAME", "") + ", " +
                getCaseStr(mys, "DESCRIPTION", "") + ", " +
                getCaseStr(mys, "CONTACT_URI", "") + " " +
                "FROM reminders R " +
                "LEFT JOIN scribble S ON S.ID=R.PID AND S.SCRIBBLE_TYPE='S' AND R.TYPE='S' " +
                "LEFT JOIN para C ON C.PCODE=S.CATEGORY AND C.PTYPE='CATG' " +
                "LEFT JOIN todo_list T ON T.ID=R.PID AND R.TYPE='T' " +
                "LEFT JOIN para TT ON TT.PCODE=T.TASK_TYPE AND TT.PTYPE='TODO' " +
                "LEFT JOIN medicines_schedules MS ON MS.ID=R.PID AND R.TYPE='C' " +
                "LEFT JOIN festivals F ON F.ID=R.PID AND R.TYPE='F' " +
                "LEFT JOIN contact_events CE ON CE.ID=R.PID AND R.TYPE='G' " +
                (!mys ? "" : ("LEFT JOIN " + DatabaseMM.TBL_PROJECT_SCHEDULE_REMINDER + " SR ON SR.ID=R.PID AND R.TYPE='P' " +
                        "LEFT JOIN " + DatabaseMM.TBL_PROJECT_SCHEDULE + " SS ON SS.ID=SR.SID " +
                        "LEFT JOIN " + DatabaseMM.TBL_MILESTONE_REMINDER + " MR ON MR.ID=R.PID AND R.TYPE='M' " +
                        "LEFT JOIN " + DatabaseMM.TBL_MILESTONE_ITEMS + " MI ON MI.ID=MR.IID ")) +
                "LEFT JOIN reminder_q Q ON Q.REMINDER_ID=R.ID " +
                "WHERE R.REMINDED='F' " +
                (appendBlanks ? " AND CASE T.TASK_TYPE WHEN 'PLAN' THEN R.REMINDER='F' ELSE R.REMINDER='T' END " : " AND R.REMINDER='T' ") +
                sqlIn + (!allowShowedToSnooze ? " AND Q.ID IS NULL " : "") + getTypesIn(mys) +
                " ORDER BY REMIND_ON ASC";
        return sql;
    }

    public static void checkForReminders(Context context) {
        Cursor cur = null;
        try {
            if (!Alarm_Receiver.isSilentModeActiveReminder(context)) {
                removeInvalidReminders(context);

                //check for repeat reminder updates
                Reminder.updateRepeatReminders(context);

                //send auto messages
                Reminder.sendAutomaticMessages(context);

                Date curr = DateUtils.getDateTime();

                if (Receiver_CallsInOut.isCallActive(context)) {
                    Alarm_Receiver.setAlarmClock(context, "checkForReminders.C", null);
                    return;
                }

                SQLiteDatabase Db = ActivityEx.createDb(context);
                Settings st = new Settings(context, Db);

                boolean disablepopup = !st.getSettingBoolean("REMINDER_POPUP", true);

                cur = Db.rawQuery(getPendingRemindersQuery(context), null);

                ArrayList<Bundle> historyItems = new ArrayList<>();
                int COUNTER = 0;
                String IDs = "";
                boolean forcePopup = false;
                if (cur.getCount() == 0) {
                    return;
                }
                // In the other silent mode, every due reminder is queued and its notification
                // removed instead of shown.
                if (Alarm_Receiver.isSilentModeActiveQJA(context)) {
                    while (cur.moveToNext()) {
                        int RID = cur.getInt(cur.getColumnIndex("RID"));
                        String type = cur.getString(cur.getColumnIndex("TYPE"));
                        Reminder.moveReminder(context, RID, type, true, true);
                    }
                } else {
                    Notification notification;
                    String ni_title, ni_body, ni_subtext;
                    String category = "";
                    Table_MedicinePrescription.MedicationInfo medic_info;
                    while (cur.moveToNext()) {
                        // forcePopup sticks once set: with the REMINDER_POPUP setting off and rows
                        // whose POPUP_ENABLED values are F, T, F, it goes false, true, true. With
                        // the setting on it stays false. vibrateAndAlarm receives the value left
                        // by the last row.
                        if (disablepopup && (forcePopup || TextUtils.equals("T", cur.getString(cur.getColumnIndex("POPUP_ENABLED"))))) {
                            forcePopup = true;
                        } else {
                            forcePopup = false;
                        }

                        notification = new Notification(context, Db);
                        boolean resetAll = true;
                        // resetAll stays false only for a reminder with a notification row whose
                        // status is not "I" and whose last notification is less than
                        // SNOOZE_DURATION minutes old.
                        boolean found = notification.get(cur.getString(cur.getColumnIndex("TYPE")), cur.getInt(cur.getColumnIndex("RID")));
                        if (found) {
                            resetAll = notification.STATUS.equalsIgnoreCase("I");
                            if (!resetAll) {
                                Date lastNotifTime = DateUtils.getDateTime(notification.NTIME);
                                long diffMinutes = DateUtils.diffInMinutesAbs(lastNotifTime, curr);
                                if (diffMinutes < st.getSettingInt("SNOOZE_DURATION", 10)) {
                                    resetAll = false;
                                } else {
                                    resetAll = true;
                                }
                            }
                        }

                        // Such a reminder is skipped only if the last alert action also lies
                        // within SNOOZE_DURATION. Example with 10: notified 4 minutes ago and last
                        // action 6 minutes ago means skipped; last action 12 minutes ago means
                        // shown again.
                        boolean isMinElapsed = true;
                        if (!resetAll) {
                            long currentTime = System.currentTimeMillis();
                            long elapsedMinutes = (currentTime - Alarm_Service.LAST_ACTION_REMINDER) / (60L * 1000L);
                            if (elapsedMinutes < st.getSettingInt("SNOOZE_DURATION", 10)) {
                                isMinElapsed = false;
                            }
                        }

                        if (isMinElapsed) {
                            ++COUNTER;
                            // An existing row keeps its notification ID, so the system
                            // notification is replaced instead of duplicated.
                            int NID = 0;
                            if (found) {
                                NID = notification.NID;
                            } else {
                                NID = ++NOTIFICATION_ID;
                            }

                            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, Notification.createANotificationChannelHigh(context, "reminders_v3", "Reminders"));
                            Intent notificationIntent = new Intent(context, Activity_ReminderAlert.class);
                            notificationIntent.putExtra("IS_FROM_NOTIFICATION", true);
                            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            notificationIntent.putExtra("REMINDER_IDS", cur.getInt(cur.getColumnIndex("RID")) + "");
                            // Collects every shown reminder ID as a ", "-separated list, e.g. "4,
                            // 9", for snoozeReminders and the alert screens.
                            IDs = IDs + (TextUtils.isEmpty(IDs) ? "" : ", ") + cur.getInt(cur.getColumnIndex("RID"));

                            boolean isMedication = cur.getString(cur.getColumnIndex("TYPE")).equals(Reminder.REMINDER_TYPE_MEDICINES);
                            if (isMedication) {
                                // For medicines, the ID alias holds the medicines_schedules id
                                // from getCaseStr.
                                medic_info = Table_MedicinePrescription.getInfo(Db, cur.getInt(cur.getColumnIndex("ID")));
                            } else {
                                medic_info = new Table_MedicinePrescription.MedicationInfo();
                            }

                            if (isMedication) {
                                ni_body = medic_info.dateStr;
                            } else {
                                ni_body = context.getString(R.string.msg_notification_msg) + " " + DateUtils.getLocalDateTime(cur.getString(cur.getColumnIndex("REMIND_ON")));
                            }

                            category = cur.getString(cur.getColumnIndex("CATG"));
                            if (isMedication) {
                                ni_title = medic_info.nameStr.replace("\n", ", ");
                            } else {
                                // Joins category, name and description, skipping separators around
                                // empty parts. "Work" with no name and description "Call" becomes
                                // "Work: Call", while an empty category with name "Pay" gives
                                // "Pay: " plus the description.
                                ni_title = category + (category.equals("") || cur.getString(cur.getColumnIndex("NAME")).equals("") ? "" : ": ") +
                                        cur.getString(cur.getColumnIndex("NAME"));
                                ni_title += ni_title.equals("") ? "" : ": ";
                                ni_title += cur.getString(cur.getColumnIndex("DESCRIPTION"));
                            }
                            // Using NID as the request code with FLAG_CANCEL_CURRENT gives each
                            // notification its own PendingIntent and replaces an older one with
                            // the same ID, so its REMINDER_IDS extra is current.
                            PendingIntent pendingIntent = PendingIntent.getActivity(context, NID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                            builder.setSmallIcon(R.drawable.__reminders_blue_72dp);
                            builder.setContentIntent(pendingIntent);
                            builder.setAutoCancel(false);
                            builder.setOngoing(false);
                            builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_icon));
                            builder.setContentTitle(ni_title);
                            builder.setContentText(ni_body);
                            ni_subtext = (isMedication ? Lang.getString(context, R.string.label_module_medicine_schedule) + " " + medic_info.sizeStr : context.getString(R.string.msg_notification_title));
                            builder.setSubText(ni_subtext);
                            builder.setOnlyAlertOnce(true);

                            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(NID, builder.build());

                            // Records type, RID and NID so later passes and hideNotification can
                            // find this notification.
                            notification.TYP = cur.getString(cur.getColumnIndex("TYPE"));
                            notification.RID = cur.getInt(cur.getColumnIndex("RID"));
                            notification.NID = NID;
                            notification.set();

                            Bundle B = new Bundle();
                            B.putInt("RID", cur.getInt(cur.getColumnIndex("RID")));
                            B.putString("TEXT", ni_body + ". " + ni_title);
                            historyItems.add(B);
                        }
                    }
                }

                // The timestamp is updated before alerting and feeds the elapsed-minutes check on
                // the next pass.
                if (COUNTER > 0) {
                    Alarm_Service.LAST_ACTION_REMINDER = System.currentTimeMillis();

                    vibrateAndAlarm(context, COUNTER, IDs, historyItems, disablepopup, forcePopup);
                } else {
                    Alarm_Receiver.setAlarmClock(context, "checkForReminders.0", null);
                }
            }
        } catch (Exception ex) {
            Log.e("checkForReminders", ex.toString());
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    Log.e("checkForReminders", ex.toString());
                }
        }
    }

    /**
     * Picks one outcome and returns. An open quick-reminder list only sets the alarm. An alert
     * screen while the app is active snoozes everything for half the duration. Old missed
     * reminders lead to a warning screen or a snooze. Otherwise history is saved and then either
     * an active notification or the alert screen is shown.
     */
    public static void vibrateAndAlarm(Context context, int COUNTER, String IDs, ArrayList<Bundle> historyItems, boolean disablepopup, boolean forcePopup) {
        try {
            if (Activity_QuickReminderList.mAlertInstance != null) {
                //QuickReminderList reminder is active
                Alarm_Receiver.setAlarmClock(context, "QRActive", null);
                return;
            }
        } catch (Exception e) {
            Log.e("vibrateAndAlarm.CallReminderWindow.close", e.toString());
        }

        SQLiteDatabase Db = ActivityEx.createDb(context);
        //open settings
        Settings st = new Settings(context, Db);
        int SNOOZE_DURATION = 10;
        try {
            SNOOZE_DURATION = st.getSettingInt("SNOOZE_DURATION", 10);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (Activity_ReminderAlert.mActivityReminderAlert != null) {
                if (((MyApplication) Activity_ReminderAlert.mActivityReminderAlert.getApplication()).appIsActive) {
                    // Integer division: a duration of 10 snoozes for 5 minutes, and 1 gives 0.
                    snoozeReminders(context, IDs, SNOOZE_DURATION / 2); //minutes
                    Alarm_Receiver.setAlarmClock(context, "checkForReminders.0", null);
                    return;
                } else {
                    //close already existing alert popup
                    Activity_ReminderAlert.mActivityReminderAlert.alReminders.clear();
                    Activity_ReminderAlert.mActivityReminderAlert.finish();
                    Activity_ReminderAlert.mActivityReminderAlert = null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

/*****************missed reminders popup begin**********************************/

        try {
            String missedIDs = NotificationAlert.getMissedRemindersList(context);
            long time = NotificationAlert.getMissedRemindersTime(context);
            // The preference is in minutes, default 30, and is turned into milliseconds to compare
            // with the stored times.
            int duration_warning = Pref.init(context).getInt("MISSED_DURATION_WARNING", 30) * 60 * 1000;
            if (!TextUtils.isEmpty(missedIDs) && (System.currentTimeMillis() - time) > duration_warning) {
                // From here on, IDs holds the merged missed list plus the current reminders,
                // including for the alert paths below.
                missedIDs = NotificationAlert.cleanAndMerge(missedIDs, IDs);
                NotificationAlert.setMissedRemindersList(context, missedIDs);
                IDs = missedIDs;

                long lastPopupTime = NotificationAlert.getMissedRemindersLastTime(context);
                long ms = (System.currentTimeMillis() - lastPopupTime);
                if (lastPopupTime > 0 && ms < duration_warning) {
                    // Holds the milliseconds left in the warning window, not minutes. Example with
                    // a 30-minute window and a snooze of 10: a popup 25 minutes ago leaves 5
                    // minutes, which is under 10, so the reminders are snoozed 5 minutes; a popup
                    // 5 minutes ago leaves 25, so they are snoozed 10.
                    long snooze_minutes = (duration_warning - ms);
                    if (snooze_minutes < SNOOZE_DURATION * 60 * 1000) {
                        // The cast applies before the division, and the division truncates: 330000
                        // ms becomes 5 minutes.
                        snoozeReminders(context, missedIDs, (int) snooze_minutes / (60 * 1000)); //minutes
                    } else {
                        snoozeReminders(context, missedIDs, SNOOZE_DURATION); //minutes
                    }
                    Alarm_Receiver.setAlarmClock(context, "ReminderWarningSkip", null);
                    return;
                } else if (st.getSettingBoolean("REMINDER_SPEAK", true) || st.getSettingBoolean("REMINDER_VOICE_COMMAND", true)) {
                    Alarm_Receiver.setAlarmClock(context, "ReminderWarning", null);
                    Activity_Call_Reminder.closeWindowIf();
                    try {
                        // An already open warning screen is refreshed with the new IDs instead of
                        // a second one being started.
                        if (Activity_ReminderWarning.mActivityReminderWarning != null) {
                            Activity_ReminderWarning.mActivityReminderWarning.getIntent().putExtra("REMINDER_IDS", missedIDs);
                            Activity_ReminderWarning.mActivityReminderWarning.showReminders();
                            Activity_ReminderWarning.mActivityReminderWarning.startNotification();
                            NotificationAlert.setMissedRemindersLastTime(context);
                            return;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    Intent it = new Intent(context, Activity_ReminderWarning.class);
                    it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    it.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                    it.putExtra("REMINDER_IDS", missedIDs);
                    context.startActivity(it);
                    NotificationAlert.setMissedRemindersLastTime(context);
                    return;
                }
            } else if (TextUtils.isEmpty(missedIDs)) {
                NotificationAlert.resetMissedRemindersList(context, true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
/*****************missed reminders popup end**********************************/

        //add to notification list
        saveToNotificationHistory(context, Db, historyItems);

        // Unless popups are disabled and forced, an allowed active notification comes first. The
        // reminders are snoozed and the alarm set before checking whether notification 9999 is
        // still on show. Example text: a count of 3 gives "You have 3 Reminders", and 1 gives "You
        // have 1 Reminder".
        if (!disablepopup || !forcePopup) {
            try {
                if (ActiveNotification.allowed(context, true)) {
                    snoozeReminders(context, IDs, SNOOZE_DURATION); //minutes
                    Alarm_Receiver.setAlarmClock(context, "NotificationOnly", null);
                    if (ActiveNotification.shown(9999, SNOOZE_DURATION))
                        return;
                    Bundle b = new Bundle();
                    b.putString("REMINDER_IDS", IDs);
                    ActiveNotification.show(context, 9999, "Reminders", "You have " + COUNTER + " Reminder" + ((COUNTER > 1) ? "s" : ""), COUNTER + "", R.drawable.__reminders_blue_72dp, b);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Reached when popups are forced, when active notifications are not allowed, or when that
        // path threw.
        Activity_Call_Reminder.closeWindowIf();

        try {
            Intent intent = new Intent(context, Activity_ReminderAlert.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            if (disablepopup && forcePopup)
                intent.putExtra("FORCE_POPUP", true);
            context.startActivity(intent);

        } catch (Exception e) {
            Log.e("vibrateAndAlarm", e.toString(), e);
        }
    }

    /**
     * Writes one history row per shown reminder, with source "R" and the notification text. An
     * exception stops the remaining items.
     */
    private static void saveToNotificationHistory(Context mContext, SQLiteDatabase Db, ArrayList<Bundle> historyItems) {
        try {
            Table_NotificationHistory nhistory;
            for (Bundle b : historyItems) {
                nhistory = new Table_NotificationHistory(mContext, Db);
                nhistory.set("R", b.getInt("RID"), b.getString("TEXT"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    public static void updateRepeatReminders(Context context) {
        Cursor cur = null;
        SQLiteDatabase Db = ActivityEx.createDb(context);
        try {
            String sql = "SELECT PID FROM reminders WHERE TYPE='T' AND RFRQ<>'N' " +
                    "AND PID IN ( SELECT ID FROM todo_list WHERE TASK_TYPE NOT IN ('PLAN','TIMR','PLST')) " +
                    " AND REMIND_ON<='" + DateUtils.getDateTimeStr() + "' ";
            cur = Db.rawQuery(sql, null);
            if (cur != null) {
                if (cur.getCount() > 0) {
                    while (cur.moveToNext()) {
                        Reminder.repeatTask(context, cur.getInt(0));
                    }
                    Alarm_Receiver.setAlarmClock(context, "updateRepeatReminders", null);
                }
            }
        } catch (Exception ex) {
            Log.e("updateRepeatReminders", ex.toString());
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    Log.e("updateRepeatReminders", ex.toString());
                }
        }
    }

    public static void sendAutomaticMessages(Context context) {
        //set reminders for automatic messages
        try {
            SQLiteDatabase Db = ActivityEx.createDb(context);
            Db.execSQL("UPDATE reminders SET REMINDER='T' " +
                    " WHERE REMINDED='F' AND TYPE='T' AND PID IN( " +
                    " SELECT ID FROM todo_list WHERE TASK_TYPE='SMS' " +
                    " ) ");
        } catch (Exception ex) {
            Log.e("sendAutomaticMessages", ex.toString());
        }

        //sending auto messages
        try {
            Intent iSMS = new Intent(context, Service_SMS.class);
            context.startService(iSMS);
            Alarm_Service.wakeLock(context);
        } catch (Exception ex) {
        }
    }

    /**
     * Next SRC_ID for the given source: one above the highest, 1 when none exist, and 0 on any
     * error. Example: a highest value of 7 returns 8.
     */
    public static int getQMax(Context context, SQLiteDatabase Db, String src) {
        int out = 0;
        Cursor cur = null;
        try {
            cur = Db.rawQuery("SELECT SRC_ID FROM messaging_messages WHERE SRC='" + src + "' ORDER BY SRC_ID DESC LIMIT 1", null);
            if (cur != null && cur.getCount() > 0 && cur.moveToFirst()) {
                out = cur.getInt(0) + 1; //new record id
            } else {
                out = 1;
            }
        } catch (Exception ex) {
            out = 0;
        } finally {
            if (cur != null)
                try {
                    cur.close();
                } catch (Exception ex) {
                    out = 0;
                }
        }
        return out;
    }

    /**
     * Fills whichever of token or number is empty from the other one, after formatting the number;
     * if both are empty it returns false without sending. An empty name is looked up. Returns true
     * only when sendAMessageTo returns a positive value.
     */
    public static boolean saveSingleMessageToQueue(Context context, SQLiteDatabase Db, int TID, String type, String dupName, String dupNumber, String dupToken, String note, String msgMode, String msgAlt, boolean savelog) {
        boolean out = false;
        try {
            Messaging messaging = new Messaging(context, Db);

            String toName = dupName;
            String toNumber = PhoneNumberCleaner.format(dupNumber);
            String toToken = dupToken;
            if (toToken.equals(""))
                toToken = messaging.getTockenOf(toNumber);
            else if (toNumber.equals("")) {
                toNumber = messaging.getNumberOf(toToken);
            }

            if (toToken.equals("") && toNumber.equals("")) return false;

            if (toName.equals("")) {
                toName = messaging.getNameOf(toNumber, toToken);
            }

            ArrayList<Messaging_Members.Record> manualMembers = new ArrayList<>();
            if (messaging.sendAMessageTo(messaging.getChatOf(toNumber, toToken), 0, manualMembers, toName, toNumber, toToken, note, type, TID,
                    msgMode, msgAlt, savelog) > 0) {
                out = true;
            }
        } catch (Exception ex) {
            Log.e("saveSingleMessageToQueue", ex.toString());
        }
        return out;
    }

    /**
     * Requires the group and its member list to open. For an existing chat, its members are
     * refreshed from the group and then copied into the send list; otherwise the group members are
     * used and CHAT 0 is passed. Returns true only when sendAMessageTo returns a positive value.
     */
    public static boolean saveGroupMessageToQueue(Context context, SQLiteDatabase Db, int GID, String type, int TID, String note, String msgMode, String msgAlt, boolean savelog) {
        boolean out = false;
        try {
            Messaging messaging = new Messaging(context, Db);

            ContactGroups grpTBL = new ContactGroups(context, Db);
            ContactGroupMembers grpMembersTBL = new ContactGroupMembers(context, Db);
            if (grpTBL.open(GID) && grpMembersTBL.openChildren(GID)) {
                String GrouName = grpTBL.record.GRP_NAME;

                int CHAT = messaging.getChatOf(GID);

                ArrayList<Messaging_Members.Record> members = new ArrayList<>();
                if (CHAT > 0) {
                    messaging.refreshMembers(CHAT, grpMembersTBL.recordsList);
                    messaging.openMessagingMembers(CHAT); //all existing messaging chat members
                    Messaging.mergeMembersLists(messaging.getMessagingMembers(), members);
                } else {
                    Messaging.mergeMembers(grpMembersTBL.recordsList, members);
                }
                if (messaging.sendAMessageTo(CHAT, GID, members, GrouName, "", "", note, type, TID, msgMode, msgAlt, savelog) > 0) {
                    out = true;
                }
            }
        } catch (Exception ex) {
            Log.e("saveGroupMessageToQueue", ex.toString());
        }
        return out;
    }

    public static void saveToDoMessageToQueue(Context context, SQLiteDatabase Db,
                                              int TID, String note, String msgModeDup, String msgAltDup, boolean savelog) {
        try {
            String msgMode;
            String msgAlt;

            if (note == null) note = "";
            ToDo todo = new ToDo(context, Db);
            if (todo.openToDo(TID)) {
                msgMode = msgModeDup == null || msgModeDup.equals("") ? todo.record().getAsString("MSG_MODE") : msgModeDup;
                msgAlt = msgAltDup == null || msgAltDup.equals("") ? todo.record().getAsString("MSG_TRY") : msgAltDup;
                if (note.equals("")) {
                    note = todo.record().getAsString("TASK_NOTE");
                }

                // Errors in this update are swallowed so the message is still sent.
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("REMINDED", "T");
                    Db.update("reminders", cv, "PID=? AND TYPE='T'", new String[]{String.valueOf(TID)});

                    cv = new ContentValues();
                    // A non-empty note is always written, even when it came from TASK_NOTE
                    // unchanged.
                    if (!note.equals("") || !todo.record().getAsString("MSG_MODE").equals(msgMode)
                            || !todo.record().getAsString("MSG_TRY").equals(msgAlt)) {
                        if (!note.equals("")) {
                            cv.put("TASK_NOTE", note);
                        }
                        if (!todo.record().getAsString("MSG_MODE").equals(msgMode)) {
                            cv.put("MSG_MODE", msgMode);
                        }
                        if (!todo.record().getAsString("MSG_TRY").equals(msgAlt)) {
                            cv.put("MSG_TRY", msgAlt);
                        }
                        cv.put("LAST_TIME", DateUtils.getDateTimeStr());
                        Db.update("todo_list", cv, "ID=?", new String[]{String.valueOf(TID)});
                    }
                } catch (Exception ex) {
                }

                //if contact is defined
                String CONTACT_URI = todo.record().getAsString("CONTACT_URI");
                String ToName = todo.record().getAsString("TASK_NAME");

                if (CONTACT_URI == null) CONTACT_URI = "";
                // In SMS mode, numbers are joined with ";" (e.g. "A;B;") and sent in one
                // CommunicationUtils call. In other modes, each member with a number gets its own
                // queued message with "JAM" as the alternative. Members without a number are
                // skipped.
                if (CONTACT_URI.equals("") || CONTACT_URI.contains("content")) { //todo list of contacts
                    ArrayList<ContentValues> members = new ArrayList<>();
                    members = Service_SMS.getNumbersFromMembers(context, ToName, CONTACT_URI);
                    StringBuilder allNumbers = new StringBuilder();
                    for (int i = 0; i < members.size(); i++) {
                        if (!members.get(i).getAsString("TO_NUMBER").equals("")) {
                            if ("SMS".equals(msgMode)) {
                                allNumbers.append(members.get(i).getAsString("TO_NUMBER")).append(";");
                            } else {
                                saveSingleMessageToQueue(context, Db,
                                        TID,
                                        "T",
                                        members.get(i).getAsString("TO_NAME"),
                                        members.get(i).getAsString("TO_NUMBER"),
                                        members.get(i).getAsString("TO_TOKEN"), note, msgMode, "JAM", savelog);
                            }
                        }
                    }
                    if ("SMS".equals(msgMode)) {
                        if (!allNumbers.toString().isEmpty()) {
                            CommunicationUtils.communicate(context, CommunicationUtils.CM_TYPE_SMS_SEND, allNumbers.toString(), note, ToName, "", "", "", "", null);
                        }
                    }
                    return;
                } else {
                    if (CONTACT_URI.equals("")) {
                        return; //no destination
                    }
                    //group
                    int GID = 0;
                    try {
                        // A value that is not a number leaves GID at 0, and
                        // saveGroupMessageToQueue then fails to open the group and returns false.
                        GID = Integer.parseInt(CONTACT_URI);
                    } catch (Exception e) {
                    }
                    saveGroupMessageToQueue(context, Db, GID,
                            "T",
                            TID, note, msgMode, msgAlt, savelog);
                    return;
                }
            }
        } catch (Exception ex) {
            Log.e("saveToSMSQueue", ex.toString());
        }
    }

    public static void changeTag(Button btn) {
        // Cycles through minutes, hours and days.
        changeTag(btn, "MHD");
    }

    /**
     * Moves the button to the letter after its current tag in tagStr, wrapping to the start: with
     * "MHD", M goes to H, H to D, and D to M. A tag not in the string gives the first letter. "m"
     * is reached only if tagStr contains it, and letters outside the switch fall back to minutes.
     * The button must already carry a tag, or getTag().toString() throws.
     */
    public static void changeTag(Button btn, String tagStr) {
        String tag = tagStr;
        int tagPos = tag.indexOf(btn.getTag().toString());
        tagPos = tagPos >= (tag.length() - 1) ? 0 : (tagPos + 1);
        tag = tag.substring(tagPos, tagPos + 1);
        switch (tag) {
            case "m":
                btn.setText(R.string.label_months);
                btn.setTag("m");
                break;
            case "H":
                btn.setText(R.string.label_hours);
                btn.setTag("H");
                break;
            case "D":
                btn.setText(R.string.label_days);
                btn.setTag("D");
                break;
            case "M":
            default:
                btn.setText(R.string.label_mins);
                btn.setTag("M");
                break;
        }
    }

    /**
     * The callback goes into a static field of Activity_ComposeMessages before the activity
     * starts, so a later call replaces it. allowEdit is sent under the "LOCK_SCREEN" extra. If
     * starting the activity throws, the callback runs with false.
     */
    public static void showSendMessage(Context context, int TASK_ID, int GRP_ID, String TO_ADDR, Activity_ComposeMessages.AfterDialog afterDialog, boolean allowEdit) {
        try {
            Activity_ComposeMessages.mAfterDialog = afterDialog;

            Intent it = new Intent(context, Activity_ComposeMessages.class);
            it.putExtra("TASK_ID", TASK_ID);
            it.putExtra("GRP_ID", GRP_ID);
            it.putExtra(Intent.EXTRA_TEXT, TO_ADDR);
            it.putExtra("LOCK_SCREEN", allowEdit);
            context.startActivity(it);
        } catch (Exception ex) {
            if (afterDialog != null)
                afterDialog.run(false);
        }
    }
}
