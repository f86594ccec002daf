package main.java.com.selvavia._new_ui.custom_classes.module_classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.speech.synthesis.DB.QueryMaker;
import com.johnnysapp.R;

import java.io.File;
import java.util.Date;

import main.java.com.selvavia._new_ui.attachment_helper.Attachments;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class ToDo extends Table{
    public int LAST_SORT=1;

    public Attachments attachments;
    public Reminder reminder;

    public static final int MSG_TYPE_ASK = 0;
    public static final int MSG_TYPE_SMS = 1;
    public static final int MSG_TYPE_WA = 2;
    public static final int MSG_TYPE_EMAIL = 3;
    public static final int MSG_TYPE_CALL = 4;

    protected QueryMaker queryMaker;

    /**
     * Sets up the reminder and attachments helpers on the same database and builds the one query
     * that every open and search method uses.
     */
    public ToDo(Context context, SQLiteDatabase db){
        super(context, db, "todo_list", "ID");
        attachments = new Attachments(mContext,Db);
        reminder = new Reminder(mContext, Db);
        // A new task starts with no repeat; the query uses the same "N" through IFNULL(R.RFRQ,'N')
        // when a task has no reminder row.
        reminder.repeatFrq = "N";
        queryMaker=new QueryMaker(context,db);
        // REMINDER_ON is the reminder time when R.REMINDER is 'T' and the task time otherwise, so
        // the default sort orders tasks by whichever time will fire. ATTACHS counts the attachment
        // rows per task and is what openToDo checks.
        queryMaker.select("T.ID,T.TASK_NAME,T.TASK_TYPE,TT.DESCRIPTION,T.TASK_NOTE,T.TASK_TIME,T.ENTRY_TIME," +
                "'F' BMORE," +
                "COUNT(A.PID) ATTACHS," +
                "IFNULL(R.REMINDER,'F') REMINDER," +
                "T.CONTACT_URI,IFNULL(T.ASSET_ID,0) ASSET_ID," +
                "IFNULL(R.REMINDED,'F') REMINDED,R.REMIND_ON,IFNULL(R.RFRQ,'N') RFRQ,R.SNOOZE_TOTAL," +
                "T.MSG_TYPE,(CASE R.REMINDER WHEN 'T' THEN R.REMIND_ON ELSE T.TASK_TIME END) REMINDER_ON," +
                "IFNULL(T.LAST_TIME,'') LAST_TIME,IFNULL(T.LAST_VIEW,'') LAST_VIEW,T.LINK_TASK,R.MSG_MODE,R.MSG_TRY,R.ID RID,RQ.ID RQID ");
        queryMaker.from("todo_list T ");
        // LEFT JOINs keep tasks that have no type description, attachment or reminder. The
        // attachment and queue joins can yield several rows per task, and the GROUP BY T.ID below
        // folds them back into one row per task.
        queryMaker.join("LEFT JOIN para TT ON TT.PCODE=T.TASK_TYPE AND TT.PTYPE='TODO' " +
                "LEFT JOIN data_attached A ON A.TYPE='T' AND A.PID=T.ID " +
                "LEFT JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID " +
                "LEFT JOIN reminder_q RQ ON RQ.REMINDER_ID=R.ID ");
        queryMaker.where("");
        queryMaker.orderBy("REMINDER_ON","DESC");
        queryMaker.groupBy("T.ID");
        // Text search matches against this single string of name, type, description, note, times
        // and attachment data. IFNULL stops one null column from making the whole string null.
        queryMaker.filterFields("(IFNULL(T.TASK_NAME,'')||' '||IFNULL(T.TASK_TYPE,'')||' '||IFNULL(TT.DESCRIPTION,'')||' '||IFNULL(T.TASK_NOTE,'')||' '||IFNULL(T.ENTRY_TIME,'')||' '||IFNULL(T.TASK_TIME,'')||' '||IFNULL(A.ATTACH_DATA,''))");
   }

    /**
     * Clears any search text and limits the query to one ID, so a filter left from a list search
     * cannot hide the record. Returns false when open fails and leaves ID, reminder and
     * attachments as they were.
     */
    public boolean openToDo(int todoID){
        if (open(queryMaker.filter("").where("WHERE T.ID="+todoID).generateSearchSQL(0))) {
            this.ID = todoID;
            reminder.open(this.ID, "T");
            // Attachments are opened only when the grouped count is above zero. Otherwise a fresh
            // Attachments object replaces the old one, so a list from an earlier record is not
            // carried over and saved under this ID.
            if (record().getAsInteger("ATTACHS") > 0) {
                attachments.open(todoID, "T");
            }else{
                attachments=new Attachments(mContext,Db);
            }
            return true;
        }else{
            return false;
        }
    }

    public ToDo filter(String filterWith,String whereClause){
        queryMaker.filter(filterWith).where(whereClause);
        return this;
    }

    /**
     * Counts every row of the table through a cursor and ignores the current filter and where
     * clause. Any error gives 0.
     */
    public int getRecordCount(){
        int rows=0;
        try{
            String sql = "SELECT ID FROM " + tableName;
            Cursor c = Db.rawQuery(sql, null);
            try {
                if (c != null) {
                    rows = c.getCount();
                }
            } finally {
                if(c!=null) c.close();
            }
        }catch(Exception e){
            return 0;
        }
        return rows;
    }

    /**
     * Drops the search text but keeps the caller's where clause. Page 0 is requested.
     */
    public boolean openAllEx(String whereClause){
        return openAll(queryMaker.filter("").where(whereClause).generateSearchSQL(0));
    }

    /**
     * Reuses whatever filter, where and order were last set on the query, so filter() or
     * updateSort() must be called first. position is passed through as the page or offset.
     */
    public boolean openSearch(int position){
        return openAll(queryMaker.generateSearchSQL(position));
    }

    /**
     * Runs the search and calls runAfterExec once on each path. That path is rows found, no rows
     * but suggestions to try, no rows and no suggestions, or a failed open. When the query has
     * suggestions, the search is re-run inside the Runnable given to the suggestion step, and the
     * callback runs after that.
     */
    public void openSearchWithSuggestions(final int position,final Runnable runAfterExec){
        boolean bCalled=false;
        try {
            clearError();
            if(openSearch(position)){
                if(recordList().size()>0){
                    sError="";
                    bCalled=true;
                    runAfterExec.run();
                }else if(queryMaker.suggestionsAvailable()){
                    bCalled=true;
                    queryMaker.generateSearchWithSuggestions(new Runnable() {
                        @Override
                        public void run() {
                            // A failed re-run with no error text is reported as "empty result", so
                            // callers can tell it from success through sError.
                            if (!openSearch(position)) sError=sError.equals("")?"empty result":sError;
                            runAfterExec.run();
                        }
                    });
                }else{
                    bCalled=true;
                    runAfterExec.run();
                }
            }else{
                sError=sError.equals("")?"empty result":sError;
                bCalled=true;
                runAfterExec.run();
            }
        }catch (Exception ex){
            sError = ex.toString();
            Log.e("open", ex.toString());
            // bCalled stops a second call when the exception comes from inside the callback
            // itself.
            if(!bCalled) runAfterExec.run();
        }
    }

    public String getOrderBy(){
        return queryMaker.getOrderBy();
    }

    public String getOrder(){
        return queryMaker.getOrder();
    }

    public void orderBy(String orderBy,String order){
        queryMaker.orderBy(orderBy,order);
    }

    public String[] popupOptions(){
        return mContext.getResources().getStringArray(R.array.popup_options_todo);
    }

    public String[] sortOptions() {
        return mContext.getResources().getStringArray(R.array.sort_options_todo);
    }

    /**
     * Maps the sort menu index to a column. For example, index 3 sorts by last change time,
     * falling back to entry time. An index outside 0 to 5 keeps REMINDER_ON.
     */
    public void updateSort(int sortBy,String order){
        String orderBy="REMINDER_ON";
        switch (sortBy) {
            case 0 : orderBy="TASK_TIME"; break;
            case 1 : orderBy="REMINDER_ON"; break;
            case 2 : orderBy="DESCRIPTION"; break;
            case 3 : orderBy="IFNULL(LAST_TIME,ENTRY_TIME)"; break;
            case 4 : orderBy="ENTRY_TIME"; break;
            case 5 : orderBy="IFNULL(LAST_VIEW,ENTRY_TIME)"; break;
        }
        // An empty order string keeps the current direction.
        orderBy(orderBy.equals("")?getOrderBy():orderBy, order.equals("")?getOrder():order);
    }

    public boolean saveOrUpdate(int todoID, ContentValues cv){
        try{
            ID=todoID;
            boolean updateMode=todoID>0?true:false;
            clearError();
            if(ID>0){
                update(ID, cv);
            }
            else{
                cv.put("ENTRY_TIME",DateUtils.getDateTimeStr());
                cv.put("LINK_TASK", 0);
                todoID=ID=insert(cv);
                // A new task has no reminder row yet, so the reminder is marked changed to make
                // sure it is written.
                reminder.changed=true;
            }
            if(updateMode){
                // Only existing tasks call moveReminder; the current reminder ID is passed before
                // it is saved again.
                Reminder.moveReminder(mContext,reminder.ID,"T",false,true);
            }
            // The third argument is true only for task types PLST, PLAN and SMS. A missing
            // TASK_TYPE throws here and ends in the catch, which returns false.
            if(!reminder.save(todoID,"T",(cv.getAsString("TASK_TYPE").equals("PLST") || cv.getAsString("TASK_TYPE").equals("PLAN") || cv.getAsString("TASK_TYPE").equals("SMS")?true:false))) return false;
            return attachments.save(todoID, "T", updateMode);
        }catch(Exception ex){
            sError = ex.toString();
            Log.e("saveOrUpdate", ex.toString());
            return false;
        }
    }

    public boolean saveAs(){
        return saveAs(record());
    }

    /**
     * Inserts cv as a new task: the ID key is removed so the database assigns one, and the entry
     * time is reset. The reminder is marked changed so it is written for the new ID. Attachments
     * are saved in insert mode, giving the copy its own attachment rows.
     */
    public boolean saveAs(ContentValues cv){
        try{
            ID=0;
            clearError();
            cv.remove("ID");
            cv.put("ENTRY_TIME",DateUtils.getDateTimeStr());
            ID=insert(cv);
            reminder.changed = true;
            if(!reminder.save(ID,"T")) return false;
            return attachments.save(ID, "T", false);
        }catch(Exception ex){
            sError = ex.toString();
            Log.e("saveAs", ex.toString());
            return false;
        }
    }

    /** A Runnable for deleteToDo whose callback is named onToDoFinished. */
    public static abstract class ToDoListener implements Runnable {
        public abstract void onToDoFinished();

        @Override
        public void run() {
            onToDoFinished();
        }
    }

    public void deleteToDo(final int todoID,final Runnable afterConfirmYes){
        try{
            ToDo mToDo=new ToDo(mContext,Db);
            mToDo.openToDo(todoID);
            new AlertDialog.Builder(mContext)
                    .setTitle(R.string.action_confirm)
                    .setMessage(Lang.getString(mContext,R.string.label_confirm_delete_x,mToDo.record().getAsString("TASK_NAME")))
                    .setPositiveButton(R.string.action_yes_yes,new DialogInterface.OnClickListener(){
                        public void onClick(DialogInterface d, int which){
                            deleteAToDo(todoID);
                            if(afterConfirmYes!=null) afterConfirmYes.run();
                        }
                    })
                    .setNegativeButton(R.string.action_no_no, null)
                    .setCancelable(true)
                    .show();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Audio files are removed first, while their file names can still be read from data_attached.
     * Then the task, its attachment rows and its reminder rows are deleted. Errors go to sError.
     */
    public void deleteAToDo(int todoID){
        clearError();
        try{
            Cursor c= Db.rawQuery("SELECT ATTACH_ID, ATTACH_DATA FROM data_attached WHERE TYPE='T' AND PID ="+String.valueOf(todoID), null);
            try{
                while(c.moveToNext()){
                    // Only attachments whose ATTACH_ID contains "recording:" have a file, which
                    // sits under the audio directory and is named by ATTACH_DATA.
                    if(c.getString(c.getColumnIndex("ATTACH_ID")).contains("recording:")) new File(DirHelper.DIR_AUDIOS+ DirHelper.DIR_SEPARATOR +c.getString(c.getColumnIndex("ATTACH_DATA"))).delete();
                }
                Db.delete("todo_list", "ID=" + String.valueOf(todoID), null);
                Db.delete("data_attached"," TYPE='T' AND PID="+String.valueOf(todoID),null);
                Db.delete("reminders"," TYPE='T' AND PID="+String.valueOf(todoID),null);
            }finally{
                if(c!=null)c.close();
            }
        }catch(Exception ex){
            sError = ex.toString();
            Log.e("deleteToDo", ex.toString());
        }
    }

    /**
     * Fills this object's record and reminder from the shared text without writing to the
     * database; a save must follow. The type, contact and asset are cleared, since the text does
     * not carry them. Returns false when parsing fails or any field is missing.
     */
    public boolean setFromString(String sCopyPasteVoiceText){
        try{
            ContentValues cv=getFromString(sCopyPasteVoiceText);
            if(cv==null) return false;
            Settings mSettings=new Settings(mContext,Db);
            // Replaces the record so no ID or other column from an earlier open is kept.
            recordResult=new ContentValues();
            record().put("LAST_TIME", DateUtils.getDateTimeStr());
            record().put("TASK_NAME", cv.getAsString("TASK_NAME"));
            record().put("TASK_TYPE", "");
            record().put("TASK_TIME", cv.getAsString("TASK_TIME"));
            record().put("TASK_NOTE", cv.getAsString("TASK_NOTE"));
            record().put("CONTACT_URI", "");
            record().put("ASSET_ID", 0);
            reminder.changed=true;
            reminder.enabled=cv.getAsBoolean("REMINDER");
            reminder.remindOn=cv.getAsString("REMIND_ON");
            reminder.repeatFrq=cv.getAsString("REMINDER_FRQ");
            // The messaging modes come from the settings, with "JAM" when a setting is absent.
            reminder.msgMode=mSettings.getSetting("MESSAGING_DEFAULT", "JAM");
            reminder.msgAlt=mSettings.getSetting("MESSAGING_DEFAULT_ALT", "JAM");
            reminder.frqDays=cv.getAsInteger("REMINDER_DAYS");
            reminder.snooze_total=cv.getAsInteger("SNOOZE_TOTAL");
            return true;
        }catch(Exception ex){
            return false;
        }
    }

    public static ContentValues getFromString(String sCopyPasteVoiceText){
        try{
            if(!sCopyPasteVoiceText.startsWith("toDo:")) return null;
            String body=sCopyPasteVoiceText.substring(6);
            int end = body.indexOf("\n\n - sent by ");
            body=body.substring(0,end);
            // The limit of 4 keeps any further newlines inside the note.
            String[] lines=body.split("\n", 4);
            String[] taskParts=lines[1].split(" ");
            String[] reminderParts=lines[2].split(" ");
            ContentValues cv=new ContentValues();
            cv.put("TASK_NAME",lines[0]);
            cv.put("TASK_TIME",taskParts[0]+" "+taskParts[1]);
            cv.put("TASK_NOTE",lines[3].substring(7));
            cv.put("REMINDER", "R".equals(reminderParts[2]));
            cv.put("REMIND_ON",reminderParts[0]+" "+reminderParts[1]);
            cv.put("REMINDER_FRQ",taskParts[2]);
            cv.put("REMINDER_DAYS",Integer.parseInt(taskParts[3]));
            cv.put("SNOOZE_TOTAL", 0);
            return cv;
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * Exchanges TASK_TIME between two tasks. Both records are read before either update, so the
     * second write does not see the first one's new value. Reminders are not changed.
     */
    public static boolean swap(Context context, SQLiteDatabase db, int todoID1, int todoID2){
        try{
            ToDo mToDo1=new ToDo(context,db);
            ToDo mToDo2=new ToDo(context,db);
            mToDo1.openToDo(todoID1);
            mToDo2.openToDo(todoID2);
            ContentValues cv=new ContentValues();
            cv.put("TASK_TIME",mToDo1.record().getAsString("TASK_TIME"));
            db.update("todo_list", cv, "ID="+String.valueOf(todoID2),null);
            cv.clear();
            cv.put("TASK_TIME",mToDo2.record().getAsString("TASK_TIME"));
            db.update("todo_list", cv, "ID="+String.valueOf(todoID1),null);
            return true;
        }catch(Exception ex){
            return false;
        }
    }

    /**
     * Called when a timer task finishes. It can log the elapsed time from the task time to now as
     * a MyLogs entry. It then either moves the task to the next time given by sTime and sTimer,
     * which are converted from local form, or deletes it. The method does nothing if the task
     * cannot be opened.
     */
    public static void repeatATimerTodo(Context context,int todoID,boolean bCreateLog,boolean bRepeat,String sTime,String sTimer,String sAlarmName){
        try{
            ToDo mToDo=new ToDo(context,ActivityEx.Db);
            if(!mToDo.openToDo(todoID)) return;
            if(bCreateLog){
                MyLogs mMyLogs=new MyLogs(context,ActivityEx.Db);
                mMyLogs.record.clear();
                mMyLogs.record.PTYPE="TODO";
                mMyLogs.record.PID=todoID;
                mMyLogs.record.TRN_TYPE="TODO";
                mMyLogs.record.TRN_DATE=DateUtils.getDateTimeStr();
                mMyLogs.record.TRN_NAME=mToDo.record().getAsString("TASK_NAME");
                // The log text is the task name, the absolute time since the task time, the task
                // and current local times, and the alarm name, one per line.
                mMyLogs.record.TRN_DESC= mToDo.record().getAsString("TASK_NAME") +"\n"+
                        DateUtils.timeStr(
                                DateUtils.diffInSecondsAbs(
                                        DateUtils.getDateTime(mToDo.record().getAsString("TASK_TIME")),DateUtils.getDateTime()),
                                true,true)+"\n"+DateUtils.getLocalDateTime(mToDo.record().getAsString("TASK_TIME"))+" to "+DateUtils.getLocalDateTime()+"\n"+
                        sAlarmName;
                mMyLogs.record.ENTRY_TIME=DateUtils.getDateTimeStr();
                mMyLogs.record.LAST_TIME=DateUtils.getDateTimeStr();
                mMyLogs.record.LAST_VIEW="";
                mMyLogs.save();
            }
            if(bRepeat){
                sTime= DateUtils.localToDate(sTime);
                sTimer= DateUtils.localToTime(sTimer);
                Date dNext= DateUtils.getDateTime(sTime+" "+sTimer);
                if(mToDo.reminder.enabled){
                    // Keeps the reminder's gap to the task. A reminder 30 minutes before the task
                    // is placed 30 minutes before dNext, and one after the task stays after it.
                    Date dTask= DateUtils.getDateTime(mToDo.record().getAsString("TASK_TIME"));
                    Date dRemind= DateUtils.getDateTime(mToDo.reminder.remindOn);
                    int gap=(int) DateUtils.diffInMinutesAbs(dTask,dRemind);
                    if(dRemind.before(dTask)) gap=-gap;
                    dNext= DateUtils.addDateTime(dNext,gap,"M");
                    mToDo.reminder.remindOn= DateUtils.getDateTimeStr(dNext);
                    mToDo.reminder.changed=true;
                }
                // The row is rebuilt from the loaded record with the new time and an updated
                // LAST_TIME. Saving with the existing ID takes the update path, which also saves
                // the reminder time moved above.
                ContentValues cv=new ContentValues();
                cv.put("LAST_TIME", DateUtils.getDateTimeStr());
                cv.put("TASK_NAME",mToDo.record().getAsString("TASK_NAME"));
                cv.put("TASK_TYPE",mToDo.record().getAsString("TASK_TYPE"));
                cv.put("TASK_TIME",sTime+" "+sTimer);
                cv.put("TASK_NOTE",mToDo.record().getAsString("TASK_NOTE"));
                cv.put("CONTACT_URI",mToDo.record().getAsString("CONTACT_URI"));
                cv.put("ASSET_ID",mToDo.record().getAsString("ASSET_ID"));
                mToDo.saveOrUpdate(todoID,cv);
            }else{
                // A timer that does not repeat is removed with its attachments and reminder.
                mToDo.deleteAToDo(todoID);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds text such as "Repeat 2/3, Next: <time>" for a task that belongs to a chain of linked
     * tasks, and returns "" when there is no chain or any error occurs.
     */
    public static String getRepeatingReminderStr(int todoID) {
        try{
            int linkTodoID=0;
            // Finds the chain head through LINK_TASK. Plan, timer and plan-list tasks are skipped,
            // so for them the head stays the task itself.
            Cursor c= ActivityEx.Db.rawQuery("SELECT LINK_TASK FROM todo_list WHERE ID="+todoID+" AND TASK_TYPE NOT IN ('PLAN','TIMR','PLST') ",null);
            try{
                if(c!=null && c.getCount()>0 && c.moveToFirst()){
                    linkTodoID=c.getInt(c.getColumnIndex("LINK_TASK"));
                }
            }finally {
                if(c!=null) c.close();
            }
            if(linkTodoID<=0) linkTodoID=todoID;
            // The chain is the head, every task linked to the head or to this task, ordered by
            // entry time, and only tasks that have a reminder.
            c= ActivityEx.Db.rawQuery("SELECT T.ID,R.ID RID,R.REMIND_ON,R.RFRQ,R.RFRQDAYS FROM todo_list T " +
                    "INNER JOIN reminders R ON R.TYPE='T' AND R.PID=T.ID " +
                    "WHERE (T.LINK_TASK="+linkTodoID+" OR T.LINK_TASK="+todoID+" OR T.ID="+linkTodoID+") " +
                    "ORDER BY T.ENTRY_TIME ASC",null);
            try{
                // A chain of one row gives no text.
                if(c!=null && c.getCount()>1){
                    while(c.moveToNext()){
                        if(c.getInt(c.getColumnIndex("ID"))==todoID){
                            String sReminderFrequency=c.getString(c.getColumnIndex("RFRQ"));
                            // The cursor position is zero-based. For example, with three rows and
                            // this task second, the text reads "Repeat 2/3", and "Next" takes the
                            // third row's reminder time.
                            String sRepeating= "Repeat "+(c.getPosition()+1)+"/"+c.getCount();
                            if(c.moveToNext()){
                                sRepeating+=", Next: "+DateUtils.getLocalDateTime(c.getString(c.getColumnIndex("REMIND_ON")));
                            }else{
                                // For the last task, the next time is worked out from its own
                                // reminder time, frequency and day count, and none is shown when
                                // the frequency is "N".
                                if(c.moveToLast() && !sReminderFrequency.equals("N")){
                                    sRepeating+=", Next: "+DateUtils.getLocalDateTime(Reminder.getNewDateTime(DateUtils.getDateTime(c.getString(c.getColumnIndex("REMIND_ON"))),sReminderFrequency,c.getInt(c.getColumnIndex("RFRQDAYS"))));
                                }
                            }
                            return sRepeating;
                        }
                    }
                }
            }finally{
                if(c!=null) c.close();
            }
        }catch(Exception ex){
            Log.e("getRepeatingReminderStr",ex.toString());
        }
        return "";
    }
}
