/*
 * Maps rows of the medicines_shared table onto an instance's public fields, with lookups by ID,
 * MID, GLOBAL_ID or a raw SQL condition, plus insert or update through set(). ISSENT is stored in
 * the SENT column, and SEND_ONLY is stored as 'T' or 'F'. updateMedicationIf runs after a
 * medication changes: it deletes the cached JSON file for each share, marks qualifying share rows
 * with a status and version bump, and then calls NetworkChangeReceiver.process and the caller's
 * callback. Whether the dialog appears depends on its flags. getShareInfo builds a short label
 * from the selected contacts in medicines_shared_contacts or, failing that, from the share's
 * sender.
 */
package main.java.com.selvavia._new_ui.database;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.io.File;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.alarm_manager.NetworkChangeReceiver;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_SharedMedications extends Table {

    /**
     * The same literal name also appears directly in the SQL of getShareInfo.
     */
    public static final String TABLE = "medicines_shared";

    public int ID = 0;
    public int MID = 0;
    /**
     * Also names the cache file medi_<GLOBAL_ID>.json that updateMedicationIf deletes.
     */
    public int GLOBAL_ID = 0;
    public String SENT_BY = "";
    public String SENT_BY_NAME = "";
    public String SENT_ON = "";
    public String LAST_SENT_BY = "";
    public String LAST_SENT_BY_NAME = "";
    public String LAST_SENT = "";
    public boolean SEND_ONLY = false;
    /**
     * Maps to the SENT column: getAll(true) selects 'P', and updateMedicationIf writes 'D' and 'P'
     * and skips rows holding 'U'.
     */
    public String ISSENT = "P"; // P, D, U
    /**
     * Incremented each time updateMedicationIf marks the row; getUpdates turns NULL into 0.
     */
    public int DATA_VERSION = 0;

    public Table_SharedMedications(Context context, SQLiteDatabase db){
        super(context, db, TABLE, "ID");
    }

    private void set(Cursor data){
        if (data != null) {
            ID = data.getInt(data.getColumnIndex("ID"));
            MID = data.getInt(data.getColumnIndex("MID"));
            GLOBAL_ID = data.getInt(data.getColumnIndex("GLOBAL_ID"));
            SENT_BY = data.getString(data.getColumnIndex("SENT_BY"));
            SENT_BY_NAME = data.getString(data.getColumnIndex("SENT_BY_NAME"));
            SENT_ON = data.getString(data.getColumnIndex("SENT_ON"));
            LAST_SENT_BY = data.getString(data.getColumnIndex("LAST_SENT_BY"));
            LAST_SENT_BY_NAME = data.getString(data.getColumnIndex("LAST_SENT_BY_NAME"));
            LAST_SENT = data.getString(data.getColumnIndex("LAST_SENT"));
            // Only the exact text "T" gives true, so "F", NULL or any other value reads as false.
            SEND_ONLY = TextUtils.equals("T", data.getString(data.getColumnIndex("SEND_ONLY")));
            ISSENT = data.getString(data.getColumnIndex("SENT"));
            DATA_VERSION = data.getInt(data.getColumnIndex("DATA_VERSION"));
        }
    }

    public boolean get(int id){
        // The quoted value still matches, because SQLite applies the INTEGER column's affinity to
        // a text operand in the comparison.
        return getBy(" AND ID='" + String.valueOf(id) + "' ");
    }

    public boolean getBySID(int medicationId, boolean checkSender){
        // With checkSender, only rows whose SENT_BY equals the formatted P_PHONE setting match.
        return getBy(" AND MID='" + String.valueOf(medicationId) + "' " + (checkSender ? " AND SENT_BY='"+ PhoneNumberCleaner.format(Settings.getString(mContext, Db, "P_PHONE")) +"' " : ""));
    }

    public boolean getByGID(int globalID){
        return getBy(" AND GLOBAL_ID='" + String.valueOf(globalID) + "' ");
    }

    /**
     * The condition is appended after "WHERE ID>0", so it must be empty or start with AND; on no
     * match or an exception this returns false and leaves the fields unchanged.
     */
    public boolean getBy(String condition){
        Cursor data;
        try {
            data = Db.rawQuery("SELECT " +
                    "ID," +
                    "MID," +
                    "GLOBAL_ID," +
                    "SENT_BY," +
                    "SENT_BY_NAME," +
                    "SENT_ON," +
                    " LAST_SENT_BY," +
                    "LAST_SENT_BY_NAME," +
                    "LAST_SENT," +
                    "SEND_ONLY," +
                    "SENT," +
                    "DATA_VERSION" +
                    " FROM " + tableName + " WHERE ID>0 " + condition, null);
            if(data != null){
                try {
                    if(data.getCount() > 0 && data.moveToFirst()) {
                        set(data);
                        return true;
                    }
                }
                finally {
                    if (data != null) data.close();
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public ArrayList<Table_SharedMedications> getAll(boolean forSync){
        // With forSync true, only rows whose SENT is 'P' are returned.
        return getAll(forSync? " AND SENT='P' " : "");
    }

    /**
     * Follows the same condition rule as getBy and returns a new list in ascending ID order, which
     * is empty on no rows or any exception.
     */
    public ArrayList<Table_SharedMedications> getAll(String condition){
        ArrayList<Table_SharedMedications> items = new ArrayList<>();
        Cursor data;
        try {
            data = Db.rawQuery("SELECT " +
                    "ID," +
                    "MID," +
                    "GLOBAL_ID," +
                    "SENT_BY," +
                    "SENT_BY_NAME," +
                    "SENT_ON," +
                    " LAST_SENT_BY," +
                    "LAST_SENT_BY_NAME," +
                    "LAST_SENT," +
                    "SEND_ONLY," +
                    "SENT," +
                    "DATA_VERSION" +
                    " FROM " + tableName + " WHERE ID > 0 " + condition + " ORDER BY ID ASC", null);
            if(data != null){
                try {
                    if(data.getCount() > 0) {
                        while (data.moveToNext()) {
                            Table_SharedMedications share = new Table_SharedMedications(mContext, Db);
                            share.set(data);
                            items.add(share);
                        }
                    }
                }
                finally {
                    if (data != null) data.close();
                }
            }
        } catch (Exception ignored) {
        }
        return items;
    }

    public boolean set(int MID, int GLOBAL_ID, String SENT_BY, String SENT_BY_NAME, String SENT_ON, String LAST_SENT_BY, String LAST_SENT_BY_NAME, String LAST_SENT, boolean SEND_ONLY, String ISSENT, int DATA_VERSION) {
        // Resetting ID to 0 makes set() insert a new row rather than overwrite the one this
        // instance may hold.
        this.ID = 0;
        this.MID = MID;
        this.GLOBAL_ID = GLOBAL_ID;
        this.SENT_BY = SENT_BY;
        this.SENT_BY_NAME = SENT_BY_NAME;
        this.SENT_ON = SENT_ON;
        this.LAST_SENT_BY = LAST_SENT_BY;
        this.LAST_SENT_BY_NAME = LAST_SENT_BY_NAME;
        this.LAST_SENT = LAST_SENT;
        this.SEND_ONLY = SEND_ONLY;
        this.ISSENT = ISSENT;
        this.DATA_VERSION = DATA_VERSION;

        return set();
    }

    /**
     * MID is written only on insert, while all other columns are written on both paths; the method
     * returns true unless something throws, so a failed insert shows only as ID -1.
     */
    public boolean set(){
        try {
            ContentValues cv = new ContentValues();
            cv.put("GLOBAL_ID", this.GLOBAL_ID);
            cv.put("SENT_BY", this.SENT_BY);
            cv.put("SENT_BY_NAME", this.SENT_BY_NAME);
            cv.put("SENT_ON", this.SENT_ON);
            cv.put("LAST_SENT_BY", this.LAST_SENT_BY);
            cv.put("LAST_SENT_BY_NAME", this.LAST_SENT_BY_NAME);
            cv.put("LAST_SENT", this.LAST_SENT);
            // Stored as 'T' or 'F' so that set(Cursor) reads it back through its "T" comparison.
            cv.put("SEND_ONLY", this.SEND_ONLY ? "T" : "F");
            cv.put("SENT", this.ISSENT);
            cv.put("DATA_VERSION", this.DATA_VERSION);

            if (ID == 0) {
                cv.put("MID", this.MID);
                ID = (int) Db.insert(tableName, keyField, cv);
            } else {
                Db.update(tableName, cv, "ID=?", new String[]{String.valueOf(ID)});
            }

            return true;

        } catch (Exception e) {
            return false;
        }
    }

    public boolean remove(){
        try {
            // Returns true even when no row has this ID.
            Db.delete(tableName, "ID=?", new String[]{String.valueOf(ID)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean removeAll(int medicationId){
        try {
            // Deletes every share row of the medication from this table only.
            Db.delete(tableName, "MID=?", new String[]{String.valueOf(medicationId)});
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * For every share row of MID, the cached medi_<GLOBAL_ID>.json is deleted. Rows that are
     * neither send-only nor 'U' are collected. When dirty is true, those rows are marked 'D' at
     * once, with the current user, the time and a version bump.
     */
    public static void updateMedicationIf(Context context, SQLiteDatabase db, int MID, boolean dirty, boolean toServer, boolean shouldConfirm, Runnable callback){
        // Ends in one of three ways: a confirmation dialog, an immediate process call, or only the
        // callback when no row qualifies.
        try{
            boolean haveItemsToUpdate = false;
            ArrayList<Integer> updatedIds = new ArrayList<>();
            // Loads every share of the medication in ascending ID order, whatever its SENT status.
            ArrayList<Table_SharedMedications> sharedItemArray = new Table_SharedMedications(context, db).getAll(" AND MID='"+MID+"' ");
            if(sharedItemArray != null && sharedItemArray.size() > 0){
                // Read once before the loop, so every marked row gets the same sender phone and
                // name.
                String currentUser = PhoneNumberCleaner.format(Settings.getString(context, db, "P_PHONE"));
                String pFullname = Settings.getString(context, db, "P_FULLNAME");
                for(Table_SharedMedications med: sharedItemArray){
                    File jSonFile = new File(context.getFilesDir(), "medi_" + med.GLOBAL_ID + ".json");
                    if(jSonFile.exists()){
                        //noinspection ResultOfMethodCallIgnored
                        jSonFile.delete();
                    }
                    // Send-only rows and rows in 'U' are left unchanged, although their cache
                    // files were already deleted above.
                    if(!med.SEND_ONLY && !TextUtils.equals("U", med.ISSENT)){
                        if(dirty){
                            med.ISSENT = "D";
                            med.LAST_SENT_BY = currentUser;
                            med.LAST_SENT_BY_NAME = pFullname;
                            med.LAST_SENT = DateUtils.getDateTimeStr();
                            med.DATA_VERSION += 1;
                            med.set();
                        }
                        // IDs are collected even when dirty is false, so the 'P' marking below
                        // still applies to them.
                        updatedIds.add(med.ID);
                        haveItemsToUpdate = true;
                    }
                }
            }

            // Example: with two qualifying rows, dirty true and shouldConfirm true, both rows are
            // first saved as 'D' with version +1; choosing "send now" then rereads each by ID and
            // saves it as 'P' with another +1, a net +2, while "later" leaves them at 'D' and only
            // runs the callback.
            if(haveItemsToUpdate){
                if(shouldConfirm){
                    new AlertDialog.Builder(context)
                            .setTitle(R.string.label_confirm)
                            .setMessage(R.string.msg_send_updated_medication_to_server)
                            .setCancelable(false)
                            .setPositiveButton(R.string.action_send_now, (dialog, which) -> {
                                try {
                                    Table_SharedMedications share = new Table_SharedMedications(context, db);
                                    for(int i = 0; i < updatedIds.size(); i++){
                                        // Rows are reread by ID so the click works from the stored
                                        // values rather than the objects from the earlier loop.
                                        if(share.get(updatedIds.get(i))){
                                            share.ISSENT = "P";
                                            share.LAST_SENT = DateUtils.getDateTimeStr();
                                            share.DATA_VERSION += 1;
                                            share.set();
                                        }
                                    }

                                    NetworkChangeReceiver.PROCESSING_IN_MS_BG = false;
                                    NetworkChangeReceiver.process(context);

                                    if(callback != null){
                                        callback.run();
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            })
                            .setNegativeButton(R.string.action_later, (dialog, which) -> {
                                if(callback != null){
                                    callback.run();
                                }
                            })
                            .show();
                }
                else{
                    // With toServer false, no row is moved to 'P' here, but process and the
                    // callback still run.
                    if(toServer){
                        Table_SharedMedications share = new Table_SharedMedications(context, db);
                        for(int i = 0; i < updatedIds.size(); i++){
                            if(share.get(updatedIds.get(i))){
                                share.ISSENT = "P";
                                share.LAST_SENT = DateUtils.getDateTimeStr();
                                share.DATA_VERSION += 1;
                                share.set();
                            }
                        }
                    }
                    NetworkChangeReceiver.PROCESSING_IN_MS_BG = false;
                    NetworkChangeReceiver.process(context);

                    if(callback != null){
                        callback.run();
                    }
                }
            }
            else{
                // With no qualifying rows, neither the dialog nor process runs, only the callback.
                if(callback != null){
                    callback.run();
                }
            }

        }
        catch (Exception e) {
            e.printStackTrace();
            // The callback still runs when anything above throws, though an exception inside the
            // "send now" handler is caught there and skips it.
            if(callback != null){
                callback.run();
            }
        }
    }

    /**
     * info holds the display label; received defaults to true and stays true when no row is found.
     */
    public static class ShareInfo {
        public String info = "";
        public boolean received = true;
    }

    /**
     * Example: if three distinct other numbers are selected and "Ann" sorts first, info is "Ann +
     * 2 more" and received is false; with none, info becomes "From <SENT_BY_NAME>" and received is
     * true only if SEND_ONLY is 'F'.
     */
    public static ShareInfo getShareInfo(SQLiteDatabase db, int MID, String currentUser) {
        ShareInfo result = new ShareInfo();

        Cursor shareCheck;
        try {
            // Joins each contact to its own share row by SHARE_ID and MID, skips the current
            // user's number and unselected contacts, and groups by number so each number is
            // counted once.
            shareCheck = db.rawQuery("SELECT " +
                    "c.DISPLAY_NAME " +
                    "FROM medicines_shared_contacts c " +
                    "INNER JOIN medicines_shared s ON s.ID=c.SHARE_ID AND s.MID=c.MID WHERE c.MID="+MID+" AND c.NUMBER<>? AND c.SELECTED='T' " +
                    " GROUP BY C.NUMBER ORDER BY c.DISPLAY_NAME", new String[]{String.valueOf(currentUser)});
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }

        try {
            if(shareCheck != null && shareCheck.getCount() > 0 && shareCheck.moveToFirst()){
                String name = shareCheck.getString(shareCheck.getColumnIndex("DISPLAY_NAME"));
                // After grouping, getCount counts distinct numbers, so the "more" figure excludes
                // the first name.
                result.info = shareCheck.getCount() > 1 ? (name + " + " + (shareCheck.getCount() - 1) + " more") : name;
                result.received = false;
            }
            else{
                // Not shared with anyone else, so look up who sent it
                Cursor sentBy = db.rawQuery("SELECT SENT_BY_NAME,SEND_ONLY FROM medicines_shared WHERE MID="+MID, null);
                if(sentBy != null){
                    try {
                        if(sentBy.getCount() > 0 && sentBy.moveToFirst()){
                            // When several share rows exist for the MID, only the first returned
                            // row's sender is used.
                            result.info = "From " + sentBy.getString(sentBy.getColumnIndex("SENT_BY_NAME"));
                            result.received = TextUtils.equals(sentBy.getString(sentBy.getColumnIndex("SEND_ONLY")), "F");
                        }
                    }
                    finally {
                        sentBy.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (shareCheck != null) {
                try {
                    shareCheck.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    /**
     * SEND_ONLY and SENT hold one character each, matching the 'T'/'F' and P/D/U values written by
     * set().
     */
    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS "+TABLE+"(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "MID INTEGER," +
                "GLOBAL_ID INTEGER," +
                "SENT_BY VARCHAR(20)," +
                " SENT_BY_NAME VARCHAR(50)," +
                " SENT_ON DATETIME," +
                " LAST_SENT_BY VARCHAR(20)," +
                " LAST_SENT_BY_NAME VARCHAR(50)," +
                " LAST_SENT DATETIME," +
                " SEND_ONLY VARCHAR(1)," +
                " SENT VARCHAR(1)," +
                " DATA_VERSION INTEGER" +
                ")";
    }

    public static String[] getUpdates(){
        return new String[]{
            "UPDATE "+TABLE+" SET DATA_VERSION=0 WHERE DATA_VERSION IS NULL",
            "DROP TABLE medications_shared"
        };
    }

    public static String[] getUpgradeTable(){
        // Existing rows get NULL in the new column, which the first getUpdates statement then sets
        // to 0.
        return new String[]{
                "ALTER TABLE "+TABLE+" ADD COLUMN DATA_VERSION INTEGER"
        };
    }
}
