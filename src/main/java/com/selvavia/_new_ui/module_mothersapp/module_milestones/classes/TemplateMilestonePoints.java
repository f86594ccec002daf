/*
 * Maps rows of the DatabaseMM.TBL_TEMPLATE_MILESTONE_POINTS table, each keyed by MID and IID, to a
 * six-field Record and back. As in the items class, the open methods clear and refill the shared
 * `record` and `recordsList`: open loads one row by ID, and openItems loads all rows for an
 * MID/IID pair in ID order. save updates a Record when its ID is above zero and inserts it
 * otherwise. saveAll stamps both keys on each listed Record and reports whether every save
 * succeeded. Deletion works by the ID held in `record`, optionally behind a Yes/No dialog, or in
 * bulk by MID and IID.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_milestones.classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

public class TemplateMilestonePoints {
    private final String TAG = this.getClass().toString();
    private Context context;
    private SQLiteDatabase Db;
    private String tableName;
    private String keyField;

    /**
     * ID 0 marks a Record that save will insert rather than update.
     */
    public static class Record  {
        public int ID = 0;
        public int MID = 0;
        public int IID = 0;
        public String ITEM_TYPE="";
        public String ITEM_NAME="";
        public String ITEM_DESCRIPTION="";

        public Record clear(){
            ID =0;
            MID=0;
            IID=0;
            ITEM_TYPE="";
            ITEM_NAME="";
            ITEM_DESCRIPTION="";

            return this;
        }
        /**
         * Copies all six fields, including ID, so saving the copy targets the source's row when
         * that ID is above zero.
         */
        public static Record from(Record source){
            Record copy = new Record();
            copy.ID = source.ID;
            copy.MID = source.MID;
            copy.IID = source.IID;
            copy.ITEM_TYPE=source.ITEM_TYPE;
            copy.ITEM_NAME=source.ITEM_NAME;
            copy.ITEM_DESCRIPTION=source.ITEM_DESCRIPTION;
            return copy;
        }
        /**
         * Needs the cursor on a row whose query selected all six columns read here.
         */
        public void set(Cursor cursor){
            this.ID = cursor.getInt(cursor.getColumnIndex("ID"));
            this.MID = cursor.getInt(cursor.getColumnIndex("MID"));
            this.IID = cursor.getInt(cursor.getColumnIndex("IID"));
            this.ITEM_TYPE=cursor.getString(cursor.getColumnIndex("ITEM_TYPE"));
            this.ITEM_NAME=cursor.getString(cursor.getColumnIndex("ITEM_NAME"));
            this.ITEM_DESCRIPTION=cursor.getString(cursor.getColumnIndex("ITEM_DESCRIPTION"));
        }
        public static Record from(Cursor cursor){
            Record r = new Record();
            r.set(cursor);
            return r;
        }
    }
    public final Record record = new Record();
    public final ArrayList<Record> recordsList = new ArrayList<>();

    public TemplateMilestonePoints(Context c, SQLiteDatabase db){
        this.context = c;
        Db = db;
        tableName =  DatabaseMM.TBL_TEMPLATE_MILESTONE_POINTS;
        keyField = "ID";
    }
    /**
     * The column list matches exactly what Record.set reads.
     */
    private String getSelectionSQL(){
        return "SELECT ID,MID,IID,ITEM_TYPE,ITEM_NAME,ITEM_DESCRIPTION FROM " + tableName + " ";
    }
    public boolean open(int id){
        Cursor cursor;
        try{
            recordsList.clear();
            // A miss leaves `record` at ID 0 and the list empty, so a later save() inserts a new
            // row.
            record.clear();
            cursor = Db.rawQuery(getSelectionSQL() + " WHERE ID=? ", new String[]{String.valueOf(id)});
            if (cursor!=null) {
                try {
                    if (cursor.getCount() > 0) {
                        if (cursor.moveToFirst()) {
                            record.set(cursor);
                            // The single list entry is the `record` object itself, not a copy.
                            recordsList.add(record);
                        }else{
                            return false;
                        }
                    }else{
                        return false;
                    }
                }catch (Throwable th){
                    throw th;
                }finally {
                    if(cursor!=null)
                        cursor.close();
                }
            }else{
                return false;
            }
        }catch(Exception e){
            Log.e(TAG + ".open", e.toString());
            return false;
        }
        return true;
    }
    public boolean openItems(int milestoneID, int itemID){
        Cursor cursor;
        try{
            recordsList.clear();
            record.clear();
            // Both keys must match; for example, (2, 9) loads only the rows with MID 2 and IID 9,
            // in ascending ID. Each row becomes a new Record, while `record` stays cleared.
            cursor = Db.rawQuery(getSelectionSQL() + " WHERE MID=? AND IID=? ORDER BY ID", new String[]{""+milestoneID, ""+itemID});
            if (cursor!=null) {
                try {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            recordsList.add(Record.from(cursor));
                        }
                    } else {
                        return false;
                    }
                } catch (Throwable th) {
                    throw th;
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
            }else{
                return false;
            }
        }catch(Exception e){
            Log.e(TAG + ".openEvents", e.toString());
            return false;
        }
        return true;
    }
    public boolean save() {
        return save(this.record);
    }
    /**
     * ID is left out of the values, so the database assigns it on insert and an update keeps it. A
     * failed insert returns -1, which is stored in point.ID, so the next save tries to insert
     * again.
     */
    public boolean save(Record point) {
        try {
            // Create a new map of values, where column names are the keys
            ContentValues values = new ContentValues();
            values.put("MID", point.MID);
            values.put("IID", point.IID);
            values.put("ITEM_TYPE", point.ITEM_TYPE);
            values.put("ITEM_NAME", point.ITEM_NAME);
            values.put("ITEM_DESCRIPTION", point.ITEM_DESCRIPTION);

            if (point.ID >0) {
                Db.update(tableName, values,  "ID=?", new String[]{""+point.ID});
            } else {
                long newRowId = Db.insert(tableName, "ID", values);
                // The int cast wraps row IDs above 2147483647 to negative values.
                point.ID = (int) newRowId;
                if (newRowId == -1)
                    return false;
            }
            return true;
        }catch(Exception e){
            Log.e(TAG + ".save",e.toString());
            return false;
        }
    }
    /**
     * A failed save does not stop the loop. For example, with three records where the second
     * insert fails, the third is still saved and the method returns false.
     */
    public boolean saveAll(int mID, int iID) {
        int i;
        boolean ok = true;
        try{
            for(i=0;i<recordsList.size();i++){
                (recordsList.get(i)).MID = mID;
                (recordsList.get(i)).IID = iID;
                if (!save(recordsList.get(i)))
                    ok = false;
            }
            return ok;
        }catch(Exception e){
            Log.e(TAG + ".saveAll",e.toString());
            return false;
        }
    }
    public boolean delete(int id, boolean confirm, final Runnable afterDelete) {
        // Only record.ID changes; the other fields of `record` are kept.
        this.record.ID = id;
        return delete(confirm, afterDelete);
    }

    public boolean delete( boolean confirm, final Runnable afterDelete) {
        try{
            if(confirm){
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            // Reads record.ID when Yes is clicked, not when the dialog is built.
                            public void onClick(DialogInterface dialog, int which) {
                                if (delete()){
                                    if(afterDelete!=null)
                                        afterDelete.run();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null).show();
                // Only means the dialog was shown; the deletion and afterDelete happen on Yes.
                return true;
            }else{
                // Without confirm, afterDelete runs only if delete() raised no exception.
                if (delete()){
                    if(afterDelete!=null)
                        afterDelete.run();
                    return true;
                }
            }
        }catch(Exception e){
            Log.e(TAG + ".delete",e.toString());
        }
        return false;
    }

    /**
     * Returns true even when no row matched, because the count from Db.delete is not read.
     */
    public boolean delete(){
        try {
            Db.delete(tableName, "ID=?", new String[]{"" + record.ID});
            return true;
        }catch(Exception e){
            Log.e(TAG + ".delete",e.toString());
            return false;
        }
    }
    /**
     * Removes, in one statement, every row matching both MID and IID; `record` and recordsList are
     * left unchanged.
     */
    public boolean deleteAll(int m_id, int mi_id) {
        try{
            Db.delete(tableName, "MID=? AND IID=?", new String[]{""+m_id, ""+mi_id});
            return true;
        }catch(Exception e){
            Log.e(TAG + ".delete",e.toString());
            return false;
        }
    }

}
