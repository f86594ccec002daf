/*
 * Wraps the messaging_members table, which holds one row per member of a chat. openAll and
 * openChatMembers load rows into the shared record and recordsList fields, and open loads one row
 * by ID. save and saveAll write records under a chat id given by the caller, while setStatus and
 * deleteChatMembers change or remove rows directly. Record also carries TEMP_STATUS, which only
 * lives in memory.
 */
package main.java.com.selvavia._new_ui.custom_classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Serializable;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Messaging_Members extends Table {
    private final String TAG = getClass().toString();

    /**
     * Final working record: open copies into this object rather than replacing it, and save(int)
     * writes it.
     */
    public final Record record = new Record();
    public final ArrayList<Record> recordsList = new ArrayList<Record>();

    public Messaging_Members(Context context, SQLiteDatabase db){
        super(context, db, "messaging_members", "ID");
    }

    public String getSelectionSQL(){
        return "SELECT ID,CHAT_ID,MNAME,MNUMBER,MTOKEN,MSTATUS "+
                "FROM "+tableName+" ";
    }

    @Override
    public boolean open(int ID) {
        try {
            record.clear();
            // The ID is bound as a parameter, not spliced into the SQL text.
            Cursor cursor = Db.rawQuery(getSelectionSQL()+" WHERE ID=?", new String[]{String.valueOf(ID)});
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        Record.copy(Record.from(cursor), record);
                        // Appends the shared record object itself without clearing the list first,
                        // so later edits to record also show in this entry.
                        recordsList.add(record);
                        return true;
                    }
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".open", e.toString());
        }
        return false;
    }

    /**
     * Loads only the members of chatID, sorted by MNAME; returns false and leaves both lists empty
     * when the chat has none.
     */
    public boolean openChatMembers(int chatID) {
        try {
            recordsList.clear();
            record.clear();
            recordResultList = new ArrayList<ContentValues>();
            Cursor cursor = Db.rawQuery(getSelectionSQL()
                            +" WHERE CHAT_ID=? "
                            +"ORDER BY MNAME"
                    , new String[]{String.valueOf(chatID)});
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        // Both lists are filled in step, so index i in each refers to the same
                        // member.
                        recordResultList.add(cursorToContentValues(cursor));
                        recordsList.add(Record.from(cursor));
                    }
                    return true;
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".openChatMembers", e.toString());
        }
        return false;
    }

    @Override
    public boolean openAll() {
        try {
            recordsList.clear();
            record.clear();
            recordResultList = new ArrayList<ContentValues>();
            Cursor cursor = Db.rawQuery(getSelectionSQL()
                            +" ORDER BY MNAME"
                    , null);
            try {
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        recordResultList.add(cursorToContentValues(cursor));
                        recordsList.add(Record.from(cursor));
                    }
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

    public boolean saveAll(int CHAT_ID){
        // Saves the shared recordsList, typically filled by openChatMembers or by the caller.
        return saveAll(recordsList,CHAT_ID);
    }

    public boolean saveAll(ArrayList<Record> recordsList, int CHAT_ID){
        // Stops at the first failed save; rows before it stay written. For example, if the third
        // of five fails, two are written and false is returned.
        for(int n=0; n<recordsList.size(); n++){
            if(!save(recordsList.get(n),CHAT_ID))
                return false;
        }
        return true;
    }

    public boolean save(int CHAT_ID){
        return save(record,CHAT_ID);
    }

    public boolean save(Record record, int CHAT_ID) {
        try {
            ContentValues initialValues = new ContentValues();
            // CHAT_ID comes from the parameter, not record.CHAT_ID, and record.CHAT_ID is not
            // updated to match.
            initialValues.put("CHAT_ID",CHAT_ID);
            initialValues.put("MNAME",record.MNAME);
            initialValues.put("MNUMBER",record.MNUMBER);
            initialValues.put("MTOKEN",record.MTOKEN);
            // TEMP_STATUS is not written, so it never reaches the table.
            initialValues.put("MSTATUS",record.MSTATUS);

            // A positive ID updates that row; zero or negative inserts a new row, and the new id
            // is stored in both ID and record.ID, with a failed insert returning false.
            if(record.ID > 0) {
                Db.update(tableName, initialValues, "ID=?", new String[]{String.valueOf(record.ID)});
            } else {
                long newID = Db.insert(tableName,"ID",initialValues);
                if(newID == -1) return false;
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
     * Changes only MSTATUS for the member row with this ID.
     */
    public boolean setStatus(int ID, String status) {
        try {
            ContentValues initialValues = new ContentValues();
            initialValues.put("MSTATUS", status);
            Db.update(tableName, initialValues, "ID=?", new String[]{String.valueOf(ID)});
            return true;
        } catch (Exception e) {
            sError = e.toString();
            Log.e(TAG + ".setStatus", e.toString());
        }
        return false;
    }

    public boolean deleteChatMembers(int CHAT_ID){
        // This local TAG hides the field, so errors here are logged under just the method name.
        String TAG = "deleteChatMembers";
        clearError();

        try{
            // Returns true whenever the delete runs without throwing, even if the chat had no
            // members.
            Db.delete(tableName, "CHAT_ID=?", new String[]{String.valueOf(CHAT_ID)});
            return true;
        }catch(Exception e){
            sError = e.toString();
            Log.e(TAG,e.toString());
        }
        return false;
    }

    /**
     * Serializable, so a Record can be passed wherever Java serialization is used. TEMP_STATUS
     * starts as "checking" and is neither selected nor saved.
     */
    static public class Record implements Serializable {
        public int      ID          = 0;
        public int      CHAT_ID     = 0;
        public String   MNAME       = "";
        public String   MNUMBER     = "";
        public String   MTOKEN      = "";
        public String   MSTATUS     = "A";
        public String  TEMP_STATUS   = "checking";

        public Record clear(){
            ID          = 0;
            CHAT_ID     = 0;
            MNAME       = "";
            MNUMBER     = "";
            MTOKEN      = "";
            MSTATUS     = "A";
            TEMP_STATUS = "checking";
            return this;
        }

        public static void copy(Record from, Record to){
            to.ID           = from.ID;
            to.CHAT_ID      = from.CHAT_ID;
            to.MNAME        = from.MNAME;
            to.MNUMBER      = from.MNUMBER;
            to.MTOKEN       = from.MTOKEN;
            to.MSTATUS      = from.MSTATUS;
            to.TEMP_STATUS  = from.TEMP_STATUS;
        }

        /**
         * Appends independent copies to the end of to without clearing it first, so existing
         * entries stay in place.
         */
        public static void copy(ArrayList<Record> from, ArrayList<Record> to){
            for(int n=0; n<from.size(); n++){
                to.add(Record.from(from.get(n)));
            }
        }

        public static Record from(Record ref){
            Record item = new Record();
            item.ID             = ref.ID;
            item.CHAT_ID        = ref.CHAT_ID;
            item.MNAME          = ref.MNAME;
            item.MNUMBER        = ref.MNUMBER;
            item.MTOKEN         = ref.MTOKEN;
            item.MSTATUS        = ref.MSTATUS;
            item.TEMP_STATUS    = ref.TEMP_STATUS;
            return item;
        }

        /**
         * Reads the cursor's current row; TEMP_STATUS keeps its default "checking" because no
         * column feeds it.
         */
        public static Record from(Cursor cursor){
            Record record = new Record();
            record.ID               = cursor.getInt(cursor.getColumnIndex("ID"));
            record.CHAT_ID          = cursor.getInt(cursor.getColumnIndex("CHAT_ID"));
            record.MNAME            = cursor.getString(cursor.getColumnIndex("MNAME"));
            record.MNUMBER          = cursor.getString(cursor.getColumnIndex("MNUMBER"));
            record.MTOKEN           = cursor.getString(cursor.getColumnIndex("MTOKEN"));
            record.MSTATUS          = cursor.getString(cursor.getColumnIndex("MSTATUS"));
            return record;
        }
    }
}
