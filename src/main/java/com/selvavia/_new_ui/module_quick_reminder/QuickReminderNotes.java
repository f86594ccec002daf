/*
 * Keeps a table of reusable reminder notes, each with a duration in minutes, a usage counter that
 * sets the order, and a comma-separated list of alternative keys. Instance methods work through
 * the Db handle and the shared result fields they get from Table. getList fills recordsList with
 * the most-used notes first. updateUsage either raises an existing note's counter or inserts the
 * note with a counter one above the current maximum, so new notes rank first. The static lookups
 * take a database directly: getNote matches a note case-insensitively, first by its text and then
 * by any of its keys, while getDuration reads the stored minutes by exact text.
 */
package main.java.com.selvavia._new_ui.module_quick_reminder;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class QuickReminderNotes extends Table {
    /**
     * Plain holder for one row; every field defaults to an empty string or zero after construction
     * or clear().
     */
    public static class Record{
        public String NOTE;
        public int DURN;
        public int USAGE;
        public String NOTE_KEY;

        public Record(){
            NOTE="";
            DURN=0;
            USAGE=0;
            NOTE_KEY="";
        }

        public Record clear(){
            NOTE="";
            DURN=0;
            USAGE=0;
            NOTE_KEY="";
            return this;
        }

        public static void copy(Record fromRecord,Record toRecord){
            toRecord.NOTE=fromRecord.NOTE;
            toRecord.DURN=fromRecord.DURN;
            toRecord.USAGE=fromRecord.USAGE;
            toRecord.NOTE_KEY=fromRecord.NOTE_KEY;
        }

        public static Record from(Record fromRecord){
            Record toRecord=new Record();
            copy(fromRecord,toRecord);
            return toRecord;
        }

        /**
         * Reads by column name, so the cursor must already sit on a row that includes all four
         * columns; both queries in getNote select NOTE, DURN, USAGE and NOTE_KEY for this reason.
         */
        public static Record from(Cursor cursor){
            Record r=new Record();
            r.NOTE = cursor.getString(cursor.getColumnIndex("NOTE"));
            r.DURN = cursor.getInt(cursor.getColumnIndex("DURN"));
            r.USAGE = cursor.getInt(cursor.getColumnIndex("USAGE"));
            r.NOTE_KEY = cursor.getString(cursor.getColumnIndex("NOTE_KEY"));
            return r;
        }
    }

    public final Record record=new Record();
    /**
     * Filled only by getList, which empties it first on each call.
     */
    public final ArrayList<Record> recordsList =new ArrayList<>();

    public QuickReminderNotes(Context context, SQLiteDatabase db){
        super(context,db,"quick_reminder_notes","NOTE");
        clearError();
    }

    public void getList(){
        try{
            recordsList.clear();
            // Rows with an empty or null note are purged before reading, so the list never shows
            // blank entries.
            Db.delete(tableName," NOTE='' OR NOTE IS NULL ",null);
            // Highest USAGE comes first and ties are sorted by note, e.g. usage 5 'gym', then
            // usage 5 'milk', then usage 2 'call'.
            if(openAll("SELECT NOTE,DURN,USAGE,NOTE_KEY FROM "+tableName+" ORDER BY USAGE DESC,NOTE")){
                for (int i=0;i<recordResultList.size();i++){
                    Record r=new Record();
                    r.NOTE=recordResultList.get(i).getAsString("NOTE");
                    r.DURN=recordResultList.get(i).getAsInteger("DURN");
                    r.USAGE=recordResultList.get(i).getAsInteger("USAGE");
                    r.NOTE_KEY=recordResultList.get(i).getAsString("NOTE_KEY");
                    recordsList.add(r);
                }
            }
        }catch (Exception e){Log.e("getList",e.toString());}
    }

    public boolean delete(String note){
        try{
            // Quotes in the note are doubled, so it's becomes 'it''s' inside the literal; returns
            // false only if the statement throws.
            Db.execSQL("DELETE FROM "+tableName+" WHERE NOTE='"+note.replace("'","''")+"'");
            return true;
        }
        catch (Exception e){return false;}
    }

    /**
     * Returns one more than the largest USAGE, e.g. 8 when the top row has 7; an empty table or
     * any failure gives 1.
     */
    public int getMaxUsage(){
        try{
            int maxUsage=1;
            Cursor cursor=Db.rawQuery("SELECT USAGE FROM "+tableName+" ORDER BY USAGE DESC LIMIT 1",null);
            try{
                if(cursor!=null && cursor.getCount()>0)  {
                    if(cursor.moveToFirst()) {
                        maxUsage=cursor.getInt(0)+1;
                    }
                }
            }finally {
                if(cursor!=null) cursor.close();
            }
            return maxUsage;
        }
        catch (Exception e){return 1;}
    }

    public void updateUsage(String note,String durn){
        try{
            // An existing note keeps its key list and gets only the new duration and a usage one
            // higher; recordResult is cleared first so only these two columns go into the update.
            if(openCnd("NOTE='"+note.replace("'","''")+"'")){
                int usage=recordResult.getAsInteger("USAGE");
                recordResult.clear();
                updateField("DURN",durn);
                updateField("USAGE",String.valueOf(usage+1));
                Db.update(tableName,recordResult,"NOTE='"+note.replace("'","''")+"'",null);
            }else{
                // A missing empty note is not inserted. A new note starts with a USAGE above every
                // current row, so it sorts to the top in getList, and its key list holds just its
                // own text.
                if(note.equals("")) return;
                recordResult.clear();
                updateField("NOTE",note);
                updateField("DURN",durn);
                updateField("USAGE",String.valueOf(getMaxUsage()));
                updateField("NOTE_KEY",note);
                Db.insert(tableName,"",recordResult);
            }
        }catch (Exception e){
            Log.e("updateUsage",e.toString());
        }
    }

    /**
     * Returns null when neither the note text nor any key matches, or on error.
     */
    public static Record getNote(SQLiteDatabase db, String note){
        try{
            Record record=null;
            Cursor cursor=null;
            try{
                // Separator between keys in NOTE_KEY, spliced into the recursive query.
                String sep=",";

                // The note is passed as a parameter, and SQLite's UPPER is applied to both sides
                // of the comparison.
                cursor=db.rawQuery("SELECT NOTE,DURN,USAGE,NOTE_KEY FROM quick_reminder_notes WHERE UPPER(NOTE)=UPPER(?)",new String[]{note});
                // A direct text match wins even when another row's key also equals the note.
                if (cursor != null && cursor.getCount() > 0) {
                    if (cursor.moveToFirst()) {
                        record=Record.from(cursor);
                        return record;
                    }
                }

                // split the comma separated NOTE_KEY values and match the note against each key
                Cursor keyCursor=db.rawQuery("WITH RECURSIVE SPLIT(NOTE,DURN,USAGE,NOTE_KEY, rest) AS (" +
                        "  SELECT NOTE,DURN,USAGE,'' NOTE_KEY,NOTE_KEY||'"+sep+"' FROM quick_reminder_notes WHERE NOTE<>''" +
                        "  UNION ALL" +
                        "  SELECT NOTE,DURN,USAGE, SUBSTR(rest, 0, INSTR(rest, '"+sep+"')), " +
                        " SUBSTR(rest, INSTR(rest, '"+sep+"')+1) " +
                        " FROM split " +
                        " WHERE rest<>'' ) " +
                        " SELECT NOTE,DURN,USAGE,NOTE_KEY FROM split " +
                        " WHERE UPPER(NOTE_KEY)=UPPER(?) " +
                        " ORDER BY NOTE,NOTE_KEY",new String[]{note});
                // The recursive query seeds rest with each row's keys plus a trailing comma. Each
                // step then takes the text before the first comma (SQLite's SUBSTR from position 0
                // yields just those characters) and keeps the remainder. For example, keys
                // 'call,phone' give 'call,phone,', which yields 'call' and then 'phone' and stops
                // once rest is empty. The first match in NOTE, then key, order is returned.
                try{
                    if (keyCursor != null && keyCursor.getCount() > 0) {
                        if (keyCursor.moveToFirst()) {
                            record=Record.from(keyCursor);
                            return record;
                        }
                    }
                }finally {
                    if(keyCursor!=null) keyCursor.close();
                }
            }finally {
                if(cursor!=null) cursor.close();
            }
            return null;
        }catch (Exception e){
            Log.e("getNote",e.toString());
            return null;
        }
    }

    public static int getDuration(SQLiteDatabase db, String note){
        try{
            int minutes=10;
            // Exact, case-sensitive text match, unlike getNote; the result is 10 minutes when no
            // row is found or the query fails.
            String sql="SELECT DURN FROM quick_reminder_notes WHERE NOTE='"+note.replace("'","''")+"'";
            Cursor cursor=db.rawQuery(sql,null);
            try{
                if(cursor!=null && cursor.getCount()>0)  {
                    if(cursor.moveToFirst()) {
                        minutes=cursor.getInt(0);
                    }
                }
            }finally {
                if(cursor!=null) cursor.close();
            }
            return minutes;
        }catch (Exception e){
            Log.e("getDuration",e.toString());
            return 10;
        }
    }
}
