/*
 * Reads, writes and deletes log entries in the "transactions" table, each tied to an owner by a
 * PTYPE code and a PID. The select methods build one SQL string from getAllFields and getJoins,
 * turn each row into a Record, and keep the rows in recordsList. open and openTransaction load a
 * single row into the shared record field, while openAll and openSearch add a new Record for each
 * row. save, the delete methods and openAttachment act on record (or on a given Record), so they
 * are normally called after one of the open methods has set its ID.
 */
package main.java.com.selvavia._new_ui.module_mylogs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import com.selvavia.speech.synthesis.DB.QueryMaker;
import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui.attachment_helper.Attachments;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.module_mothersapp.libs.DatabaseMM;

public class MyLogs {

    /**
     * Holds the class name (Class.toString gives "class " plus the full name). It prefixes every
     * Log.e tag together with the method name.
     */
    private final String TAG=this.getClass().toString();

    /**
     * Set in the constructor to "transactions" and "ID". Every query, insert, update and delete in
     * this class uses them.
     */
    private String tableName;
    private String keyField;
    private Context context;
    private SQLiteDatabase Db;

    /**
     * The four-letter codes stored in T.PTYPE. getJoins uses the constants, but getAllFields
     * repeats them as SQL literals, so a changed code must be updated in both places.
     */
    public static final String PTYPE="PTYPE";
    public static final String PTYPE_PROJECT_MAIN="PRMN";
    public static final String PTYPE_PROJECT_ITEM="PRIT";
    public static final String PTYPE_MEMBER="MEMB";
    public static final String PTYPE_MILESTONE_MAIN="MLMN";
    public static final String PTYPE_MILESTONE_ITEM="MLIT";
    public static final String PTYPE_ASSET="ASST";
    public static final String PTYPE_MYPLACE ="PLAC";

    /**
     * One Record reused by open, openTransaction and the single-row delete. Each open method
     * clears it first, so a failed load leaves it with its defaults.
     */
    public final Record record=new Record();
    /**
     * Filled by the open methods. open and openTransaction add the record object itself, so later
     * edits to record also show in the list. openAll and openSearch add separate Records.
     */
    public final ArrayList<Record> recordsList=new ArrayList<>();

    /**
     * Shares this class's database handle. It is read through openAttachment.
     */
    public Attachments attachments;

    public MyLogs(Context context, SQLiteDatabase Db) {
        this.context = context;
        this.Db = Db;
        tableName = "transactions";
        keyField = "ID";
        attachments = new Attachments(context,Db);
    }

    /**
     * Each owner join also checks T.PTYPE, so only the tables for a row's own owner type match and
     * the rest give NULLs. The project joins go two levels deep: PI1/PM1 is the owning project and
     * PI2/PM2 is its PARENT_PROJECT.
     */
    public String getJoins() {

        return
                " LEFT JOIN mylog_types TT ON TT.TRN_TYPE=T.TRN_TYPE " +
                        " LEFT JOIN mylog_types TT2 ON (TT2.TRN_PARENT=T.TRN_TYPE AND TT2.TRN_TYPE=T.SUB_TRN_TYPE) " +
                        " LEFT JOIN " + DatabaseMM.TBL_MEMBERS + " M ON M.ID=T.PID AND T.PTYPE='" + PTYPE_MEMBER + "' " +
                        " LEFT JOIN " + DatabaseMM.TBL_PROJECT_SCHEDULE + " PI_PS ON PI_PS.ID=T.PID AND T.PTYPE='" + PTYPE_PROJECT_ITEM + "' " +
                        " LEFT JOIN " + DatabaseMM.TBL_PROJECTS + " PI1 ON PI1.ID=PI_PS.PID AND T.PTYPE='" + PTYPE_PROJECT_ITEM + "' " +
                        " LEFT JOIN " + DatabaseMM.TBL_PROJECTS + " PI2 ON PI2.ID=PI1.PARENT_PROJECT AND T.PTYPE='" + PTYPE_PROJECT_ITEM + "' " +
                        " LEFT JOIN " + DatabaseMM.TBL_PROJECTS + " PM1 ON PM1.ID=T.PID AND T.PTYPE='" + PTYPE_PROJECT_MAIN + "' " +
                        " LEFT JOIN " + DatabaseMM.TBL_PROJECTS + " PM2 ON PM2.ID=PM1.PARENT_PROJECT AND T.PTYPE='" + PTYPE_PROJECT_MAIN + "' " +
                        " LEFT JOIN " + DatabaseMM.TBL_MILESTONE_ITEMS + " MI ON MI.ID=T.PID AND T.PTYPE='" + PTYPE_MILESTONE_ITEM + "' " +
                        " LEFT JOIN " + DatabaseMM.TBL_MILESTONES + " MS ON MS.ID=MI.MID AND T.PTYPE='" + PTYPE_MILESTONE_ITEM + "' " +
                        " LEFT JOIN " + DatabaseMM.TBL_MILESTONES + " MM ON MM.ID=T.PID AND T.PTYPE='" + PTYPE_MILESTONE_MAIN + "' " +
                        " LEFT JOIN assets AM ON AM.ID=T.PID AND T.PTYPE='" + PTYPE_ASSET + "' " +
                        " LEFT JOIN my_places MP ON MP.ID=T.PID AND T.PTYPE='" + PTYPE_MYPLACE + "' ";
    }

    /**
     * The result has no WHERE clause, so callers append a WHERE, GROUP BY and ORDER BY after the
     * joins.
     */
    public String getSelectionSQL() {
        return "SELECT " + getAllFields() + " FROM " + tableName + " T " + getJoins();
    }

    /**
     * Returns false when no row has this ID or the query throws. In both cases record and
     * recordsList stay cleared.
     */
    public boolean open(int id) {
        Cursor c=null;
        try {
            recordsList.clear();
            record.clear();
            // GROUP BY T.ID keeps one row per transaction even if a joined table has more than one
            // matching row.
            c=Db.rawQuery(getSelectionSQL()+" WHERE T.ID=? GROUP BY T.ID ", new String[]{String.valueOf(id)});
            // The getCount check comes first, so an empty result goes to the false branch without
            // moving the cursor.
            if (c!=null && c.getCount()>0 && c.moveToFirst()) {
                record.set(c);
                recordsList.add(record);
            }
            else {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG+".open",e.toString());
            return false;
        }
        finally {
            if(c!=null) {
                c.close();
            }
        }
    }

    /**
     * Finds entries whose owner is this id and type. It keeps only the first row in TRN_DATE,
     * TRN_NAME order, meaning the earliest entry, and ignores the rest.
     */
    public boolean openTransaction(int id, String type) {
        Cursor c=null;
        try {
            recordsList.clear();
            record.clear();
            c=Db.rawQuery(getSelectionSQL()+" WHERE T.ID>0 AND T.PID=?"+
                    " AND T.PTYPE=?  GROUP BY T.ID ORDER BY T.TRN_DATE,T.TRN_NAME",
                    new String[]{String.valueOf(id), type});
            // On a new cursor, moveToNext moves to the first row, just as moveToFirst would.
            if (c!=null && c.getCount()>0 && c.moveToNext()) {
                record.set(c);
                recordsList.add(record);
            }
            else {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG+".openTransaction",e.toString());
            return false;
        }
        finally {
            if(c!=null) {
                c.close();
            }
        }
    }

    // Free-text search with a row limit
    public boolean openSearch(String filter,int limit) {
        return openSearch("",filter,limit);
    }

    // Free-text search with a row limit and an extra WHERE condition
    public boolean openSearch(String condition,String filter,int limit) {
        Cursor c=null;
        try {
            recordsList.clear();
            record.clear();
            QueryMaker q = new QueryMaker(null,Db);
            // An empty condition becomes " WHERE T.ID>0 ", which carries its own WHERE keyword.
            // Results are ordered by newest TRN_DATE first.
            q.select(getAllFields())
                    .from(tableName+" T ")
                    .join(getJoins())
                    .filter(filter)
                    .where((condition.equals("")?" WHERE T.ID>0 ":condition))
                    .groupBy("T.ID")
                    .orderBy("TRN_DATE","DESC")
                    .filterFields("(IFNULL(" + getAllFieldsOnly().replace(",", ",'')||' '||IFNULL(") + ",''))");
            c=Db.rawQuery(q.generateSearchSQL(limit),null);
            if (c!=null && c.getCount()>0) {
                while (c.moveToNext()) {
                    // Each row becomes a new Record, so the shared record stays cleared after a
                    // search.
                    recordsList.add(Record.from(c));
                }
            }
            else {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG+".openSearch",e.toString());
            return false;
        }
        finally {
            if(c!=null) {
                c.close();
            }
        }
    }

    public boolean openAll() {
        return openAll("");
    }

    /**
     * The condition is placed straight after the joins. A non-empty one must therefore start with
     * WHERE, like the default " WHERE T.ID>0 ".
     */
    public boolean openAll(String condition) {
        Cursor cursor=null;
        try {
            recordsList.clear();
            record.clear();
            condition=condition.equals("")?" WHERE T.ID>0 ":condition;
            // Sorts newest date first and breaks ties by name. Returns false for no rows or on an
            // error.
            cursor = Db.rawQuery(getSelectionSQL()+" "+condition+" GROUP BY T.ID ORDER BY T.TRN_DATE DESC,T.TRN_NAME",null);
            if (cursor!=null && cursor.getCount()>0) {
                while (cursor.moveToNext()) {
                    recordsList.add(Record.from(cursor));
                }
            }
            else {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG+".openAll",e.toString());
            return false;
        }
        finally {
            if(cursor!=null) {
                cursor.close();
            }
        }
    }

    /**
     * Loads the "H" attachments of record.ID, the same TYPE that deleteAll removes. Call it after
     * an open method has set record.
     */
    public boolean openAttachment() {
        return attachments.open(record.ID,"H");
    }

    /**
     * Saves the shared record. On insert the new ID is written back into record.ID.
     */
    public int save() {
        try{
            return save(record);
        }
        catch (Exception e) {
            Log.e(TAG+".save",e.toString());
            return 0;
        }
    }

    /**
     * An ID above 0 updates that row and returns the ID. Otherwise the row is inserted and the new
     * row ID is returned. SQLiteDatabase.insert returns -1 on failure, so the result is -1 then
     * and 0 when an exception is caught. Callers treat anything ≤ 0 as failure.
     */
    public int save(Record rec) {
        try {
            ContentValues cv = new ContentValues();
            cv.put("PTYPE",rec.PTYPE);
            cv.put("PID",rec.PID);
            cv.put("TRN_TYPE",rec.TRN_TYPE);
            cv.put("SUB_TRN_TYPE",rec.SUB_TRN_TYPE);
            cv.put("TRN_DATE",rec.TRN_DATE);
            cv.put("TRN_NAME",rec.TRN_NAME);
            cv.put("TRN_DESC",rec.TRN_DESC);
            cv.put("LAST_VIEW",rec.LAST_VIEW);
            // LAST_TIME is refreshed on every save, while ENTRY_TIME is set only on insert.
            cv.put("LAST_TIME", DateUtils.getDateTimeStr());
            if(rec.ID>0) {
                // Whether a row was actually updated is not checked: an ID with no matching row
                // still returns that ID.
                Db.update(tableName,cv,keyField+"=?",new String[]{String.valueOf(rec.ID)});
            }
            else {
                cv.put("ENTRY_TIME",DateUtils.getDateTimeStr());
                // Storing the new key in rec lets a second save of the same Record update that row
                // instead of inserting a copy.
                rec.ID=(int) Db.insert(tableName,keyField,cv);
            }
            return rec.ID;
        }
        catch (Exception e) {
            Log.e(TAG+".save",e.toString());
            return 0;
        }
    }

    /**
     * Moves every loaded record to this owner before saving. A failed save() stops the loop and
     * this returns false.
     */
    public boolean saveAll(int PID) {
        // Records loaded from the database keep their IDs and are updated in place. Records with
        // ID 0 are inserted and get new IDs.
        try{
            for(int i=0;i<recordsList.size();i++) {
                recordsList.get(i).PID = PID;
                if (save(recordsList.get(i)) <= 0) return false;
            }
            return true;
        }
        catch (Exception e) {
            Log.e(TAG+".saveAll",e.toString());
            return false;
        }
    }

    // delete with id
    public boolean delete(int id,boolean confirm,final Runnable onComplete) {
        // Overwrites record.ID, so the shared record now points to the row to delete, whatever was
        // loaded before.
        record.ID=id;
        return delete(confirm,onComplete);
    }

    /**
     * With confirm true this returns true as soon as the dialog is shown, before anything is
     * deleted. The delete and onComplete run only on "yes", and nothing runs on "no". The context
     * must be able to show an AlertDialog.
     */
    public boolean delete(boolean confirm,final Runnable onComplete) {
        try {
            if (confirm) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context,R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The ID is read from record when "yes" is clicked, not when the
                                // dialog opens. A change to record in between changes which row is
                                // deleted.
                                if(MyLogs.this.delete()) {
                                    if(onComplete!=null) {
                                        onComplete.run();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();
                return true;
            } else {
                // Without a confirm, onComplete runs at once on the calling thread, and only if
                // the delete did not throw.
                if(delete()) {
                    if(onComplete!=null) {
                        onComplete.run();
                    }
                    return true;
                }
                else {
                    return false;
                }
            }
        } catch (Exception e) {
            Log.e(TAG+".delete",e.toString());
            return false;
        }
    }

    /**
     * Deletes the row with record.ID. It returns true whenever no exception is thrown, even if no
     * row had that ID.
     */
    public boolean delete() {
        try {
            Db.delete(tableName,keyField+"=?",new String[]{String.valueOf(record.ID)});
            return true;
        } catch (Exception e) {
            Log.e(TAG+".delete",e.toString());
            return false;
        }
    }

    /**
     * The two deletes are not in one transaction, so if the second throws, the attachments are
     * already gone.
     */
    public boolean deleteAll(int PID,String PTYPE) {
        try {
            // Attachments go first because the subquery finds their parent IDs in this table. If
            // the entries were deleted first, the subquery would match nothing.
            Db.delete(DatabaseMM.TBL_DATA_ATTACHS,"PID IN (SELECT ID FROM "+tableName+" WHERE PID=? AND PTYPE=?) AND TYPE=?",new String[]{String.valueOf(PID),PTYPE,"H"});
            Db.delete(tableName,"PID=? AND PTYPE=?",new String[]{String.valueOf(PID),PTYPE});
            return true;
        } catch (Exception e) {
            Log.e(TAG+".delete",e.toString());
            return false;
        }
    }

    /**
     * The SELECT list used by every query. Joined names get aliases (TRN_TYPE_DESC, TRN_PID_DESC
     * and so on) so Record.set can read each one by a unique column name. For a project owner,
     * "PARENT_PROJECT>0" gives 1 or 0. If PI1.PARENT_PROJECT is 7, the test gives 1 and PI2
     * (project 7) supplies the name. TRN_PID_SUFIX has no branch for ASST or PLAC, so it is NULL
     * for those types.
     */
    public String getAllFields() {
        return " T.ID,T.PTYPE,T.PID,T.TRN_TYPE,T.SUB_TRN_TYPE,T.TRN_DATE,T.TRN_NAME,T.TRN_DESC," +
                "TT.TRN_NAME TRN_TYPE_DESC, " +
                "TT2.TRN_NAME SUB_TRN_TYPE_DESC, " +
                "CASE T.PTYPE " +
                "    WHEN 'MEMB' THEN M.NAME " +
                "   WHEN 'PRIT' THEN (CASE PI1.PARENT_PROJECT>0 WHEN 0 THEN PI1.PROJECT_NAME ELSE PI2.PROJECT_NAME END) " +
                "    WHEN 'PRMN' THEN (CASE PM1.PARENT_PROJECT>0 WHEN 0 THEN PM1.PROJECT_NAME ELSE PM2.PROJECT_NAME END) " +
                "    WHEN 'MLIT' THEN MS.MILESTONE_NAME " +
                "    WHEN 'MLMN' THEN MM.MILESTONE_NAME " +
                "    WHEN 'ASST' THEN AM.ASSET_NAME " +
                "    WHEN 'PLAC' THEN MP.PLACE_TITLE END TRN_PID_DESC, " +
                "CASE T.PTYPE " +
                "    WHEN 'MEMB' THEN '' " +
                "    WHEN 'PRIT' THEN CASE (CASE PI1.PARENT_PROJECT>0 WHEN 0 THEN PI1.PID ELSE PI2.PID END) " +
                "                            WHEN 2 THEN '' " +
                "                            ELSE PI1.START_DATE END " +
                "    WHEN 'PRMN' THEN CASE (CASE PM1.PARENT_PROJECT>0 WHEN 0 THEN PM1.PID ELSE PM2.PID END) " +
                "                            WHEN 2 THEN '' " +
                "                            ELSE PM1.START_DATE END " +
                "    WHEN 'MLIT' THEN '' " +
                "    WHEN 'MLMN' THEN '' END TRN_PID_SUFIX,T.ENTRY_TIME,T.LAST_TIME,T.LAST_VIEW ";
    }

    /**
     * The same base columns as getAllFields, but as bare expressions with no aliases or CASE, so
     * openSearch can split them on commas. AM.ASSET_NAME and MP.PLACE_TITLE are not in this list,
     * so asset and place names are not searched.
     */
    public String getAllFieldsOnly() {
        return " T.ID,T.PTYPE,T.PID,T.TRN_TYPE,T.SUB_TRN_TYPE,T.TRN_DATE,T.TRN_NAME,T.TRN_DESC," +
                "TT.TRN_NAME," +
                "TT2.TRN_NAME," +
                "M.NAME," +
                "PI1.PROJECT_NAME," +
                "PI2.PROJECT_NAME," +
                "PM1.PROJECT_NAME," +
                "PM2.PROJECT_NAME," +
                "MS.MILESTONE_NAME," +
                "MM.MILESTONE_NAME," +
                "T.ENTRY_TIME,T.LAST_TIME,T.LAST_VIEW ";
    }

    /**
     * One transaction row plus its joined descriptions. ID 0 marks a record that has not been
     * inserted yet, which is how save chooses between insert and update.
     */
    public static class Record {
        public int ID = 0;
        public String PTYPE = "";
        public int PID = 0;
        public String TRN_TYPE = "";
        public String SUB_TRN_TYPE = "";
        public String TRN_DATE = "";
        public String TRN_NAME = "";
        public String TRN_DESC = "";
        public String TRN_TYPE_DESC = "";
        public String SUB_TRN_TYPE_DESC = "";
        public String TRN_PID_DESC = "";
        public String ENTRY_TIME="";
        public String LAST_TIME="";
        public String LAST_VIEW="";

        public Record() {

        }

        /**
         * Returns this so a reset can be chained. It does not touch recordsList.
         */
        public Record clear() {
            ID = 0;
            PTYPE = "";
            PID = 0;
            TRN_TYPE = "";
            SUB_TRN_TYPE = "";
            TRN_DATE = "";
            TRN_NAME = "";
            TRN_DESC = "";
            TRN_TYPE_DESC = "";
            SUB_TRN_TYPE_DESC = "";
            TRN_PID_DESC = "";
            ENTRY_TIME="";
            LAST_TIME="";
            LAST_VIEW="";
            return this;
        }

        /**
         * Column names must match the aliases in getAllFields. The *_DESC columns come from LEFT
         * JOINs and may be NULL, so they are turned into "". The base columns are kept as read.
         */
        public void set(Cursor c){
            ID = c.getInt(c.getColumnIndex("ID"));
            PTYPE = c.getString(c.getColumnIndex("PTYPE"));
            PID = c.getInt(c.getColumnIndex("PID"));
            TRN_TYPE = c.getString(c.getColumnIndex("TRN_TYPE"));
            SUB_TRN_TYPE = c.getString(c.getColumnIndex("SUB_TRN_TYPE"));
            TRN_DATE = c.getString(c.getColumnIndex("TRN_DATE"));
            TRN_NAME = c.getString(c.getColumnIndex("TRN_NAME"));
            TRN_DESC = c.getString(c.getColumnIndex("TRN_DESC"));
            TRN_TYPE_DESC = c.getString(c.getColumnIndex("TRN_TYPE_DESC"));
            TRN_TYPE_DESC = (TRN_TYPE_DESC==null?"":TRN_TYPE_DESC);
            SUB_TRN_TYPE_DESC = c.getString(c.getColumnIndex("SUB_TRN_TYPE_DESC"));
            SUB_TRN_TYPE_DESC = (SUB_TRN_TYPE_DESC==null?"":SUB_TRN_TYPE_DESC);
            String ownerName = c.getString(c.getColumnIndex("TRN_PID_DESC"));
            String ownerSuffix = c.getString(c.getColumnIndex("TRN_PID_SUFIX"));
            // The owner name and suffix are joined with a space: "Garden" with suffix "X" gives
            // "Garden X". A NULL suffix, as for ASST, PLAC or an unmatched type, gives just
            // "Garden".
            TRN_PID_DESC = (ownerName==null?"":ownerName)+(ownerSuffix!=null?" "+ownerSuffix:"");
            ENTRY_TIME = c.getString(c.getColumnIndex("ENTRY_TIME"));
            LAST_TIME = c.getString(c.getColumnIndex("LAST_TIME"));
            LAST_VIEW = c.getString(c.getColumnIndex("LAST_VIEW"));
        }

        /**
         * Reads the keys that get() writes, with empty defaults for missing keys. TRN_PID_SUFIX is
         * read here, but get() does not write it.
         */
        public void set(Bundle args){
            ID = args.getInt("ID",0);
            PTYPE = args.getString("PTYPE","");
            PID = args.getInt("PID",0);
            TRN_TYPE = args.getString("TRN_TYPE","");
            SUB_TRN_TYPE = args.getString("SUB_TRN_TYPE","");
            TRN_DATE = args.getString("TRN_DATE","");
            TRN_NAME = args.getString("TRN_NAME","");
            TRN_DESC = args.getString("TRN_DESC","");
            TRN_TYPE_DESC = args.getString("TRN_TYPE_DESC","");
            TRN_TYPE_DESC = (TRN_TYPE_DESC==null?"":TRN_TYPE_DESC);
            SUB_TRN_TYPE_DESC = args.getString("SUB_TRN_TYPE_DESC","");
            SUB_TRN_TYPE_DESC = (SUB_TRN_TYPE_DESC==null?"":SUB_TRN_TYPE_DESC);
            String ownerName = args.getString("TRN_PID_DESC","");
            String ownerSuffix = args.getString("TRN_PID_SUFIX","");
            // The suffix default is "", so a space is added after the name whenever the suffix key
            // is missing.
            TRN_PID_DESC = (ownerName==null?"":ownerName)+(ownerSuffix==null?"":" "+ownerSuffix);
            ENTRY_TIME = args.getString("ENTRY_TIME","");
            LAST_TIME = args.getString("LAST_TIME","");
            LAST_VIEW = args.getString("LAST_VIEW","");
        }

        /**
         * Copies every field into a new Record, so a snapshot survives the next open call, which
         * clears the shared record.
         */
        public static Record from(Record rec) {
            Record r = new Record();
            r.ID = rec.ID;
            r.PTYPE = rec.PTYPE;
            r.PID = rec.PID;
            r.TRN_TYPE = rec.TRN_TYPE;
            r.SUB_TRN_TYPE = rec.SUB_TRN_TYPE;
            r.TRN_DATE = rec.TRN_DATE;
            r.TRN_NAME = rec.TRN_NAME;
            r.TRN_DESC = rec.TRN_DESC;
            r.TRN_TYPE_DESC = rec.TRN_TYPE_DESC;
            r.SUB_TRN_TYPE_DESC = rec.SUB_TRN_TYPE_DESC;
            r.TRN_PID_DESC = rec.TRN_PID_DESC;
            r.ENTRY_TIME = rec.ENTRY_TIME;
            r.LAST_TIME = rec.LAST_TIME;
            r.LAST_VIEW = rec.LAST_VIEW;
            return r;
        }

        /**
         * Reads the cursor's current row. The caller positions the cursor first.
         */
        public static Record from(Cursor c) {
            Record r=new Record();
            r.set(c);
            return  r;
        }

        /**
         * Writes every field under its own name, so set(Bundle) can rebuild the Record, for
         * example when it is passed between screens.
         */
        public Bundle get() {
            Bundle args = new Bundle();
            args.putInt("ID",ID);
            args.putString("PTYPE",PTYPE);
            args.putInt("PID",PID);
            args.putString("TRN_TYPE",TRN_TYPE);
            args.putString("SUB_TRN_TYPE",SUB_TRN_TYPE);
            args.putString("TRN_DATE",TRN_DATE);
            args.putString("TRN_NAME",TRN_NAME);
            args.putString("TRN_DESC",TRN_DESC);
            args.putString("TRN_TYPE_DESC",TRN_TYPE_DESC);
            args.putString("SUB_TRN_TYPE_DESC",SUB_TRN_TYPE_DESC);
            args.putString("TRN_PID_DESC",TRN_PID_DESC);
            args.putString("ENTRY_TIME",ENTRY_TIME);
            args.putString("LAST_TIME",LAST_TIME);
            args.putString("LAST_VIEW",LAST_VIEW);
            return  args;
        }

        /**
         * Unlike save, this includes ID and the joined description columns. Its result fits only a
         * table that has all these columns, not the update in save.
         */
        public ContentValues getContentValues() {

            ContentValues cv = new ContentValues();
            cv.put("ID",ID);
            cv.put("PTYPE",PTYPE);
            cv.put("PID",PID);
            cv.put("TRN_TYPE",TRN_TYPE);
            cv.put("SUB_TRN_TYPE",SUB_TRN_TYPE);
            cv.put("TRN_DATE",TRN_DATE);
            cv.put("TRN_NAME",TRN_NAME);
            cv.put("TRN_DESC",TRN_DESC);
            cv.put("TRN_TYPE_DESC",TRN_TYPE_DESC);
            cv.put("SUB_TRN_TYPE_DESC",SUB_TRN_TYPE_DESC);
            cv.put("TRN_PID_DESC",TRN_PID_DESC);
            cv.put("ENTRY_TIME",ENTRY_TIME);
            cv.put("LAST_TIME",LAST_TIME);
            cv.put("LAST_VIEW",LAST_VIEW);
            return  cv;
        }
    }


}
