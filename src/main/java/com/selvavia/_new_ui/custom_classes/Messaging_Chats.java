/*
 * Wraps the messaging_chats SQLite table: open and openAll load rows into the shared record and
 * recordsList fields, and save, updateLastTime and updateStopped write back. Each loaded chat also
 * gets an unread count and latest message text, taken by two extra queries on messaging_messages.
 * openWithFilter builds a search query joined with members and messages and passes it through
 * openAll(String), so every load path fills the same fields. Record is the in-memory row shape
 * that the loaders and save share.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.speech.synthesis.DB.QueryMaker;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Messaging_Chats extends Table {
    /**
     * getClass().toString() gives "class " plus the fully qualified name, so every log tag here
     * starts with that text.
     */
    private final String TAG = getClass().toString();

    /**
     * Final working record: open copies values into this same object rather than replacing it, and
     * save() writes it, so callers can keep one reference across loads.
     */
    public final Record record = new Record();
    /**
     * openAll clears and refills this list; open appends to it without clearing.
     */
    public final ArrayList<Record> recordsList = new ArrayList<Record>();

    /**
     * Recreated on each openWithFilter call, so no query state carries over between searches.
     */
    private QueryMaker queryMaker;

    public Messaging_Chats(Context context, SQLiteDatabase db){
        super(context, db, "messaging_chats", "ID");
    }

    /**
     * The column names here must match the names Record.from(cursor, ...) reads; the trailing
     * space lets callers append WHERE or ORDER BY directly.
     */
    public String getSelectionSQL(){
        return "SELECT ID,SESSION_ID,CHAT_NAME,CHAT_MODE,GRP_ID,START_TIME,END_TIME,LAST_TIME,IS_ACTIVE " +
                "FROM "+tableName+" ";
    }

    @Override
    public boolean open(int ID) {
        try {
            record.clear();
            Cursor cursor = Db.rawQuery(getSelectionSQL()+" WHERE ID=?", new String[]{String.valueOf(ID)});
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        // Record.from builds a fresh Record that includes UNREAD and LAST_MESSAGE,
                        // and copy moves it into the final record field; the ID column is read
                        // twice, once for each extra query.
                        Record.copy(Record.from(cursor, getChatUnread(cursor.getInt(cursor.getColumnIndex("ID"))), getLastMessage(cursor.getInt(cursor.getColumnIndex("ID")))), record);
                        // The shared record object itself is appended, not a copy, so later
                        // changes to record also show in this list entry.
                        recordsList.add(record);
                        return true;
                    }
                }
            } finally {
                // The finally block closes the cursor even after the early return true.
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".open", e.toString());
        }
        // Reached when no row has that ID or a query threw; only the exception path sets sError.
        return false;
    }

    @Override
    public boolean openAll() {
        // Newest LAST_TIME first, since LAST_TIME is stored as text and compared as text; chats
        // with equal LAST_TIME fall back to CHAT_NAME ascending.
        return openAll(getSelectionSQL()+" ORDER BY LAST_TIME DESC"+
                ",CHAT_NAME");
    }

    @Override
    public boolean openAll(String sSql) {
        try {
            // All three collections are reset before querying, so a failed or empty load leaves
            // them empty rather than holding stale rows.
            recordsList.clear();
            record.clear();
            recordResultList = new ArrayList<ContentValues>();
            Cursor cursor = Db.rawQuery(sSql, null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Each row costs two more queries, so loading 5 chats runs 1 + 5*2 = 11
                        // queries.
                        int unread = getChatUnread(cursor.getInt(cursor.getColumnIndex("ID")));
                        String lastMsg = getLastMessage(cursor.getInt(cursor.getColumnIndex("ID")));

                        // Both lists are filled in the same order, so index i in recordResultList
                        // and recordsList describes the same chat.
                        recordResultList.add(cursorToContentValues(cursor));
                        recordsList.add(Record.from(cursor, unread, lastMsg));
                    }
                    // True only when at least one row came back; an empty result returns false.
                    return true;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".openAll", e.toString());
        }
        return false;
    }

    public boolean openWithFilter(String where, String filter) {
        queryMaker = new QueryMaker(mContext, Db);
        queryMaker.select("MC.ID,MC.SESSION_ID,MC.CHAT_NAME,"
                +"MC.CHAT_MODE,MC.GRP_ID,MC.START_TIME,"
                +"MC.END_TIME,MC.LAST_TIME,MC.IS_ACTIVE")
                .from("messaging_chats MC ")
                .join("LEFT JOIN messaging_members MM ON MM.CHAT_ID=MC.ID "
                        +"LEFT JOIN messaging_messages M ON M.CHAT_ID=MC.ID ")
                .where(" WHERE MC.ID>0 ")
                .orderBy("LAST_TIME DESC,CHAT_NAME", "DESC")
                .groupBy("MC.ID")
                .filterFields("(IFNULL(MC.CHAT_NAME,'')"
                        +"||' '||IFNULL(MC.START_TIME,'')"
                        +"||' '||IFNULL(MC.END_TIME,'')"
                        +"||' '||IFNULL(MC.LAST_TIME,'')"
                        +"||' '||IFNULL(MM.MNAME,'')"
                        +"||' '||IFNULL(MM.MNUMBER,'')"
                        +"||' '||IFNULL(MM.MTOKEN,'')"
                        +"||' '||IFNULL(M.MSG_TIME,'')"
                        +"||' '||IFNULL(M.MSG_TEXT,'')"
                        +"||' '||IFNULL(M.MSG_SENT_ON,'')"
                        +"||' '||IFNULL(M.MSG_DELIVERED_ON,'')"
                        +"||' '||IFNULL(M.ERROR_INFO,''))");
        // The generated SQL goes through openAll(String), so filtered results also get unread
        // counts and last messages.
        return openAll(queryMaker.where(where).filter(filter).generateSearchSQL(0));
    }

    public boolean save() {
        return save(record);
    }

    /**
     * A record with ID > 0 updates its row. Any other record is inserted, and the returned row ID
     * is stored in both ID and record.ID. A failed insert returns false.
     */
    public boolean save(Record record) {
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("SESSION_ID",record.SESSION_ID);
            initialValues.put("CHAT_NAME",record.CHAT_NAME);
            initialValues.put("CHAT_MODE",record.CHAT_MODE);
            initialValues.put("GRP_ID",record.GRP_ID);
            initialValues.put("START_TIME",record.START_TIME);
            initialValues.put("END_TIME",record.END_TIME);
            initialValues.put("LAST_TIME",record.LAST_TIME);
            // Stored as "T" or "F", matching Record.from, which treats only "T" as active.
            initialValues.put("IS_ACTIVE",(record.IS_ACTIVE) ? "T" : "F");

            if(record.ID > 0) {
                Db.update(tableName, initialValues, "ID=?", new String[]{String.valueOf(record.ID)});
            } else {
                long newID = Db.insert(tableName,"ID",initialValues);
                if(newID == -1) return false;
                // The inherited ID field and the record both receive the new row id, narrowed from
                // long to int.
                ID = (int)newID;
                record.ID = ID;
            }
            return true;
        } catch(Exception e){
            sError = e.toString();
            Log.e(TAG+".save", e.toString());
        }
        return false;
    }

    /**
     * Touches only LAST_TIME; because openAll sorts on that column, this moves the chat in the
     * default ordering.
     */
    public boolean updateLastTime(int ID, String lastTime){
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("LAST_TIME",lastTime);
            Db.update(tableName, initialValues, "ID=?", new String[]{String.valueOf(ID)});
            return true;
        } catch(Exception e){
            sError = e.toString();
            Log.e(TAG+".updateLastTime", e.toString());
        }
        return false;
    }

    /**
     * Matches on SESSION_ID rather than ID, so every chat row of that session gets END_TIME from
     * DateUtils.getDateTimeStr() and IS_ACTIVE "F".
     */
    public boolean updateStopped(int sessionID){
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("END_TIME",DateUtils.getDateTimeStr());
            initialValues.put("IS_ACTIVE","F");
            Db.update(tableName, initialValues, "SESSION_ID=?", new String[]{String.valueOf(sessionID)});
            return true;
        } catch(Exception e){
            sError = e.toString();
            Log.e(TAG+".updateStopped", e.toString());
        }
        return false;
    }

    /**
     * Counts messaging_messages rows for the chat with MSG_DIRECTION 'IN' and MSG_STATUS 'D';
     * returns 0 for a null cursor or on any exception.
     */
    public int getChatUnread(int chatID){
        try {
            Cursor cursor = Db.rawQuery("SELECT * FROM messaging_messages"
                    + " WHERE MSG_DIRECTION='IN'"
                    + " AND MSG_STATUS='D'"
                    + " AND CHAT_ID=" + String.valueOf(chatID), null);
            try {
                return cursor == null ? 0 : cursor.getCount();
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".getChatUnread", e.toString());
        }
        return 0;
    }

    /**
     * Looks only at rows with MSG_ID=0 and takes the one with the greatest MSG_TIME; returns ""
     * when none exist or on error, and null if that row's MSG_TEXT is NULL.
     */
    public String getLastMessage(int chatID){
        try {
            Cursor cursor = Db.rawQuery("SELECT * FROM messaging_messages"
                    + " WHERE CHAT_ID=" + String.valueOf(chatID)
                    + " AND MSG_ID=0 ORDER BY MSG_TIME DESC LIMIT 1", null);
            try {
                String lastMsg = "";
                if (cursor != null && cursor.moveToFirst()) {
                    lastMsg = cursor.getString(cursor.getColumnIndex("MSG_TEXT"));
                }
                return lastMsg;
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".getLastMessage", e.toString());
        }
        return "";
    }

    // Maps a chat mode code to its numeric mode; unknown codes fall back to 1
    public static int getChatMode(String mode) {
        // A switch on a null String throws NullPointerException, which this method does not catch.
        switch (mode) {
            case "C":
                return 3;
            case "G":
                return 2;
            default:
                return 1;
        }
    }

    /**
     * UNREAD and LAST_MESSAGE are filled only at load time; save never writes them.
     */
    static public class Record{
        public int      ID              = 0;
        public int      SESSION_ID      = 0;
        public String   CHAT_NAME       = "";
        public String   CHAT_MODE       = "";
        public int      GRP_ID          = 0;
        public String   START_TIME      = "";
        public String   END_TIME        = "";
        public String   LAST_TIME       = "";
        public boolean IS_ACTIVE        = false;

        // Additional Params Only
        public int      UNREAD          = 0;
        public String   LAST_MESSAGE    = "";

        /**
         * Resets to the same values as the field initializers and returns this, so a call can be
         * chained.
         */
        public Record clear(){
            ID              = 0;
            SESSION_ID      = 0;
            CHAT_NAME       = "";
            CHAT_MODE       = "";
            GRP_ID          = 0;
            START_TIME      = "";
            END_TIME        = "";
            LAST_TIME       = "";
            IS_ACTIVE       = false;
            UNREAD          = 0;
            LAST_MESSAGE    = "";

            return this;
        }

        /**
         * Field-by-field copy; the String fields end up shared between both records, which is
         * harmless because String is immutable.
         */
        public static void copy(Record from, Record to){
            to.ID              = from.ID;
            to.SESSION_ID      = from.SESSION_ID;
            to.CHAT_NAME       = from.CHAT_NAME;
            to.CHAT_MODE       = from.CHAT_MODE;
            to.GRP_ID          = from.GRP_ID;
            to.START_TIME      = from.START_TIME;
            to.END_TIME        = from.END_TIME;
            to.LAST_TIME       = from.LAST_TIME;
            to.IS_ACTIVE       = from.IS_ACTIVE;
            to.UNREAD          = from.UNREAD;
            to.LAST_MESSAGE    = from.LAST_MESSAGE;
        }

        /**
         * Returns a new, independent Record, so changing it leaves ref untouched.
         */
        public static Record from(Record ref){
            Record record = new Record();
            copy(ref,record);
            return record;
        }

        /**
         * Reads the cursor's current row without moving it; IS_ACTIVE is true only for exactly
         * "T", while "F", NULL or any other value gives false.
         */
        public static Record from(Cursor cursor, int unread, String lastMsg) {
            Record record = new Record();
            record.ID               = cursor.getInt(cursor.getColumnIndex("ID"));
            record.SESSION_ID       = cursor.getInt(cursor.getColumnIndex("SESSION_ID"));
            record.CHAT_NAME        = cursor.getString(cursor.getColumnIndex("CHAT_NAME"));
            record.CHAT_MODE        = cursor.getString(cursor.getColumnIndex("CHAT_MODE"));
            record.GRP_ID           = cursor.getInt(cursor.getColumnIndex("GRP_ID"));
            record.START_TIME       = cursor.getString(cursor.getColumnIndex("START_TIME"));
            record.END_TIME         = cursor.getString(cursor.getColumnIndex("END_TIME"));
            record.LAST_TIME        = cursor.getString(cursor.getColumnIndex("LAST_TIME"));
            record.IS_ACTIVE        = "T".equals(cursor.getString(cursor.getColumnIndex("IS_ACTIVE")));
            record.UNREAD           = unread;
            record.LAST_MESSAGE     = lastMsg;
            return record;
        }
    }
}
