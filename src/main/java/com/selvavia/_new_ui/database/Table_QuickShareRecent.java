/*
 * Keeps a history of shared texts in quick_shares_recent, one row per distinct text, each with a
 * title, a sticky flag, a pin flag and a SHARED_ON value. Instance methods load one row, save one
 * row or delete one row, all through the database handle inherited from Table. The static helpers
 * update(), updatePin() and setIf() each build an instance on ActivityEx.Db, load the target row,
 * change it and then call set(). setIf() first strips the app's "shared from" suffix from the text
 * and uses what remains to find a matching row. getAll() lists rows with pinned ones first.
 */
package main.java.com.selvavia._new_ui.database;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class Table_QuickShareRecent extends Table
{
    public static final String TABLE = "quick_shares_recent";

    /**
     * Once a stored row has STICKY "T", setIf() never clears it.
     */
    public String STICKY = "F";
    /**
     * 1 means pinned and 0 means not pinned. getAll() sorts pinned rows first.
     */
    public int PINNED = 0;
    public boolean SELECTED = false;
    public int ID = 0;
    /**
     * SHARE_TEXT is the key that setIf() uses to find an existing row, and a row with empty text
     * is never inserted.
     */
    public String SHARE_TEXT = "", SHARE_TITLE = "", SHARED_ON = "";

    public Table_QuickShareRecent(Context context, SQLiteDatabase db)
    {
        super(context, db, TABLE, "ID");
    }

    public static String getCreateTable()
    {
        // PINNED is an integer, so the sort in getAll() treats 1 as coming before 0.
        return "CREATE TABLE IF NOT EXISTS " + TABLE + "(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "SHARE_TITLE VARCHAR(80)," +
                "SHARE_TEXT TEXT," +
                "STICKY VARCHAR(1)," +
                "PINNED INTEGER," +
                "SHARED_ON DATETIME" +
                ")";
    }

    public static String[] getUpdates()
    {
        return new String[] {};
    }

    public static String[] getUpgradeTable()
    {
        // Adds STICKY, SHARE_TITLE and PINNED through ALTER TABLE, so a table that lacks them
        // gains the columns that get() and set() read and write.
        return new String[] {
                "ALTER TABLE "+TABLE+" ADD COLUMN STICKY VARCHAR(1) ",
                "ALTER TABLE "+TABLE+" ADD COLUMN SHARE_TITLE VARCHAR(80) ",
                "ALTER TABLE "+TABLE+" ADD COLUMN PINNED INTEGER "
        };
    }

    /**
     * Copies the current cursor row into the fields. The caller's SELECT must include all six
     * columns.
     */
    private void set(Cursor c)
    {
        if (c == null) return;
        ID = c.getInt(c.getColumnIndex("ID"));
        SHARE_TITLE = c.getString(c.getColumnIndex("SHARE_TITLE"));
        SHARE_TEXT = c.getString(c.getColumnIndex("SHARE_TEXT"));
        SHARED_ON = c.getString(c.getColumnIndex("SHARED_ON"));
        STICKY = c.getString(c.getColumnIndex("STICKY"));
        PINNED = c.getInt(c.getColumnIndex("PINNED"));
    }

    /**
     * Converts the ID to text so it can be bound as a query parameter.
     */
    public boolean get(int pid) {
        return get("ID",""+pid);
    }

    /**
     * Matches the whole stored text exactly, and if several rows match, the first one returned is
     * loaded.
     */
    public boolean getByText(String share_text) {
        return get("SHARE_TEXT",share_text);
    }

    /**
     * field goes straight into the SQL as a column name, while fieldValue is bound to ?. The
     * method returns true only when a row was copied in, and exceptions give false.
     */
    public boolean get(String field, String fieldValue)
    {
        boolean result = false;
        Cursor c=null;
        try {
            String sql;
            sql = "SELECT ID,SHARE_TITLE,SHARE_TEXT,SHARED_ON,STICKY,PINNED FROM " + tableName + " WHERE "+field+"=?";
            c = Db.rawQuery(sql, new String[] {fieldValue});

            if (c == null) {
                return false;
            }
            if (c.getCount() > 0) {
                if (c.moveToFirst()) {
                    set(c);
                    result = true;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if(c != null){
                    c.close();
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    public static ArrayList<Table_QuickShareRecent> getAll(Context _context, SQLiteDatabase _db)
    {
        ArrayList<Table_QuickShareRecent> list = new ArrayList<>();
        Cursor c=null;
        try {
            String sql;
            // Example: a pinned row shared last week comes before an unpinned row shared today,
            // and within each group the most recent SHARED_ON comes first.
            sql = "SELECT ID,SHARE_TITLE,SHARE_TEXT,SHARED_ON,STICKY,PINNED"
                    +" FROM "+ TABLE +" WHERE ID > 0 "
                    +" ORDER BY PINNED DESC,SHARED_ON DESC";
            c = _db.rawQuery(sql, null);

            if(c==null){ return list; }
            if(c.getCount()>0){
                while (c.moveToNext()) {
                    Table_QuickShareRecent recent = new Table_QuickShareRecent(_context,_db);
                    recent.set(c);
                    list.add(recent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(c != null){ c.close(); }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Strips the suffix and saves the new title and text. This happens only when a row with _id
     * exists; otherwise nothing is written.
     */
    public static void update(Context _context, int _id, String _title, String _text)
    {
        try{
            Table_QuickShareRecent recent = new Table_QuickShareRecent(_context, ActivityEx.Db);
            // Removes "\n -shared from <app name>" and trims, so the stored text matches what
            // setIf() stores for the same share.
            _text = _text.replace("\n -shared from "+ Lang.getString(_context, R.string.app_name), "").trim();
            if(recent.get(_id)){
                recent.SHARE_TITLE = _title;
                recent.SHARE_TEXT = _text;
                recent.set();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sets PINNED to 1 or 0 on an existing row. Other fields are saved unchanged.
     */
    public static void updatePin(Context _context, int _id, boolean _shouldPin)
    {
        try{
            Table_QuickShareRecent recent = new Table_QuickShareRecent(_context, ActivityEx.Db);
            if(recent.get(_id)){
                recent.PINNED = _shouldPin? 1 : 0;
                recent.set();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * If the stripped text is already stored, only SHARED_ON and possibly STICKY change, and the
     * old title stays. Otherwise a new unpinned row is inserted with _title. The date comes from
     * DateUtils.getDateTimeStr().
     */
    public static void setIf(Context _context, String _title, String _text, String _sticky) {
        try {
            Table_QuickShareRecent recent = new Table_QuickShareRecent(_context, ActivityEx.Db);
            _text = _text.replace("\n -shared from " + Lang.getString(_context, R.string.app_name), "").trim();
            if (recent.getByText(_text)) {
                recent.SHARED_ON = DateUtils.getDateTimeStr();
                // Example: a stored "T" with _sticky "F" stays "T", and a stored "F" with _sticky
                // "T" becomes "T".
                recent.STICKY = TextUtils.equals(recent.STICKY, "T") ? "T" : _sticky;
                recent.set();
            } else {
                recent.set(_title, _text, DateUtils.getDateTimeStr(), _sticky);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets ID and PINNED to 0, so this overload always inserts a new, unpinned row.
     */
    public boolean set(String _title, String _text, String _sharedon, String _sticky)
    {
        this.ID = 0;
        this.SHARE_TITLE = _title;
        this.SHARE_TEXT = _text;
        this.SHARED_ON = _sharedon;
        this.STICKY = _sticky;
        this.PINNED = 0;
        return set();
    }

    public boolean set()
    {
        try {
            ContentValues args = new ContentValues();

            // An empty title takes the text's first 20 characters. For example, a 35-character
            // text gives a 20-character title, and a 12-character text is used whole. The field
            // itself changes, not just the stored value.
            if(TextUtils.isEmpty(SHARE_TITLE)){
                SHARE_TITLE = SHARE_TEXT.length()>20? SHARE_TEXT.substring(0, 20) : SHARE_TEXT;
            }
            args.put("SHARE_TITLE", SHARE_TITLE);
            args.put("SHARE_TEXT", SHARE_TEXT);
            args.put("SHARED_ON", SHARED_ON);
            args.put("STICKY", STICKY);
            args.put("PINNED", PINNED);

            if(ID==0){
                // Empty text is never inserted: ID stays 0 and the method still returns true. A
                // null SHARE_TEXT throws earlier, in the title step, and gives false.
                if(!TextUtils.isEmpty(SHARE_TEXT)){
                    ID = (int) Db.insert(tableName, keyField, args);
                }
            }else{
                Db.update(tableName,args,"ID=?",new String[]{String.valueOf(ID)});
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The confirm message shows at most the first 20 characters of SHARE_TEXT. r runs only after
     * delete() returns true.
     */
    public void delete(final Context _context, final Runnable r)
    {
        try{
            new AlertDialog.Builder(_context)
                    .setTitle(R.string.label_confirm)
                    .setMessage(Lang.getString(_context, R.string.label_confirm_delete_x,
                            SHARE_TEXT.length()>20? SHARE_TEXT.substring(0, 20) : SHARE_TEXT))
                    .setPositiveButton(R.string.action_yes_yes, (dialog, which) -> {
                        if(delete() && r != null){
                            r.run();
                        }
                    })
                    .setNegativeButton(R.string.action_no_no,null)
                    .show();
        }catch(Exception e){
            Log.e("delete", e.toString());
        }
    }

    @Override
    public boolean delete()
    {
        try{
            // Deletes by the current ID, so an unsaved object with ID 0 removes nothing.
            Db.delete(tableName,"ID=?",new String[]{String.valueOf(ID)});
            return true;
        }catch(Exception e){
            return false;
        }
    }
}
