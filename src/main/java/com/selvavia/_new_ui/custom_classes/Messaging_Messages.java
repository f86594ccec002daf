/*
 * Reads and writes rows of the "messaging_messages" SQLite table on Android, each joined to its
 * chat and member rows. Every read method appends a WHERE/ORDER clause to getSelectionSQL and
 * turns each cursor row into a Record with Record.from, storing the result in the shared record
 * field, in recordsList, or, for list queries, also in the inherited recordResultList. save writes
 * a Record back, updating when its ID is positive and inserting otherwise. markRead cancels
 * notifications for a chat's incoming messages, reports read status over FCM for "JAM" senders and
 * then moves statuses forward. Failures are caught, logged, kept in sError and reported as a false
 * return.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;
import main.java.com.selvavia._new_ui.firebase.FirebaseJobService;

/**
 * Bound to table "messaging_messages" with key column "ID". record and recordsList are final and
 * are reused by every open call, so a caller must read the results of one call before making the
 * next.
 */
public class Messaging_Messages extends Table {

    private final String TAG = this.getClass().toString();
    /**
     * A single instance for the object's lifetime; open and openLastSentChatMessage copy fields
     * into it instead of replacing it, so references callers already hold stay valid.
     */
    public final Record record;
    /**
     * Filled by the list queries, which clear it first and add one new Record per row.
     */
    public final ArrayList<Record> recordsList;

    public Messaging_Messages(Context context, SQLiteDatabase mDb) {
        super(context, mDb, "messaging_messages", "ID");
        record=new Record();
        recordsList=new ArrayList<Record>();
    }

    @Override
    public boolean open(int ID) {
        /*
        loads single row for given ID
        return boolean
         */
        Cursor cursor=null;
        boolean success=false;
        try {
            record.clear();
            // The clause is appended to the inner-joined select, so a message whose chat or member
            // row is missing is not found even when its ID exists.
            cursor=Db.rawQuery(getSelectionSQL()+" WHERE M.ID=?",new String[]{String.valueOf(ID)});
            if(cursor!=null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // Record.from builds a temporary object and copy moves its fields into the
                        // shared record, so the record instance never changes identity.
                        Record.copy(Record.from(cursor),record);

                        recordsList.add(record);
                        success=true;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            success=false;
            if(cursor!=null){
                try{
                    cursor.close();
                }catch(Exception ignore){}
            }
            // The exception text is kept for the caller, who only sees false.
            this.sError =e.toString();
            Log.e(TAG+".open",e.toString());
        }
        return success;
    }

    public boolean openChatMessages(int CHAT_ID,boolean isTop) {
        /*
        opens messages of given chat_id
        when isTop is set, chats in mode 'C' only give
        their top-level messages (MSG_ID=0)
        */

        Cursor cursor=null;
        boolean success=false;
        try {
            record.clear();
            recordsList.clear();
            // A new list is created so rows from an earlier query never mix in; rows are added to
            // it and to recordsList in the same order, so index i in both lists refers to the same
            // row.
            this.recordResultList =new ArrayList<ContentValues>();

            // The CASE is evaluated per row: in a chat with mode 'C' a row passes only if MSG_ID
            // is 0, in any other mode 1=1 lets it through; for a 'C' chat holding rows with MSG_ID
            // 0, 0 and 5, two rows are returned.
            String topFilter=isTop ? " AND CASE MC.CHAT_MODE WHEN 'C' THEN M.MSG_ID=0 ELSE 1=1 END ":"";
            cursor=Db.rawQuery(getSelectionSQL()+" WHERE M.CHAT_ID=? "+topFilter+" ORDER BY M.MSG_TIME ASC",new String[]{String.valueOf(CHAT_ID)});
            if(cursor!=null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        this.recordResultList.add(cursorToContentValues(cursor));
                        recordsList.add(Record.from(cursor));
                    }
                    // success is only set when at least one row was read, so an empty chat returns
                    // false while sError keeps its previous value.
                    success=true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            success=false;
            if(cursor!=null){
                try{
                    cursor.close();
                }catch(Exception ignore){}
            }
            this.sError =e.toString();
            Log.e(TAG+".openChatMessages",e.toString());
        }
        return success;
    }
    public boolean openLastSentChatMessage(int CHAT_ID,int JAM_ID) {
        /*
        opens the last outgoing message sent by JAM
        for the given chat and member
        */
        Cursor cursor=null;
        boolean success=false;
        try {
            record.clear();
            // JAM_ID is matched against the MEMBER_ID column; sorting by MSG_TIME descending with
            // LIMIT 1 keeps only the newest matching row, and recordsList is left untouched.
            cursor=Db.rawQuery(getSelectionSQL()+
                    " WHERE M.CHAT_ID=? AND M.MEMBER_ID=? AND M.MSG_DIRECTION='OUT' "+
                    " AND M.MSG_SENT_BY='JAM' ORDER BY M.MSG_TIME DESC LIMIT 1",
                    new String[]{String.valueOf(CHAT_ID),String.valueOf(JAM_ID)});
            if(cursor!=null) {
                if (cursor.getCount() > 0) {
                    if (cursor.moveToNext()) {
                        Record.copy(Record.from(cursor),record);

                        success=true;
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            success=false;
            if(cursor!=null){
                try{
                    cursor.close();
                }catch(Exception ignore){}
            }
            this.sError =e.toString();
            Log.e(TAG+".openChatMessages",e.toString());
        }
        return success;
    }

    public boolean openMesagesByType(String SRC) {
        /*
        opens all messages of a given type
         */

        Cursor cursor=null;
        boolean success=false;
        try {
            this.record.clear();
            this.recordsList.clear();
            this.recordResultList =new ArrayList<ContentValues>();

            // SRC is compared exactly; rows are grouped by SRC_ID and, within the same SRC_ID,
            // ordered by ID.
            cursor=Db.rawQuery(getSelectionSQL()+" WHERE M.SRC=? ORDER BY M.SRC_ID,M.ID ASC",new String[]{SRC});
            if(cursor!=null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        this.recordResultList.add(cursorToContentValues(cursor));
                        recordsList.add(Record.from(cursor));
                    }
                    success=true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            success=false;
            if(cursor!=null){
                try{
                    cursor.close();
                }catch(Exception ignore){}
            }
            this.sError =e.toString();
            Log.e(TAG+".openMemberMessages",e.toString());
        }
        return success;
    }

    /**
     * Loads every message of one member across all chats, oldest first by MSG_TIME, in the same
     * way as openChatMessages; returns false when the member has none.
     */
    public boolean openMemberMessages(int MEMBER_ID) {
        Cursor cursor=null;
        boolean success=false;
        try {
            this.record.clear();
            this.recordsList.clear();
            this.recordResultList =new ArrayList<ContentValues>();

            cursor=Db.rawQuery(getSelectionSQL()+" WHERE M.MEMBER_ID=? ORDER BY M.MSG_TIME ASC",new String[]{String.valueOf(MEMBER_ID)});
            if(cursor!=null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        this.recordResultList.add(cursorToContentValues(cursor));
                        recordsList.add(Record.from(cursor));
                    }
                    success=true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            success=false;
            if(cursor!=null){
                try{
                    cursor.close();
                }catch(Exception ignore){}
            }
            this.sError =e.toString();
            Log.e(TAG+".openMemberMessages",e.toString());
        }
        return success;
    }
    @Override
    public boolean openAll() {
        Cursor cursor=null;
        boolean success=false;
        try {
            this.recordsList.clear();
            this.record.clear();
            this.recordResultList =new ArrayList<ContentValues>();

            // No WHERE clause is added, so the selection arguments are null; messages lacking a
            // matching chat or member row are still left out by the joins.
            cursor=Db.rawQuery(getSelectionSQL()+" ORDER BY M.MSG_TIME ASC",null);
            if(cursor!=null) {
                if (cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        this.recordResultList.add(cursorToContentValues(cursor));
                        recordsList.add(Record.from(cursor));
                    }
                    success=true;
                }
                cursor.close();
            }
        } catch (Exception e) {
            success=false;
            if(cursor!=null){
                try{
                    cursor.close();
                }catch(Exception ignore){}
            }
            this.sError =e.toString();
            Log.e(TAG+".openAll",e.toString());
        }
        return success;
    }

    public boolean save(int chatId,int referMsgId,int memberId) {
        // Saves the shared record, so after an insert the new row ID is written back into
        // record.ID.
        return save(record, chatId, referMsgId, memberId);
    }

    public boolean save(Record mRec,int chatId,int referMsgId,int memberId) {
        /*
        the passed ids are stored in place of
        CHAT_ID, MSG_ID and MEMBER_ID held in the record
         */
        boolean success=false;
        try {
            ContentValues cv=new ContentValues();

            // These three values come from the parameters, not from mRec, and mRec's own CHAT_ID,
            // MSG_ID and MEMBER_ID are not changed to match.
            cv.put("CHAT_ID",chatId);
            cv.put("MSG_ID",referMsgId);
            cv.put("MEMBER_ID",memberId);

            cv.put("SRC",mRec.SRC);
            cv.put("SRC_ID",mRec.SRC_ID);
            cv.put("MSG_DIRECTION",mRec.MSG_DIRECTION);
            cv.put("NID",mRec.NID);
            cv.put("MSG_TIME",mRec.MSG_TIME);
            cv.put("MSG_TEXT",mRec.MSG_TEXT);
            cv.put("MSG_SENT_BY",mRec.MSG_SENT_BY);
            cv.put("MSG_STATUS",mRec.MSG_STATUS);
            cv.put("MSG_SENT_ON",mRec.MSG_SENT_ON);
            cv.put("MSG_DELIVERED_ON",mRec.MSG_DELIVERED_ON);
            cv.put("MSG_ATTEMPTS",mRec.MSG_ATTEMPTS);
            cv.put("MSG_MODE",mRec.MSG_MODE);
            cv.put("MSG_TRY",mRec.MSG_TRY);
            cv.put("ERROR_INFO",mRec.ERROR_INFO);
            // CHAT_NAME, MNAME, MNUMBER and MTOKEN come from the joined tables, so they are never
            // written here.
            cv.put("MSG_BUNDLE",mRec.MSG_BUNDLE);

            // A positive ID selects an update of that row; 0 or a negative ID inserts a new row.
            if(mRec.ID >0){
                Db.update(tableName,cv,"ID=?",new String[]{String.valueOf(mRec.ID)});
            }
            else {
                // SQLiteDatabase.insert returns -1 on failure, so a failed insert leaves mRec.ID
                // at -1 and the check below yields false; the inherited ID field gets the same
                // value.
                ID = (int)Db.insert(this.tableName,"ID",cv);
                mRec.ID=ID;
            }
            // For updates the result depends only on mRec.ID, not on how many rows the update
            // changed.
            success=mRec.ID!=-1;
        }catch (Exception e){
            this.sError=e.toString();
            Log.e(TAG+".save",e.toString());
        }
        return success;
    }
    public boolean deleteChatMessages(int CHAT_ID) {
        boolean success=false;
        // The error is cleared first so sError afterwards reflects only this call.
        this.clearError();
        try {
            // The count of deleted rows is not checked, so the call returns true even when the
            // chat had no messages.
            Db.delete(tableName,"CHAT_ID=?",new String[]{String.valueOf(CHAT_ID)});
            success=true;
        }catch (Exception e){
            this.sError=e.toString();
            Log.e("deleteChatMessages",e.toString());
        }
        return success;
    }
    /**
     * Step 1 selects incoming messages with status 'D' or 'R' and handles each one; step 2 then
     * turns the chat's remaining 'D' rows into 'R'. Both steps swallow every exception, so the
     * caller gets no result or error text.
     */
    public void markRead(int CHAT_ID){
        /*STEP 1*/
        Cursor cursor=null;
        try{
            cursor=Db.rawQuery(
                    "SELECT ID FROM "+tableName+" WHERE CHAT_ID='"+String.valueOf(CHAT_ID)+"' "+
                            " AND MSG_DIRECTION='IN' AND MSG_STATUS IN('D','R')",null);
            if(cursor!=null) {
                if (cursor.getCount() > 0) {
                    // A separate instance loads each row, so this object's record and recordsList
                    // are not overwritten by the loop.
                    Messaging_Messages messages = new Messaging_Messages(mContext, Db);
                    while (cursor.moveToNext()) {
                        // open reads the full joined row, which provides the notification id, the
                        // sender and the member's token and number used below.
                        messages.open(cursor.getInt(0));
                        try {
                            NotificationManager notificationManager=(NotificationManager)
                                    mContext.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Each row is handled in two separate try blocks, so a failure to
                            // cancel the notification does not stop the status change in the
                            // second block.
                            notificationManager.cancel(messages.record.NID);
                            /*clear notification id so that repeated
                            call do not clear the notification again*/
                            ContentValues values=new ContentValues();
                            values.put("NID",0);
                            // Setting NID to 0 also means the row's next pass through step 1
                            // cancels id 0 instead of the original notification.
                            Db.update(tableName,values,"ID="+String.valueOf(messages.record.ID),null);
                        }catch (Exception ignore){}
                        try {
                            // For "JAM" senders the status 'R' is sent to the member's token and
                            // number with SRC_ID as the message id, and 'C' is written only when
                            // the callback reports success; for any other sender 'C' is written at
                            // once.
                            if(messages.record.MSG_SENT_BY.equals("JAM")) {
                                int MSG_ID=messages.record.SRC_ID;
                                // Copied into a final local so the anonymous callback can use it
                                // after the loop has moved on to other rows.
                                final int REC_ID=messages.record.ID;
                                FirebaseJobService.sendFCMStatusTo(mContext,
                                        messages.record.MTOKEN,
                                        messages.record.MNUMBER,
                                        "R", MSG_ID, new FirebaseJobService.AfterSent() {
                                            @Override
                                            public void run(boolean success) {
                                                if(success) {
                                                    try {
                                                        ContentValues values = new ContentValues();
                                                        values.put("MSG_STATUS", "C");
                                                        Db.update(tableName, values, "ID=" + String.valueOf(REC_ID), null);
                                                    } catch (Exception ignore) {
                                                    }
                                                }
                                            }
                                        });
                            }
                            else{
                                ContentValues values=new ContentValues();
                                values.put("MSG_STATUS","C");
                                Db.update(tableName, values, "ID=" + String.valueOf(messages.record.ID), null);
                            }

                        }catch (Exception ignore){}
                    }
                }
            }
        }catch (Exception ignore){
        }
        finally {
            if(cursor!=null){
                try{
                    cursor.close();
                }catch(Exception ignore){}
            }
        }
        /*- STEP 2 : marks delivered incoming messages as read */
        try {
            // Runs after step 1, so it only changes rows still at 'D', such as "JAM" rows that the
            // callback has not yet set to 'C'.
            Db.execSQL("UPDATE "+tableName+" SET MSG_STATUS='R' " +
                    "WHERE CHAT_ID='"+String.valueOf(CHAT_ID)+"' " +
                    "AND MSG_DIRECTION='IN' AND MSG_STATUS='D'");
        }catch (Exception ignore){}
    }
    /**
     * Counts rows of the chat that are either the message MSG_ID itself or rows whose MSG_ID
     * refers to it, and whose status is not 'C' or 'R'. Example: message 7 with status 'R' and two
     * rows with MSG_ID 7, one 'D' and one 'C', gives 1. Any exception gives 0.
     */
    public int getChatWarnings(int CHAT_ID,int MSG_ID){
        int cnt=0;
        Cursor cursor=null;
        try{
            cursor=Db.rawQuery("SELECT ID FROM "+tableName+" " +
                    "WHERE CHAT_ID="+String.valueOf(CHAT_ID)+" " +
                    "AND (ID="+String.valueOf(MSG_ID)+" OR MSG_ID="+String.valueOf(MSG_ID)+") "+
                    " AND MSG_STATUS NOT IN ('C','R')",null);
            if(cursor!=null){
                cnt=cursor.getCount();
            }
        }catch (Exception ignore){}
        finally {
            if(cursor!=null){
                try{
                    cursor.close();
                }catch (Exception ignore){cnt=0;}
            }
        }
        return cnt;
    }
    /**
     * Returns the status of a message for one member, or "P" when no row matches or an error
     * occurs.
     */
    public String getStatusOfMessage(int CHAT_ID, int MSG_ID, int MEMBER_ID) {
        Cursor cursor=null;
        String MSG_STATUS="P";
        try{
            // CASE MSG_ID>0 WHEN 0 applies to rows whose MSG_ID is 0, which are matched by ID;
            // rows with MSG_ID above 0 are matched by their MSG_ID column. With no ORDER BY, the
            // first matching row SQLite returns supplies the status.
            cursor=Db.rawQuery("SELECT MSG_STATUS FROM "+tableName+" WHERE " +
                    "CHAT_ID="+String.valueOf(CHAT_ID)+" AND CASE MSG_ID>0 WHEN 0 THEN ID="+String.valueOf(MSG_ID)+" ELSE MSG_ID="+String.valueOf(MSG_ID)+" END " +
                    " AND MEMBER_ID="+String.valueOf(MEMBER_ID),null);
            if(cursor!=null)
                if(cursor.getCount()>0)
                    if(cursor.moveToFirst())
                        MSG_STATUS=cursor.getString(0);
        }catch (Exception ignore){}
        finally {
            if(cursor!=null){
                try{
                    cursor.close();
                }catch (Exception ignore){MSG_STATUS="P";}
            }
        }
        return MSG_STATUS;
    }

    /**
     * The aliases M, MC and MM are relied on by every WHERE and ORDER clause the read methods
     * append, and the trailing space lets those clauses be concatenated directly. The selected
     * column names must match the names Record.from reads, so a new column has to be added in both
     * places.
     */
    public String getSelectionSQL() {
        return "SELECT " +
                "M.ID," +
                "M.CHAT_ID," +
                "M.MSG_ID," +
                "M.MEMBER_ID," +
                "M.SRC," +
                "M.SRC_ID," +
                "M.MSG_DIRECTION," +
                "M.NID," +
                "M.MSG_TIME," +
                "M.MSG_TEXT," +
                "M.MSG_SENT_BY," +
                "M.MSG_STATUS," +
                "M.MSG_SENT_ON," +
                "M.MSG_DELIVERED_ON," +
                "M.MSG_ATTEMPTS," +
                "M.MSG_MODE," +
                "M.MSG_TRY," +
                "M.ERROR_INFO," +
                "M.MSG_BUNDLE," +
                "MC.CHAT_NAME," +
                "MM.MNAME," +
                "MM.MNUMBER," +
                "MM.MTOKEN " +
                "FROM "+tableName+" M " +
                "INNER JOIN messaging_chats MC ON MC.ID=M.CHAT_ID " +
                "INNER JOIN messaging_members MM ON MM.ID=M.MEMBER_ID ";
    }

    //region RECORD

    public static class Record{
        /**
         * 0 means the record has not been stored; save relies on this to choose insert over
         * update, and a failed insert leaves -1.
         */
        public int ID=0;
        public int CHAT_ID=0;
        /**
         * 0 marks a top-level message; a positive value is the ID of the message it refers to, as
         * the chat-mode filter, getChatWarnings and getStatusOfMessage assume.
         */
        public int MSG_ID=0;
        public int MEMBER_ID=0;
        public String SRC="";
        public int SRC_ID=0;
        /**
         * Defaults to "OUT", and clear restores the same value; the queries compare this column
         * with 'IN' and 'OUT'.
         */
        public String MSG_DIRECTION="OUT";
        /**
         * Used by markRead as the id of the notification to cancel, and reset to 0 there.
         */
        public int NID=0;
        public String MSG_TIME="";
        public String MSG_TEXT="";
        public String MSG_SENT_BY="";
        public String MSG_STATUS="";
        public String MSG_SENT_ON="";
        public String MSG_DELIVERED_ON="";
        public int MSG_ATTEMPTS=0;
        public String MSG_MODE="";
        public String MSG_TRY="";
        public String ERROR_INFO="";
        public String MSG_BUNDLE="";
        /**
         * The last four fields come only from the joined chat and member tables.
         */
        public String CHAT_NAME="";
        public String MNAME="";
        public String MNUMBER="";
        public String MTOKEN="";

        /**
         * Restores the same defaults as the field initializers and returns this, so a reset can be
         * chained.
         */
        public Record clear(){
            ID=0;
            CHAT_ID=0;
            MSG_ID=0;
            MEMBER_ID=0;
            SRC="";
            SRC_ID=0;
            MSG_DIRECTION="OUT";
            NID=0;
            MSG_TIME="";
            MSG_TEXT="";
            MSG_SENT_BY="";
            MSG_STATUS="";
            MSG_SENT_ON="";
            MSG_DELIVERED_ON="";
            MSG_ATTEMPTS=0;
            MSG_MODE="";
            MSG_TRY="";
            ERROR_INFO="";
            MSG_BUNDLE="";
            CHAT_NAME="";
            MNAME="";
            MNUMBER="";
            MTOKEN="";
            return this;
        }
        /**
         * Assigns every field of rFrom to rTo; strings are shared references, which is harmless
         * because Java strings are immutable.
         */
        public static void copy(Record rFrom,Record rTo){
            rTo.ID=rFrom.ID;
            rTo.CHAT_ID=rFrom.CHAT_ID;
            rTo.MSG_ID=rFrom.MSG_ID;
            rTo.MEMBER_ID=rFrom.MEMBER_ID;
            rTo.SRC=rFrom.SRC;
            rTo.SRC_ID=rFrom.SRC_ID;
            rTo.MSG_DIRECTION=rFrom.MSG_DIRECTION;
            rTo.NID=rFrom.NID;
            rTo.MSG_TIME=rFrom.MSG_TIME;
            rTo.MSG_TEXT=rFrom.MSG_TEXT;
            rTo.MSG_SENT_BY=rFrom.MSG_SENT_BY;
            rTo.MSG_STATUS=rFrom.MSG_STATUS;
            rTo.MSG_SENT_ON=rFrom.MSG_SENT_ON;
            rTo.MSG_DELIVERED_ON=rFrom.MSG_DELIVERED_ON;
            rTo.MSG_ATTEMPTS=rFrom.MSG_ATTEMPTS;
            rTo.MSG_MODE=rFrom.MSG_MODE;
            rTo.MSG_TRY=rFrom.MSG_TRY;
            rTo.ERROR_INFO=rFrom.ERROR_INFO;
            rTo.MSG_BUNDLE=rFrom.MSG_BUNDLE;
            rTo.CHAT_NAME=rFrom.CHAT_NAME;
            rTo.MNAME=rFrom.MNAME;
            rTo.MNUMBER=rFrom.MNUMBER;
            rTo.MTOKEN=rFrom.MTOKEN;
        }
        /**
         * Builds a new, independent Record, so later changes to rFrom do not reach the copy.
         */
        public static Record from(Record rFrom){
            Record r=new Record();
            r.ID=rFrom.ID;
            r.CHAT_ID=rFrom.CHAT_ID;
            r.MSG_ID=rFrom.MSG_ID;
            r.MEMBER_ID=rFrom.MEMBER_ID;
            r.SRC=rFrom.SRC;
            r.SRC_ID=rFrom.SRC_ID;
            r.MSG_DIRECTION=rFrom.MSG_DIRECTION;
            r.NID=rFrom.NID;
            r.MSG_TIME=rFrom.MSG_TIME;
            r.MSG_TEXT=rFrom.MSG_TEXT;
            r.MSG_SENT_BY=rFrom.MSG_SENT_BY;
            r.MSG_STATUS=rFrom.MSG_STATUS;
            r.MSG_SENT_ON=rFrom.MSG_SENT_ON;
            r.MSG_DELIVERED_ON=rFrom.MSG_DELIVERED_ON;
            r.MSG_ATTEMPTS=rFrom.MSG_ATTEMPTS;
            r.MSG_MODE=rFrom.MSG_MODE;
            r.MSG_TRY=rFrom.MSG_TRY;
            r.ERROR_INFO=rFrom.ERROR_INFO;
            r.MSG_BUNDLE=rFrom.MSG_BUNDLE;
            r.CHAT_NAME=rFrom.CHAT_NAME;
            r.MNAME=rFrom.MNAME;
            r.MNUMBER=rFrom.MNUMBER;
            r.MTOKEN=rFrom.MTOKEN;
            return r;
        }

        /**
         * Columns are looked up by name, so their order in getSelectionSQL does not matter. A NULL
         * column value makes getString return null, replacing the "" default, and a later equals
         * call on that field, as in markRead, throws.
         */
        public static Record from(Cursor cursor) {
            Record record=new Record();
            record.ID=cursor.getInt(cursor.getColumnIndex("ID"));
            record.CHAT_ID=cursor.getInt(cursor.getColumnIndex("CHAT_ID"));
            record.MSG_ID=cursor.getInt(cursor.getColumnIndex("MSG_ID"));
            record.MEMBER_ID=cursor.getInt(cursor.getColumnIndex("MEMBER_ID"));
            record.SRC=cursor.getString(cursor.getColumnIndex("SRC"));
            record.SRC_ID=cursor.getInt(cursor.getColumnIndex("SRC_ID"));
            record.MSG_DIRECTION=cursor.getString(cursor.getColumnIndex("MSG_DIRECTION"));
            record.NID=cursor.getInt(cursor.getColumnIndex("NID"));
            record.MSG_TIME=cursor.getString(cursor.getColumnIndex("MSG_TIME"));
            record.MSG_TEXT=cursor.getString(cursor.getColumnIndex("MSG_TEXT"));
            record.MSG_SENT_BY=cursor.getString(cursor.getColumnIndex("MSG_SENT_BY"));
            record.MSG_STATUS=cursor.getString(cursor.getColumnIndex("MSG_STATUS"));
            record.MSG_SENT_ON=cursor.getString(cursor.getColumnIndex("MSG_SENT_ON"));
            record.MSG_DELIVERED_ON=cursor.getString(cursor.getColumnIndex("MSG_DELIVERED_ON"));
            record.MSG_ATTEMPTS=cursor.getInt(cursor.getColumnIndex("MSG_ATTEMPTS"));
            record.MSG_MODE=cursor.getString(cursor.getColumnIndex("MSG_MODE"));
            record.MSG_TRY=cursor.getString(cursor.getColumnIndex("MSG_TRY"));
            record.ERROR_INFO=cursor.getString(cursor.getColumnIndex("ERROR_INFO"));
            record.MSG_BUNDLE=cursor.getString(cursor.getColumnIndex("MSG_BUNDLE"));
            record.CHAT_NAME=cursor.getString(cursor.getColumnIndex("CHAT_NAME"));
            record.MNAME=cursor.getString(cursor.getColumnIndex("MNAME"));
            record.MNUMBER=cursor.getString(cursor.getColumnIndex("MNUMBER"));
            record.MTOKEN=cursor.getString(cursor.getColumnIndex("MTOKEN"));

            return record;
        }

    }
    //endregion
}
