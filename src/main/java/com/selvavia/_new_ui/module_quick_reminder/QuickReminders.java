/*
 * Manages short timed reminders kept in preferences: a count under QR_REMINDER_COUNT and one
 * serialized reminder under each key from QR_REMINDER_1 to QR_REMINDER_N. Changes follow one
 * cycle. loadAllReminders rebuilds alRemindersList from preferences sorted by due time, the list
 * is edited, and saveAllReminders wipes the stored keys and rewrites them all in list order. Each
 * wipe or save ends in refreshReminders, which restarts the reminder service and forces a widget
 * update. Query methods load only when the list is empty, so they may read a list left by an
 * earlier call.
 */
package main.java.com.selvavia._new_ui.module_quick_reminder;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import main.java.com.selvavia._new_ui.alarm_manager.Alarm_Receiver;
import main.java.com.selvavia._new_ui.alarm_manager.Service_QuickReminder;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.receiver_service.Receiver_BootComplete;
import main.java.com.selvavia._new_ui.widget.Widget_Quick_Access;

// To add quick reminder :
//      mQuickReminders = new QuickReminders(this);
//        mQuickReminders.addReminder(textNote,durationMinutes,contactName,contactNumber);

// To clear expired quick reminders :
//      QuickReminders.clearExpiredQuickReminders(this);
// this also restarts the service and updates the widget.

// To start/stop quick reminder service :
//      QuickReminders.startQuickReminderService(this);
//      QuickReminders.stopQuickReminderService(this);

// To get the status text of the pending reminders :
//      mTxtQtRmndrStatus.setText(mQuickReminders.currentStatus());



public class QuickReminders {
    public static String _QUICK_REMINDER_RECENT_CALL ="Repeat a Recent Call";
    /**
     * Keys are numbered from 1, and the count key says how many to read back.
     */
    public static final String PREF_PREFIX="QR_REMINDER_",PREF_COUNT=PREF_PREFIX+"COUNT";
    public final Context mContext;
    /**
     * Working copy shared by all instance methods; it matches preferences only right after a load.
     */
    public final ArrayList<QuickReminder> alRemindersList;


    /**
     * One reminder, with its start time, due time and optional contact, stored as a single string
     * whose fields are joined by SEP.
     */
    public static class QuickReminder{
        private final String SEP="==sep==";
        public int mReminderID;
        public String mReminderNote;
        public int mReminderDuration;
        public Date mReminderFrom;
        public Date mReminderWhen;
        public String mContactName;
        public String mContactNumber;

        public QuickReminder(){
            // The ID comes from the clock time at creation, narrowed to int; getAReminder and
            // removeAReminder match on it.
            mReminderID=(int)Math.abs(System.currentTimeMillis());
            mReminderNote="";
            mReminderDuration=0;// in minutes
            mReminderFrom= DateUtils.getDateTime();
            mReminderWhen= DateUtils.getDateTime();
            mContactName="";
            mContactNumber="";
        }

        public QuickReminder(String note,int durnMins,String contactName,String contactNumber){
            mReminderID=(int)Math.abs(System.currentTimeMillis());
            mReminderNote=note;
            mReminderDuration=durnMins;
            mReminderFrom= DateUtils.getDateTime();
            // The due time is the creation time plus durnMins, e.g. 15 minutes from now.
            mReminderWhen= DateUtils.getDateTime(durnMins);
            mContactName=contactName;
            mContactNumber=contactNumber;
        }

        @Override
        public String toString() {
            // Empty or null text fields are written as a single space, which keeps all seven
            // positions present when the string is split again.
            return (String.valueOf(mReminderID) +SEP
                    +(mReminderNote!=null && !mReminderNote.isEmpty() ? mReminderNote : " ") +SEP
                    +String.valueOf(mReminderDuration) +SEP
                    +DateUtils.getDateTimeStr(mReminderFrom) +SEP
                    +DateUtils.getDateTimeStr(mReminderWhen) +SEP
                    +(mContactName!=null && !mContactName.isEmpty() ? mContactName : " ") +SEP
                    +(mContactNumber!=null && !mContactNumber.isEmpty() ? mContactNumber : " ")
            );
        }

        /**
         * Parses the seven-field form that toString produces. The contact fields are optional, so
         * a five-field string still loads. On a parse failure the partly filled reminder is
         * returned, and fields not yet parsed keep the empty constructor's defaults.
         */
        public static QuickReminder from(String str){
            QuickReminder r =new QuickReminder();
            try{
                String[] arr = str.split(r.SEP);
                r.mReminderID = Integer.parseInt(arr[0]);
                r.mReminderNote = arr[1];
                r.mReminderDuration = Integer.parseInt(arr[2]);
                r.mReminderFrom = DateUtils.getDateTime(arr[3]);
                r.mReminderWhen = DateUtils.getDateTime(arr[4]);
                if(arr.length>5) r.mContactName = arr[5];
                if(arr.length>6) r.mContactNumber = arr[6];
            }catch (Exception e){Log.e("QuickReminder.from",e.toString()+str);}
            return r;
        }

        public String durnStr(){
            // Gives e.g. '1 Min' or '15 Mins'; zero stays singular.
            return String.valueOf(mReminderDuration)+" Min"+(mReminderDuration >1 ?"s":"");
        }

        /**
         * Pending means due strictly in the future and expired means strictly in the past, so at
         * the exact due instant a reminder is neither.
         */
        public boolean isPending(){
            return DateUtils.getDateTime().before(mReminderWhen);
        }

        public boolean isExpired(){ return DateUtils.getDateTime().after(mReminderWhen); }

        public String infoText(){
            return mReminderNote + ", " + DateUtils.getLocalTime(mReminderWhen)
                    + ", "+ DateUtils.timeStr(Alarm_Receiver.getRemining(mReminderWhen),false)+"/"+ durnStr();
        }

        public String infoTextWhen(){
            return mReminderNote + ", " + DateUtils.getLocalTime(mReminderWhen);
        }

        public String infoTextIn(){
            long diffSecs = Alarm_Receiver.getRemining(mReminderWhen);
            // The remaining time is in seconds. A trailing 'mins' is dropped from its text, and
            // then a slash and the full duration are appended, with the duration converted to
            // seconds by multiplying by 60.
            String timeLeft = DateUtils.timeStr(diffSecs,diffSecs>60);
            if(timeLeft.endsWith("mins")) timeLeft=timeLeft.replace("mins","");
            timeLeft = timeLeft +"/"+ DateUtils.timeStr(mReminderDuration *60,false);
            return mReminderNote + " in " + timeLeft;
        }

        public String infoDetails(){
            // Name and number on separate lines, or only the number when there is no name.
            return mContactName + (mContactName==null || mContactName.equals("") ? "" : "\n") +mContactNumber;
        }
    } // class QuickReminder

    public QuickReminders(Context context){
        mContext =context;
        alRemindersList=new ArrayList<>();
    }

    public boolean hasReminderService(){return Receiver_BootComplete.isMyServiceRunning(mContext, Service_QuickReminder.class);}

    /**
     * Loads only when the list is empty, so with nothing stored it reloads on every call.
     */
    public int getComingRemindersCount(){
        if(alRemindersList.size()==0) loadAllReminders();
        int pendingCount=0;
        for(int i = alRemindersList.size()-1; i >= 0; i--){
            if(alRemindersList.get(i).isPending()) pendingCount++;
        }
        return pendingCount;
    }

    /**
     * With clearAnyway set, pending reminders without a running service cause expired ones to be
     * purged and the service restarted, while having no pending reminders wipes the store.
     */
    public boolean hasComingReminders(boolean clearAnyway){
        boolean hasComingReminders = getComingRemindersCount() >0;
        if(clearAnyway){
            if(hasComingReminders && !hasReminderService()) {
                clearExpiredReminders();
                refreshReminders();
            }else if(!hasComingReminders) clearAllReminders();
        }
        return hasComingReminders;
    }

    public boolean hasExpiredReminders(){
        if(alRemindersList.size()==0) loadAllReminders();
        boolean hasDue=false;
        for(int i = alRemindersList.size()-1; i >= 0; i--){
            if(alRemindersList.get(i).isExpired()){ hasDue=true; break;}
        }
        return hasDue;
    }

    /**
     * Lists the IDs of expired reminders, each followed by a comma, e.g. '1700,1650,'. The latest
     * due comes first because the sorted list is walked backwards. Empty when none are expired.
     */
    public String getExpiredReminders(){
        StringBuilder expiredStringBuilder=new StringBuilder();
        if(alRemindersList.size()==0) loadAllReminders();
        for(int i = alRemindersList.size()-1; i >= 0; i--){
            if(alRemindersList.get(i).isExpired()) {
                expiredStringBuilder.append(String.valueOf(alRemindersList.get(i).mReminderID)).append(",");
            }
        }
        return expiredStringBuilder.toString();
    }

    /**
     * Returns the pending reminder with the earliest due time, or null when none is pending.
     */
    public QuickReminder getLatestReminder(){
        if(alRemindersList.size()==0) loadAllReminders();
        QuickReminder first=null;
        for(int i = alRemindersList.size()-1; i >= 0; i--){
            if(alRemindersList.get(i).isPending() && (first ==null || first.mReminderWhen.after(alRemindersList.get(i).mReminderWhen))) first =alRemindersList.get(i);
        }
        return first;
    }

    public String activeReminderTexts(){
        return "";
    }

    /**
     * Uses the list as it stands without loading. When the list holds more than one reminder, each
     * line is numbered by list position plus one, e.g. '2: Call back. 5 Mins.'; with a single
     * reminder the number is left out.
     */
    public String activeReminderTextsForNotification(){
        try{
            String txt="";
            for(int i = alRemindersList.size()-1; i >= 0; i--){
                if(alRemindersList.get(i).isExpired()){
                    txt+=(alRemindersList.size()>1?String.valueOf(i+1)+": ":"")
                            +alRemindersList.get(i).mReminderNote+". "+alRemindersList.get(i).durnStr()+".\r\n";
                }
            }
            return txt;
        }catch (Exception e){
            Log.e("activeReminderTextsForNotification",e.toString());
            return "";
        }
    }

    /**
     * Shows the soonest pending reminder, and with three pending adds a second line '+2 more';
     * returns an empty string when none are pending or anything throws.
     */
    public String currentStatus(){
        try{
            StringBuilder currentStatusStringBuilder =new StringBuilder();
            int comingCount = getComingRemindersCount();
            if(comingCount >0) {
                currentStatusStringBuilder.append(getLatestReminder().infoTextIn());
                if(comingCount >1) currentStatusStringBuilder.append("\n+").append(String.valueOf(comingCount -1))
                        .append(" more");
            }
            return currentStatusStringBuilder.toString();
        }catch (Exception e){
            return "";
        }
    }

    public boolean loadAllReminders(){
        try{
            alRemindersList.clear();
            // Reads keys 1 through the stored count. A missing key gives an empty string, which
            // parses to a default reminder rather than failing the load.
            int countIndex = Pref.init(mContext).getInt(PREF_COUNT,0);
            for(int prefInt=1;prefInt<=countIndex;prefInt++){
                alRemindersList.add(QuickReminder.from(Pref.init(mContext).getString(PREF_PREFIX +String.valueOf(prefInt),"")));
            }
            Collections.sort(alRemindersList, new Comparator<QuickReminder>() {
                @Override
                public int compare(QuickReminder o1, QuickReminder o2) {
                    // Sorts ascending by due time; the comparator never returns 0, so reminders
                    // with equal times have no fixed order between them.
                    return o1.mReminderWhen.after(o2.mReminderWhen) ? 1 : -1;
                }
            });
            return true;
        }catch (Exception e){
            Log.e("loadAllReminders",e.toString());
            return false;
        }
    }

    public boolean saveAllReminders(){
        try{
            // Existing keys are removed first so that a shorter list leaves no stale numbered
            // entries behind; clearAllReminders leaves alRemindersList untouched, which this
            // rewrite depends on.
            if(!clearAllReminders()) return false;
            // List position i is stored under key i+1, matching the 1-based read in
            // loadAllReminders.
            Pref.init(mContext).setInt(PREF_COUNT,alRemindersList.size());
            for(int listInt=0; listInt<alRemindersList.size(); listInt++){
                int prefInt=listInt+1;
                Pref.init(mContext).setString(PREF_PREFIX +String.valueOf(prefInt), alRemindersList.get(listInt).toString());
            }
            refreshReminders();
            return true;
        }catch (Exception e){
            Log.e("saveAllReminders",e.toString());
            return false;
        }
    }

    public boolean addReminder(String note,int durnMins,String contactName,String contactNumber){
        try{
            // Reloads before adding, so the save writes back everything currently stored plus the
            // new reminder.
            if(!loadAllReminders()) return false;
            QuickReminder reminder = new QuickReminder(note,durnMins,contactName,contactNumber);
            alRemindersList.add(reminder);
            return saveAllReminders();
        }catch (Exception e){
            Log.e("addAQuickReminder",e.toString());
            return false;
        }
    }

    public QuickReminder getAReminder(int reminderID){
        try{
            if(!loadAllReminders()) return null;
            // Reloads first, so the returned object belongs to the freshly loaded list; returns
            // null when the ID is absent or loading fails.
            for(int listInt=0; listInt<alRemindersList.size(); listInt++){
                if(alRemindersList.get(listInt).mReminderID==reminderID) return alRemindersList.get(listInt);
            }
            return null;
        }catch (Exception e){
            Log.e("getAReminder",e.toString());
            return null;
        }
    }

    public boolean removeAReminder(int reminderID){
        try{
            if(!loadAllReminders()) return false;
            // Only the first reminder with the ID is removed, and the list is saved even if none
            // matched.
            for(int listInt=0; listInt<alRemindersList.size(); listInt++){
                if(alRemindersList.get(listInt).mReminderID==reminderID) {
                    alRemindersList.remove(listInt);
                    break;
                }
            }
            return saveAllReminders();
        }catch (Exception e){
            Log.e("removeAReminder",e.toString());
            return false;
        }
    }

    public boolean clearAllReminders(){
        try{
            // Removes exactly the keys the stored count covers, then resets the count to 0.
            int countIndex = Pref.init(mContext).getInt(PREF_COUNT,0);
            for(int prefInt=1;prefInt<=countIndex;prefInt++){
                Pref.init(mContext).remove(PREF_PREFIX +String.valueOf(prefInt));
            }
            Pref.init(mContext).setInt(PREF_COUNT,0);
            refreshReminders();
            return true;
        }catch (Exception e){
            Log.e("clearAllReminders",e.toString());
            return false;
        }
    }

    public boolean clearExpiredReminders(){
        try{
            if(!loadAllReminders()) return false;
            // Walks backwards so that removing an element doesn't skip the one after it.
            for(int i = alRemindersList.size()-1; i >= 0; i--){ if(alRemindersList.get(i).isExpired()) alRemindersList.remove(i); }
            return saveAllReminders();
        }catch (Exception e){
            Log.e("clearExpiredReminders",e.toString());
            return false;
        }
    }

    public static void clearExpiredQuickReminders(Context context){
        try{
            QuickReminders quickReminders = new QuickReminders(context);
            quickReminders.clearExpiredReminders();
        }catch (Exception e){
            Log.e("clearExpiredQuickReminders",e.toString());
        }
    }

    public static void startQuickReminderService(Context context){
        try{
            // Stopping first makes each call a restart, even when the service is already running.
            stopQuickReminderService(context);
            Intent startIntent = new Intent(context.getApplicationContext(), Service_QuickReminder.class);
            context.getApplicationContext().startService(startIntent);
        }catch (Exception e){
            Log.e("startQuickReminderService",e.toString());
        }
    }

    public static void stopQuickReminderService(Context context){
        try{
            context.getApplicationContext().stopService(new Intent(context.getApplicationContext(), Service_QuickReminder.class));
        }catch (Exception e){
            Log.e("stopQuickReminderService",e.toString());
        }
    }

    /**
     * Restarts the reminder service, then updates the widget; the widget update is skipped only if
     * the start step throws past its own handler.
     */
    public void refreshReminders(){
        try{
            startQuickReminderService(mContext);
        }catch (Exception e){
            Log.e("refreshReminders",e.toString());
            return;
        }
        try{
            // Widget failures are ignored, so a save or clear still reports success.
            Widget_Quick_Access.updateForced(mContext);
        }catch (Exception e){}
    }

}
