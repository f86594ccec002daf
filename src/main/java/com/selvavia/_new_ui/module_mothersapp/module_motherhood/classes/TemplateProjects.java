/*
 * Reads and writes rows of the template projects table through a caller-supplied SQLite database,
 * keeping results in two public fields. The open methods clear both record and recordsList, then
 * fill them from a query, returning true only when at least one row came back. save and the delete
 * methods act on whatever record currently holds, so callers load or fill record first. Every
 * method catches exceptions, logs them under TAG and reports failure as false rather than
 * throwing.
 */
package main.java.com.selvavia._new_ui.module_mothersapp.module_motherhood.classes;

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

public class TemplateProjects {
    private Context context;
    private final String TAG = getClass().toString();
    private SQLiteDatabase Db;
    private String keyField,tableName;
    /**
     * The working row: filled by open, written by save, and its ID is what delete removes. It is
     * final, so it is reset in place with clear rather than replaced.
     */
    public final Record record=new Record();
    /**
     * Results of the last open call, sorted by PROJECT_NAME for openAll and openSubProjects. It is
     * emptied at the start of each open call, even when that call then finds nothing.
     */
    public final ArrayList<Record> recordsList=new ArrayList<>();

    public TemplateProjects(Context context, SQLiteDatabase db){
        this.context=context;
        this.Db=db;
        this.tableName= DatabaseMM.TBL_TEMPLATE_PROJECTS;
        this.keyField="ID";
    }

    /**
     * Ends with a space so callers can append a WHERE or ORDER BY clause directly.
     */
    private String getSelectionSQL(){
        return "SELECT ID,PROJECT_NAME,PROJECT_DURATION,PROJECT_DURATION_TYPE,PROJECT_TYPE,PARENT_PROJECT," +
                "PARENT_SCHEDULE FROM "+tableName+" ";
    }

    public boolean open(int recordID){
        Cursor cursor=null;
        try{
            // Both are reset before the query, so a missing ID leaves record at its defaults (ID
            // 0) and the list empty.
            recordsList.clear();
            record.clear();
            String sql=getSelectionSQL()+" WHERE "+this.keyField+"=?";
            cursor=Db.rawQuery(sql,new String[]{String.valueOf(recordID)});
            if(cursor!=null && cursor.getCount()>0 && cursor.moveToFirst()){
                record.ID=cursor.getInt(cursor.getColumnIndex("ID"));
                record.PROJECT_NAME=cursor.getString(cursor.getColumnIndex("PROJECT_NAME"));
                record.PROJECT_DURATION=cursor.getInt(cursor.getColumnIndex("PROJECT_DURATION"));
                record.PROJECT_DURATION_TYPE=cursor.getString(cursor.getColumnIndex("PROJECT_DURATION_TYPE"));
                record.PROJECT_TYPE=cursor.getString(cursor.getColumnIndex("PROJECT_TYPE"));
                record.PARENT_PROJECT=cursor.getInt(cursor.getColumnIndex("PARENT_PROJECT"));
                record.PARENT_SCHEDULE=cursor.getInt(cursor.getColumnIndex("PARENT_SCHEDULE"));
                // The list entry is the same object as record, not a copy, so later edits to
                // record also show up in recordsList.
                recordsList.add(record);
                return true;
            }
            else
                return false;
        }catch(Exception e){
            Log.e(TAG+".open",e.toString());
            return false;
        }finally{
            if(cursor!=null)cursor.close();
        }
    }

    public boolean openAll(String projectType){
        Cursor cursor=null;
        try{
            String selection="";
            String[] selectionArgs=null;
            // A null or empty projectType means no filter, so every template project is returned.
            // rawQuery then gets null arguments, since the SQL has no placeholder.
            if(projectType!=null && !projectType.equals("")){
                selection=" WHERE PROJECT_TYPE=?";
                selectionArgs=new String[]{projectType};
            }
            recordsList.clear();
            record.clear();
            String sql=getSelectionSQL()+selection+ " ORDER BY PROJECT_NAME";
            cursor=Db.rawQuery(sql,selectionArgs);
            // Zero matching rows returns false with an empty list.
            if(cursor!=null && cursor.getCount()>0){
                while(cursor.moveToNext()){
                    // A fresh Record per row; reusing record here would leave every list entry
                    // pointing at the last row read.
                    Record rec=new Record();
                    rec.ID=cursor.getInt(cursor.getColumnIndex("ID"));
                    rec.PROJECT_NAME=cursor.getString(cursor.getColumnIndex("PROJECT_NAME"));
                    rec.PROJECT_DURATION=cursor.getInt(cursor.getColumnIndex("PROJECT_DURATION"));
                    rec.PROJECT_DURATION_TYPE=cursor.getString(cursor.getColumnIndex("PROJECT_DURATION_TYPE"));
                    rec.PROJECT_TYPE=cursor.getString(cursor.getColumnIndex("PROJECT_TYPE"));
                    rec.PARENT_PROJECT=cursor.getInt(cursor.getColumnIndex("PARENT_PROJECT"));
                    rec.PARENT_SCHEDULE=cursor.getInt(cursor.getColumnIndex("PARENT_SCHEDULE"));
                    recordsList.add(rec);
                }
                return true;
            }
            else
                return false;
        }catch(Exception e){
            Log.e(TAG+".openAll",e.toString());
            return false;
        }finally{
            if(cursor!=null)cursor.close();
        }
    }

    public boolean openSubProjects(int parentProjectID, int parentScheduleID){
        Cursor cursor=null;
        try{
            // Both IDs are written into the SQL text as quoted values, so rawQuery is given no
            // selection arguments.
            String selection=" WHERE PARENT_PROJECT='"+String.valueOf(parentProjectID)+"'  AND PARENT_SCHEDULE='"+
                    String.valueOf(parentScheduleID)+"'";
            recordsList.clear();
            record.clear();
            String sql=getSelectionSQL()+selection+ " ORDER BY PROJECT_NAME";
            cursor=Db.rawQuery(sql,null);
            if(cursor!=null && cursor.getCount()>0){
                while(cursor.moveToNext()){
                    Record rec=new Record();
                    rec.ID=cursor.getInt(cursor.getColumnIndex("ID"));
                    rec.PROJECT_NAME=cursor.getString(cursor.getColumnIndex("PROJECT_NAME"));
                    rec.PROJECT_DURATION=cursor.getInt(cursor.getColumnIndex("PROJECT_DURATION"));
                    rec.PROJECT_DURATION_TYPE=cursor.getString(cursor.getColumnIndex("PROJECT_DURATION_TYPE"));
                    rec.PROJECT_TYPE=cursor.getString(cursor.getColumnIndex("PROJECT_TYPE"));
                    rec.PARENT_PROJECT=cursor.getInt(cursor.getColumnIndex("PARENT_PROJECT"));
                    rec.PARENT_SCHEDULE=cursor.getInt(cursor.getColumnIndex("PARENT_SCHEDULE"));
                    recordsList.add(rec);
                }
                return true;
            }
            else
                return false;
        }catch(Exception e){
            Log.e(TAG+".openAll",e.toString());
            return false;
        }finally{
            if(cursor!=null)cursor.close();
        }
    }

    public boolean save(){
        try{
            ContentValues values=new ContentValues();
            values.put("PROJECT_NAME",record.PROJECT_NAME);
            values.put("PROJECT_DURATION",record.PROJECT_DURATION);
            values.put("PROJECT_DURATION_TYPE",record.PROJECT_DURATION_TYPE);
            values.put("PROJECT_TYPE",record.PROJECT_TYPE);
            values.put("PARENT_PROJECT",record.PARENT_PROJECT);
            values.put("PARENT_SCHEDULE",record.PARENT_SCHEDULE);
            // A positive ID means the row already exists and is updated in place; 0, the default
            // after clear, means insert. The update's affected-row count is not checked, so an ID
            // with no matching row still returns true.
            if(record.ID>0){
                Db.update(tableName,values,keyField+"=?",new String[]{String.valueOf(record.ID)});
            }
            else{
                // keyField is passed as the null-column hack, and insert returns -1 on failure.
                // For example, saving a cleared record that receives row ID 7 sets record.ID to 7,
                // so the next save updates that row instead of inserting again.
                long newID=Db.insert(tableName,keyField,values);
                if(newID==-1)return false;
                record.ID=(int)newID;
            }
            return true;
        }catch(Exception e){
            Log.e(TAG+".save",e.toString());
            return false;
        }
    }

    /**
     * Sets record.ID so the no-ID overloads delete this row; the other fields of record are left
     * as they were.
     */
    public boolean delete(int recordID, boolean confirm, final Runnable actionOnDelete){
        record.ID=recordID;
        return delete(confirm,actionOnDelete);
    }

    public boolean delete(boolean confirm, final Runnable actionOnDelete){
        try{
            // With confirm, the deletion happens later from the Yes button, so this method returns
            // true as soon as the dialog is shown, before the user answers. actionOnDelete runs
            // only if they confirm and the delete succeeds; No closes the dialog with nothing
            // deleted.
            if(confirm){
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context,R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(delete()){
                                    if(actionOnDelete!=null)actionOnDelete.run();
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no,null)
                        .show();
            }
            else{
                // Without confirm, the delete runs at once and the callback runs before returning
                // true.
                if(delete()){
                    if(actionOnDelete!=null)actionOnDelete.run();
                    return true;
                }
                else return false;
            }
            return true;
        }catch(Exception e){
            Log.e(TAG+".delete",e.toString());
            return false;
        }
    }

    public boolean delete(int recordID){
        this.record.ID=recordID;
        return delete();
    }

    /**
     * Removes the row whose key equals record.ID. It returns true whenever no exception is thrown,
     * even if no row matched.
     */
    public boolean delete(){
        try{
            Db.delete(tableName,keyField+"=?",new String[]{String.valueOf(this.record.ID)});
            return true;
        }catch(Exception e){
            Log.e(TAG+".delete",e.toString());
            return false;
        }
    }

    /**
     * One row of the table as plain public fields. New instances and clear() share the same
     * defaults, with ID 0 marking a row not yet saved.
     */
    public static class Record{
        public int ID=0;
        public String PROJECT_NAME="";
        public int PROJECT_DURATION=0;
        public String PROJECT_DURATION_TYPE="D";
        public String PROJECT_TYPE="";
        public int PARENT_PROJECT=0;
        public int PARENT_SCHEDULE=0;

        /**
         * Returns this so calls can be chained.
         */
        public Record clear(){
            ID=0;PROJECT_NAME="";PROJECT_DURATION=0;PROJECT_DURATION_TYPE="D";PROJECT_TYPE="";PARENT_PROJECT=0;PARENT_SCHEDULE=0;
            return this;
        }

        /**
         * Builds a separate Record with the same field values, so changes to the copy's fields do
         * not affect sourceRecord.
         */
        public static Record from(Record sourceRecord){
            Record r=new Record();
            r.ID=sourceRecord.ID;
            r.PROJECT_NAME=sourceRecord.PROJECT_NAME;
            r.PROJECT_DURATION=sourceRecord.PROJECT_DURATION;
            r.PROJECT_DURATION_TYPE=sourceRecord.PROJECT_DURATION_TYPE;
            r.PROJECT_TYPE=sourceRecord.PROJECT_TYPE;
            r.PARENT_PROJECT=sourceRecord.PARENT_PROJECT;
            r.PARENT_SCHEDULE=sourceRecord.PARENT_SCHEDULE;
            return r;
        }
    }
}
