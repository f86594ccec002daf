/*
 * Stores one row per share of a scribble in scribbles_shared, with public fields mirroring the
 * columns and ID 0 marking an unsaved instance. Lookups build a WHERE fragment starting with "
 * AND", which getBy or getAll append after "WHERE ID>0". Each row is then copied into the fields
 * through the private set(Cursor), and set() writes the fields back, inserting or updating by ID.
 * updateScribbleIf marks the shares of one local scribble for resending, may ask the user first,
 * and then calls NetworkChangeReceiver.process. getShareInfo joins with scribbles_shared_contacts
 * to build a short label, and static methods supply the create and upgrade SQL.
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

public class Table_SharedScribbles extends Table {
    public static final String TABLE = "scribbles_shared";

    public int ID = 0, DATA_VERSION = 0, SCRIBBLE_ID = 0, GLOBAL_ID = 0;
    public String SENT_BY = "", SENT_BY_NAME = "", SENT_ON = "", LAST_SENT_BY = "", LAST_SENT_BY_NAME = "", LAST_SENT = "";
    public boolean SEND_ONLY = false;
    /**
     * ISSENT mirrors the one-letter SENT column: getAll(true) selects rows holding "P", and
     * updateScribbleIf writes "D" and skips rows holding "U".
     */
    public String ISSENT = "P";

    public Table_SharedScribbles(Context context, SQLiteDatabase db) {
        super(context, db, TABLE, "ID");
        DATA_VERSION = 0;
    }

    private void set(Cursor rset) {
        if(rset != null){
            ID = rset.getInt(rset.getColumnIndex("ID"));
            SCRIBBLE_ID = rset.getInt(rset.getColumnIndex("SCRIBBLE_ID"));
            GLOBAL_ID = rset.getInt(rset.getColumnIndex("GLOBAL_ID"));
            SENT_BY = rset.getString(rset.getColumnIndex("SENT_BY"));
            SENT_BY_NAME = rset.getString(rset.getColumnIndex("SENT_BY_NAME"));
            SENT_ON = rset.getString(rset.getColumnIndex("SENT_ON"));
            LAST_SENT_BY = rset.getString(rset.getColumnIndex("LAST_SENT_BY"));
            LAST_SENT_BY_NAME = rset.getString(rset.getColumnIndex("LAST_SENT_BY_NAME"));
            LAST_SENT = rset.getString(rset.getColumnIndex("LAST_SENT"));
            // SEND_ONLY is true only when the column holds exactly "T"; NULL, "F" or any other
            // value reads as false.
            SEND_ONLY = TextUtils.equals("T",  rset.getString(rset.getColumnIndex("SEND_ONLY")));
            ISSENT = rset.getString(rset.getColumnIndex("SENT"));
            DATA_VERSION = rset.getInt(rset.getColumnIndex("DATA_VERSION"));
        }
    }

    public boolean get(int ID){ return getBy(" AND ID='" + String.valueOf(ID) + "' "); }

    /**
     * With checkUser, SENT_BY must also equal the stored P_PHONE setting after
     * PhoneNumberCleaner.format, the same formatting updateScribbleIf uses when it writes
     * LAST_SENT_BY.
     */
    public boolean getBySID(int SCRIBBLE_ID, boolean checkUser) {
        return getBy(" AND SCRIBBLE_ID='" + String.valueOf(SCRIBBLE_ID) + "' " +
                (checkUser ? " AND SENT_BY='" +
                        PhoneNumberCleaner.format(Settings.getString(mContext, Db, "P_PHONE"))
                        + "' " : ""));
    }

    public boolean getByGID(int GLOBAL_ID){
        return getBy(" AND GLOBAL_ID='" + String.valueOf(GLOBAL_ID) + "' ");
    }

    /**
     * where is appended verbatim after "WHERE ID>0", so it must be empty or begin with AND. Only
     * the first row found is loaded, and false comes back when none matches or the query throws.
     */
    public boolean getBy(String where){
        Cursor rset = null;
        try{
            rset = Db.rawQuery("SELECT ID,SCRIBBLE_ID,GLOBAL_ID,SENT_BY,SENT_BY_NAME," +
                            "SENT_ON, LAST_SENT_BY,LAST_SENT_BY_NAME," +
                            "LAST_SENT,SEND_ONLY,SENT,DATA_VERSION FROM " + TABLE + " " +
                            "WHERE ID>0 " + where, null);
            if (rset == null) return false;
            if (rset.getCount() > 0 && rset.moveToFirst()) {
                set(rset);
                return true;
            }
        }
        catch (Exception e){ return false; }
        finally{
            try{ if(rset != null) rset.close(); }
            catch (Exception e){ return false; }
        }
        return false;
    }

    public ArrayList<Table_SharedScribbles> getAll(boolean unsent){
        // When unsent is true, only rows whose SENT column is "P" come back; when it is false, the
        // empty fragment returns every row.
        return getAll(unsent ? " AND SENT='P' " : "");
    }

    public ArrayList<Table_SharedScribbles> getAll(String where) {
        return getAll(where,"ID ASC");
    }

    @SuppressWarnings("unused")
    public ArrayList<Table_SharedScribbles> getAll(String where, String order) {
        // TextUtils.isEmpty treats null and "" alike, so both fall back to ascending ID order.
        if(TextUtils.isEmpty(order)) order = "ID ASC";
        ArrayList<Table_SharedScribbles> arrayList = new ArrayList<>();
        Cursor rset = null;
        try{
            rset = Db.rawQuery("SELECT ID,SCRIBBLE_ID,GLOBAL_ID,SENT_BY,SENT_BY_NAME," +
                            "SENT_ON, LAST_SENT_BY,LAST_SENT_BY_NAME," +
                            "LAST_SENT,SEND_ONLY,SENT,DATA_VERSION FROM " + TABLE + " " +
                            "WHERE ID > 0 " + where + " " +
                            "ORDER BY " + order, null);
            if (rset == null) return arrayList;
            if (rset.getCount() > 0) {
                // A fresh cursor starts before the first row, so every row is visited. Rows read
                // before an exception stay in the list the catch returns.
                while(rset.moveToNext()){
                    Table_SharedScribbles model = new Table_SharedScribbles(mContext, Db);
                    model.set(rset);
                    arrayList.add(model);
                }
            }
        }
        catch (Exception e){ return arrayList; }
        finally{
            try{ if(rset != null) rset.close(); }
            catch (Exception e){ return arrayList; }
        }
        return arrayList;
    }

    public boolean set(int SCRIBBLE_ID, int GLOBAL_ID, String SENT_BY, String SENT_BY_NAME,
                String SENT_ON, String LAST_SENT_BY,String LAST_SENT_BY_NAME,
                String LAST_SENT,boolean SEND_ONLY, String ISSENT, int DATA_VERSION){
        // Clearing ID makes set() insert a new row rather than overwrite the one this instance may
        // have been loaded from.
        this.ID = 0;
        this.SCRIBBLE_ID = SCRIBBLE_ID;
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

    public boolean set(){
        try{
            ContentValues Args = new ContentValues();
            Args.put("GLOBAL_ID", this.GLOBAL_ID);
            Args.put("SENT_BY", this.SENT_BY);
            Args.put("SENT_BY_NAME", this.SENT_BY_NAME);
            Args.put("SENT_ON", this.SENT_ON);
            Args.put("LAST_SENT_BY", this.LAST_SENT_BY);
            Args.put("LAST_SENT_BY_NAME", this.LAST_SENT_BY_NAME);
            Args.put("LAST_SENT", this.LAST_SENT);
            // The boolean is stored as the text "T" or "F" to match the VARCHAR(1) column that
            // set(Cursor) reads back.
            Args.put("SEND_ONLY", this.SEND_ONLY ? "T" : "F");
            Args.put("SENT", this.ISSENT);
            Args.put("DATA_VERSION", this.DATA_VERSION);
            // SCRIBBLE_ID is put only on insert, so later updates cannot move a share to another
            // scribble. insert returns the new row id, or -1 when the row is not inserted, and
            // that value becomes ID.
            if(this.ID == 0){
                Args.put("SCRIBBLE_ID", this.SCRIBBLE_ID);
                this.ID = (int)Db.insert(this.tableName, this.keyField, Args);
            }
            else Db.update(this.tableName, Args, "ID=?", new String[]{ String.valueOf(ID) });
            return true;
        }
        catch (Exception e){ return false; }
    }

    @SuppressWarnings("unused")
    public boolean remove(){
        try{
            Db.delete(this.tableName, "ID=?", new String[]{ String.valueOf(ID) });
            return true;
        }
        catch (Exception e){ return false; }
    }

    /**
     * Deletes all shares of one scribble; its rows in scribbles_shared_contacts are not touched
     * here.
     */
    public boolean removeAll(int SCRIBBLE_ID){
        try{
            Db.delete(this.tableName, "SCRIBBLE_ID=?", new String[]{ String.valueOf(SCRIBBLE_ID) });
            return true;
        }
        catch (Exception e){ return false; }
    }

    public static void updateScribbleIf(Context context, SQLiteDatabase db, int LOCAL_ID, boolean prompt, Runnable onComplete) {
        try{
            // updatedIds keeps the row ids marked in the loop, so the send-now action can reload
            // exactly those rows later.
            ArrayList<Integer> updatedIds = new ArrayList<>();
            // Shares are found by local scribble id, and the phone and full name settings are read
            // only when at least one share exists.
            ArrayList<Table_SharedScribbles> shares = new Table_SharedScribbles(context, db)
                    .getAll(" AND SCRIBBLE_ID='" + LOCAL_ID + "' ");
            boolean hasAny = false;
            if(shares != null && shares.size() > 0){
                String phone = PhoneNumberCleaner.format(Settings.getString(context, db, "P_PHONE"));
                String fullname = Settings.getString(context, db, "P_FULLNAME");
                for(Table_SharedScribbles model : shares) {
                    // The cached file named from GLOBAL_ID is deleted for every share, including
                    // those skipped on the next line.
                    File file = new File(context.getFilesDir(), "sh_" + model.GLOBAL_ID + ".json");
                    if (file.exists()) file.delete();
                    // SEND_ONLY shares and shares whose status is "U" keep their stored values and
                    // are not counted in hasAny.
                    if (model.SEND_ONLY || TextUtils.equals("U", model.ISSENT)) continue;
                    model.ISSENT = "D";
                    model.LAST_SENT_BY = phone;
                    model.LAST_SENT_BY_NAME = fullname;
                    model.LAST_SENT = DateUtils.getDateTimeStr();
                    // Example: a share at DATA_VERSION 4 is saved here as 5 with status "D"; if
                    // the user then picks send now, it is reloaded and saved as 6 with status "P".
                    model.DATA_VERSION += 1;
                    model.set();
                    updatedIds.add(model.ID);
                    hasAny = true;
                }
            }
            // When nothing was marked, onComplete runs at once; otherwise it runs after the chosen
            // button's action, or right after process when there is no prompt.
            if(hasAny){
                if(prompt){
                    // The prompt needs a context that can show a dialog, and setCancelable(false)
                    // keeps it from being dismissed with the back key or an outside touch.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                    alertDialogBuilder.setTitle(R.string.label_confirm)
                            .setMessage(R.string.msg_send_updated_scribble_to_server)
                            .setCancelable(false)
                            .setPositiveButton(R.string.action_send_now, (dialog, id) -> {
                                try{
                                    Table_SharedScribbles model = new Table_SharedScribbles(context, db);
                                    for (int i = 0; i < updatedIds.size(); i++) {
                                        // A row that can no longer be loaded is skipped; the same
                                        // model is reused, and each successful get overwrites all
                                        // its fields.
                                        if(!model.get(updatedIds.get(i))) continue;
                                        // Status "P" puts the rows back among those that
                                        // getAll(true) returns.
                                        model.ISSENT = "P";
                                        model.LAST_SENT = DateUtils.getDateTimeStr();
                                        model.DATA_VERSION += 1;
                                        model.set();
                                    }
                                    // The static flag is cleared before process is called, both
                                    // here and in the branch without a prompt.
                                    NetworkChangeReceiver.PROCESSING_IN_SC_BG = false;
                                    NetworkChangeReceiver.process(context);
                                    if(onComplete != null) onComplete.run();
                                }catch (Exception e){ e.printStackTrace(); }
                            })
                            .setNegativeButton(R.string.action_later, (dialog, id) -> {
                                if(onComplete != null) onComplete.run();
                            }).show();
                }
                else{
                    // Without a prompt, the marked rows keep status "D" and process is started at
                    // once.
                    NetworkChangeReceiver.PROCESSING_IN_SC_BG = false;
                    NetworkChangeReceiver.process(context);
                    if(onComplete != null) onComplete.run();
                }
            }
            else if(onComplete != null) onComplete.run();
        }catch (Exception e){
            e.printStackTrace();
            // Any exception in the outer body still leads to onComplete being run.
            if(onComplete != null) onComplete.run();
        }
    }

    /**
     * Returns the first selected contact name (other than self_phone) with a count of the others,
     * otherwise "From " and the share's sender name, otherwise "". String.valueOf turns a null
     * self_phone into the text "null".
     */
    public static String getShareInfo(SQLiteDatabase db, int SCRIBBLE_ID, String self_phone) {
        Cursor rset = null, rsetFrom = null;
        try{
            // A contact counts only when its share row has the same scribble id and SELECTED is
            // 'T'. GROUP BY NUMBER counts each number once, and the results are sorted by
            // DISPLAY_NAME.
            rset = db.rawQuery("SELECT c.DISPLAY_NAME FROM scribbles_shared_contacts c" +
                    " INNER JOIN scribbles_shared s ON s.ID=c.SHARE_ID" +
                    " AND s.SCRIBBLE_ID=c.SCRIBBLE_ID" +
                    " WHERE c.SCRIBBLE_ID=" + SCRIBBLE_ID +
                    " AND c.NUMBER<>?" +
                    " AND c.SELECTED='T'" +
                    " GROUP BY C.NUMBER" +
                    " ORDER BY c.DISPLAY_NAME", new String[]{ String.valueOf(self_phone) });
            if(rset != null && rset.getCount() > 0 && rset.moveToFirst()){
                String shareInfo = rset.getString(rset.getColumnIndex("DISPLAY_NAME"));
                // Example: three distinct numbers give the first name followed by " + 2 more"; a
                // single number gives the name alone.
                if(rset.getCount() > 1) shareInfo += " + " + (rset.getCount() - 1) + " more";
                return shareInfo;
            }
            else{
                // With no matching contacts, the sender name comes from the first scribbles_shared
                // row found for the scribble.
                rsetFrom = db.rawQuery("SELECT SENT_BY_NAME FROM scribbles_shared" +
                        " WHERE SCRIBBLE_ID=" + SCRIBBLE_ID, null);
                if(rsetFrom != null && rsetFrom.getCount() > 0 && rsetFrom.moveToFirst())
                    return "From " + rsetFrom.getString(rsetFrom.getColumnIndex("SENT_BY_NAME"));
            }
        }catch (Exception e){ e.printStackTrace(); }
        finally{
            // If closing rsetFrom throws, rset is still closed and "" is returned; a return inside
            // finally replaces the label the try block was returning.
            try{ if(rsetFrom != null) rsetFrom.close(); }
            catch (Exception e){
                try{ if(rset != null) rset.close(); }
                catch (Exception ignored){ }
                e.printStackTrace();
                return "";
            }
            try{ if(rset != null) rset.close(); }
            catch (Exception e){ e.printStackTrace(); return ""; }
        }
        return "";
    }

    public static String getCreateTable(){
        return "CREATE TABLE IF NOT EXISTS " + TABLE + "(ID INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "SCRIBBLE_ID INTEGER,"
                + "GLOBAL_ID INTEGER,"
                + "SENT_BY VARCHAR(20), "
                + "SENT_BY_NAME VARCHAR(50), "
                + "SENT_ON DATETIME, "
                + "LAST_SENT_BY VARCHAR(20), "
                + "LAST_SENT_BY_NAME VARCHAR(50), "
                + "LAST_SENT DATETIME, "
                + "SEND_ONLY VARCHAR(1), "
                + "SENT VARCHAR(1), "
                + "DATA_VERSION INTEGER" + ")";
    }

    /**
     * Sets DATA_VERSION to 0 where it is NULL, then drops tables named scribble_shared and
     * scribble_shared_contacts, which differ from scribbles_shared and scribbles_shared_contacts.
     */
    public static String[] getUpdates(){
        return new String[]{
                "UPDATE " + TABLE
                        + " SET DATA_VERSION=0 " +
                        "WHERE DATA_VERSION IS NULL",
                "DROP TABLE scribble_shared",
                "DROP TABLE scribble_shared_contacts"
        };
    }

    public static String[] getUpgradeTable() {
        // Adds the DATA_VERSION column to a table that lacks it; SQLite rejects ADD COLUMN when
        // the column already exists.
        return new String[]{
                "ALTER TABLE " + TABLE + " ADD COLUMN DATA_VERSION INTEGER"
        };
    }
}
