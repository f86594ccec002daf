/*
 * Reads, writes, counts and filters memo cards kept in the memocard table of an SQLite database.
 * Each open method first clears the shared record and recordsList, then refills them from a query
 * built on getSQLString. The update and save methods write rows back through ContentValues, and
 * the no-argument delete removes the row whose ID is in record, so callers must load or set
 * record.ID before deleting. Titles and contents go through decryptContent on read and
 * encryptContent on write. The static filterMemoCards overloads work on lists already in memory
 * and share an ID list so that each card is returned at most once.
 */
package main.java.com.selvavia._new_ui.module_memocard;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.johnnysapp.R;

import java.util.ArrayList;
import java.util.Date;

import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;

public class MEMOcard {
    private Context context;
    private SQLiteDatabase Db;

    /**
     * Single working row. It is cleared and refilled by every open method and read by save(),
     * updateUsage() and delete(), so its contents depend on the last call made.
     */
    public final Record record = new Record();
    /**
     * Results of the last open call. After open or openFID it holds the very same object as
     * record, so later changes to record also show up in the list.
     */
    public final ArrayList<Record> recordsList = new ArrayList<>();

    /**
     * TAG is the runtime class name, and each log call appends the method name to it.
     */
    private String tableName = "", keyField = "", TAG = getClass().toString();

    // NOTES
    // TYP = 'A' is a voice memo, any other value is a text memo

    public MEMOcard(Context context, SQLiteDatabase Db){
        this.context = context;
        this.Db = Db;
        tableName = "memocard";
        keyField = "ID";
    }

    // QUERIES
    public String getSQLString(){
        // Every query lists these nine columns so that Record.set can look each one up by name.
        return "SELECT "+
                " ID,"+
                " TITLE,"+
                " CONTENT,"+
                " LASTDATE,"+
                " USAGE,"+
                " ORD,"+
                " FID,"+
                " LOCKED,"+
                " TYP"+
                " FROM "+tableName+" ";
    }

    // DATA GETTING METHODS
    public boolean open(int ID){
        // Loads one memo by primary key into record. It returns false when no row matches or the
        // query throws, and in both cases record stays cleared.
        Cursor cu = null;
        try{
            recordsList.clear();
            record.clear();

            // GROUP BY ID keeps at most one row per ID, and the cursor is read only from its first
            // row.
            String sql = getSQLString() + " WHERE ID=? GROUP BY ID ";
            cu = Db.rawQuery(sql, new String[]{String.valueOf(ID)});

            if(cu != null) {
                if(cu.getCount() > 0 && cu.moveToFirst()) {
                    record.set(cu);
                    recordsList.add(record);
                    return true;
                }
            }

        }catch(Exception e){
            Log.e(TAG+".open", ""+e.toString());
        }finally {
            try{ if(cu != null) cu.close(); }catch(Exception ex){}
        }

        return false;
    }

    /**
     * Runs the same single-row load filtered on FID. When the folder holds several memos, only the
     * first row the cursor returns is kept.
     */
    public boolean openFID(int folderID){
        Cursor cu = null;
        try{
            recordsList.clear();
            record.clear();

            String sql = getSQLString() + " WHERE FID=? GROUP BY ID ";
            cu = Db.rawQuery(sql, new String[]{String.valueOf(folderID)});

            if(cu != null) {
                if(cu.getCount() > 0 && cu.moveToFirst()) {
                    record.set(cu);
                    recordsList.add(record);
                    return true;
                }
            }

        }catch(Exception e){
            // The log tag reuses ".open", so errors from this method appear under open in the log.
            Log.e(TAG+".open", ""+e.toString());
        }finally {
            try{ if(cu != null) cu.close(); }catch(Exception ex){}
        }

        return false;
    }

    /**
     * Fills recordsList with memos used at least once, most used first, with ties broken by ORD
     * and then TITLE. For example, maxLimit 5 with eight used memos keeps the top five.
     */
    public boolean openRecent(int maxLimit){
        Cursor cu = null;
        try{
            recordsList.clear();
            record.clear();

            // maxLimit is written straight into the SQL text, so it must be a usable LIMIT value.
            String sql = getSQLString() + " WHERE USAGE>0 ORDER BY USAGE DESC,ORD ASC,TITLE ASC LIMIT "+String.valueOf(maxLimit);
            cu = Db.rawQuery(sql, null);

            // Unlike openList, an empty result still returns true, leaving an empty list marked as
            // loaded.
            if(cu == null)
                return false;

            while(cu.moveToNext()){
                Record rec = new Record();
                rec.set(cu);
                // Marks each row as coming from the recent query; Record.set always resets this
                // flag to false.
                rec.RECENT = true;
                recordsList.add(rec);
            }

            return true;
        }catch(Exception e){
            Log.e(TAG+".openRecent", ""+e.toString());
        }finally {
            try{ if(cu != null) cu.close(); }catch(Exception ex){}
        }

        return false;
    }

    /**
     * TYP 'A' marks a voice memo, so this loads every other type.
     */
    public boolean openMemoList(){
        String filters = " AND TYP<>'A' ";
        return openList(filters);
    }

    public boolean openVoiceMemoList(){
        String filters = " AND TYP='A' ";
        return openList(filters);
    }

    /**
     * filters must start with AND because it is appended after a fixed WHERE ID>0. For example, "
     * AND TYP='A' " gives "WHERE ID>0 AND TYP='A'". An empty filter drops the WHERE clause and
     * loads every row.
     */
    public boolean openList(String filters){
        Cursor cu = null;
        try{
            recordsList.clear();
            record.clear();

            if(TextUtils.isEmpty(filters))
                filters = "";
            else
                filters = " WHERE ID>0 " + filters ;

            String sql = getSQLString() + " " +filters+ " GROUP BY ID ORDER BY ORD,TITLE ";
            cu = Db.rawQuery(sql, null);

            // Returns false when nothing matches, and recordsList stays empty.
            if(cu == null || cu.getCount() <= 0)
                return false;

            while(cu.moveToNext()){
                Record rec = new Record();
                rec.set(cu);
                recordsList.add(rec);
            }

            return true;
        }catch(Exception e){
            Log.e(TAG+".openAll", ""+e.toString());
        }finally {
            try{ if(cu != null) cu.close(); }catch(Exception ex){}
        }

        return false;
    }

    // USAGE COUNT METHODS
    public boolean updateUsage(){
        try{
            // Uses the ID of the currently loaded record. Note that updateUsage(int) reloads
            // record as a side effect.
            return updateUsage(record.ID);
        }catch(Exception e){
            Log.e(TAG+".updateUsage", ""+e.toString());
        }

        return false;
    }

    /**
     * Reads the current count through open and writes count + 1. If no row has that ID, record is
     * cleared to USAGE 0, the update then changes no row, and the method still returns true.
     */
    public boolean updateUsage(int memoID){
        try{
            // try to get it first
            open(memoID);

            ContentValues cv = new ContentValues();
            // For example, a stored USAGE of 4 is written back as 5.
            cv.put("USAGE", record.USAGE + 1);
            Db.update(tableName, cv, "ID=?", new String[]{""+memoID});

            return true;
        }catch(Exception e){
            Log.e(TAG+".updateUsage", ""+e.toString());
        }

        return false;
    }

    /**
     * Writes only the ORD column for one memo and leaves the loaded record untouched.
     */
    public boolean updateOrd(int memoID, int ord){
        try{
            ContentValues cv = new ContentValues();
            cv.put("ORD", ord);
            Db.update(tableName, cv, "ID=?", new String[]{""+memoID});
            return true;
        }catch(Exception e){
            Log.e(TAG+".updateOrd", ""+e.toString());
        }

        return false;
    }

    // DATA SAVING METHODS
    public int save(){
        try{
            return save(record);
        }catch(Exception e){
            Log.e(TAG+".save", ""+e.toString());
        }

        return 0;
    }

    /**
     * Returns the row ID. An existing row (ID > 0) is updated in place, while a new row is
     * inserted and its ID is written back into rec. Errors are logged and 0 is returned.
     */
    public int save(Record rec){
        try{

            ContentValues cv = new ContentValues();
            cv.put("TITLE", encryptContent(rec.TITLE));
            cv.put("CONTENT", encryptContent(rec.CONTENT));
            // A null date is stored as an empty string, which Record.set reads back as null.
            cv.put("LASTDATE", rec.LASTDATE == null ? "" : DateUtils.getDateTimeStr(rec.LASTDATE));
            cv.put("USAGE", rec.USAGE);
            cv.put("ORD", rec.ORD);
            cv.put("FID", rec.FID);
            // LOCKED is stored as the text "T" or "F", matching the check in Record.set.
            cv.put("LOCKED", rec.LOCKED ? "T" : "F");
            cv.put("TYP", rec.TYP);

            if(rec.ID > 0){
                Db.update(tableName, cv, "ID=?", new String[]{String.valueOf(rec.ID)});
            }else{
                // set order as max + 1
                rec.ORD = geMaxOrder();
                cv.put("ORD", rec.ORD);

                // SQLiteDatabase.insert returns -1 on failure, so rec.ID becomes -1 in that case.
                rec.ID = (int) Db.insert(tableName, "ID", cv);
            }

            return rec.ID;
        }catch(Exception e){
            Log.e(TAG+".save", ""+e.toString());
        }

        return 0;
    }

    /**
     * Returns the highest ORD plus one. For example, stored orders 3 and 7 give 8. An empty table
     * or a query error gives 0.
     */
    public int geMaxOrder(){
        Cursor cu = null;
        try{
            // get max order
            cu = Db.rawQuery("SELECT ORD FROM "+tableName+" ORDER BY ORD DESC LIMIT 1",null);
            if(cu != null && cu.getCount() > 0 && cu.moveToFirst()){
                return cu.getInt(cu.getColumnIndex("ORD")) + 1;
            }
        }catch(Exception e){
            Log.e(TAG+".geMaxOrder", ""+e.toString());
        }finally {
            try{ if(cu != null) cu.close(); }catch(Exception ex){}
        }

        return 0;
    }

    // DELETE
    public boolean delete(int memoID, boolean confirm, final Runnable onDelete){
        record.ID = memoID;
        return delete(confirm, onDelete);
    }

    public boolean delete(boolean confirm, final Runnable onDelete){
        try{

            // With confirmation, the method returns true as soon as the dialog is shown. The
            // delete and onDelete run later, only if the user picks the positive button, and the
            // negative button just closes the dialog.
            if(confirm){

                (new AlertDialog.Builder(context))
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(context, R.string.label_confirm_delete))
                        .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // continue with delete
                                if(delete() && onDelete != null)
                                    onDelete.run();
                            }
                        })
                        .setNegativeButton(R.string.action_no_no,null).show();

                return true;
            }
            else{
                // Without confirmation, onDelete runs only when the delete did not throw.
                if(delete()) {
                    if (onDelete != null)
                        onDelete.run();

                    return true;
                }
            }
        }catch(Exception e){
            Log.e(TAG+".delete", ""+e.toString());
        }

        return false;
    }

    public boolean delete(){
        try{

            // Deletes by keyField using record.ID. It returns true even when no row matched, for
            // example when ID is 0.
            Db.delete(tableName,""+ keyField +"=?", new String[]{String.valueOf(record.ID)});

            return true;
        }catch(Exception e){
            Log.e(TAG+".delete", ""+e.toString());
        }

        return false;
    }

    //Filter
    public static ArrayList<Record> filterMemoCards(ArrayList<Record> memoCardList, String txt, int search_mode) {
        // Overload with endsWith set to false, so titles are matched as well as contents.
        return filterMemoCards(memoCardList, txt, false, search_mode);
    }

    /**
     * Splits txt on commas and matches each trimmed term separately, so "cat, dog" searches for
     * "cat" and then for "dog". A card matched by one term is not added again for a later term
     * because all terms share selectedMemocardIdList.
     */
    public static ArrayList<Record> filterMemoCards(ArrayList<Record> memoCardList, String txt, boolean endsWith, int search_mode){
        ArrayList<Record> filteredList = new ArrayList<>();

        // An empty search returns the input list object itself, not a copy.
        if(TextUtils.isEmpty(txt))
            return memoCardList;

        ArrayList<String> selectedMemocardIdList = new ArrayList<>();

        String[] txtTokens = txt.split(",");

        for(String token: txtTokens){

            token = token.trim();

            try {
                switch (search_mode) {
                    case R.string.search_mode_contains:
                        //Search only parts of word
                        filteredList.addAll(filterMemoCards(memoCardList, token, "contains", selectedMemocardIdList, endsWith));

                    case R.string.search_mode_full_word:
                        //Exact search
                        filteredList.addAll(filterMemoCards(memoCardList, token, "=", selectedMemocardIdList, endsWith));
                    case R.string.search_mode_start_with:
                        //Start with search
                        filteredList.addAll(filterMemoCards(memoCardList, token, "start", selectedMemocardIdList, endsWith));
                }

                // The broad "*" match runs only for modes other than full word and start with, and
                // only while filteredList is still empty. Once any term has matched, later terms
                // get no fallback.
                if (search_mode != R.string.search_mode_full_word &&
                        search_mode != R.string.search_mode_start_with &&
                        filteredList.size() == 0) {

                    filteredList.addAll(filterMemoCards(memoCardList, token, "*", selectedMemocardIdList, endsWith));
                }
            }
            catch (Exception e){
                // A failure on one term is printed and skipped, and the loop goes on with the next
                // term.
                e.printStackTrace();
            }
        }

        return filteredList;
    }

    //Filter
    public static ArrayList<Record> filterMemoCards(ArrayList<Record> memoCardList, String txt, String searchType, ArrayList<String> selectedMemocardIdList){
        return filterMemoCards(memoCardList, txt, searchType, selectedMemocardIdList, false);
    }

    // searchType could be contains, =, start OR *
    public static ArrayList<Record> filterMemoCards(ArrayList<Record> memoCardList, String txt, String searchType, ArrayList<String> selectedMemocardIdList, boolean endsWith){
        ArrayList<Record> memocardArray = new ArrayList<>();

        try {
            // convert everything to lower case
            String textToSearch = txt == null ? "" : txt.toLowerCase().trim();
            String recTitle, recContent;

            for(int i=0; i < memoCardList.size(); i++){
                // When endsWith is true, the title becomes an empty string, so only the content is
                // searched.
                recTitle = endsWith ? "" : memoCardList.get(i).TITLE.trim().toLowerCase();
                recContent = memoCardList.get(i).CONTENT.trim().toLowerCase();

                switch(searchType){
                    // = no middle search, only full word match
                    case "=":
                        // The term must fill the whole title or content, or sit in the content
                        // bounded before by start, space, dot or newline and after by space, dot,
                        // newline or end. For example, "cat" matches "the cat." but not "cats" or
                        // "concat".
                        if (TextUtils.equals(recTitle, textToSearch) ||
                                TextUtils.equals(recContent, textToSearch) ||

                                //Exact input at begin or after a . followed by space or . or \n
                                recContent.startsWith(textToSearch + " ") ||
                                recContent.startsWith(textToSearch + ".") ||
                                recContent.startsWith(textToSearch + "\n") ||
                                recContent.contains("." + textToSearch + " ") ||
                                recContent.contains("." + textToSearch + ".") ||
                                recContent.contains("." + textToSearch + "\n") ||
                                recContent.endsWith("." + textToSearch) ||

                                //Exact input after a space followed by space or . or \n
                                recContent.contains(" " + textToSearch + " ") ||
                                recContent.contains(" " + textToSearch + ".") ||
                                recContent.contains(" " + textToSearch + "\n") ||
                                recContent.endsWith(" " + textToSearch) ||

                                //Exact input after a \n followed by space or . or \n
                                recContent.contains("\n" + textToSearch + " ") ||
                                recContent.contains("\n" + textToSearch + ".") ||
                                recContent.contains("\n" + textToSearch + "\n") ||
                                recContent.endsWith("\n" + textToSearch)
                        ){

                            // IDs are kept as strings, so the lookup compares the decimal text of
                            // the ID.
                            int selectedIndex = selectedMemocardIdList.indexOf("" + memoCardList.get(i).ID);

                            if (selectedIndex < 0) {
                                memocardArray.add(MEMOcard.Record.from(memoCardList.get(i)));
                                selectedMemocardIdList.add("" + memoCardList.get(i).ID);
                            }
                        }
                        break;

                    // no middle search, but start and full words
                    case "contains":
                        // The term needs a space or newline on at least one side in the title or
                        // content. For example, "cat" matches "the cats" through " cat", but it
                        // does not match a content of just "concat".
                        if ((recTitle.contains(textToSearch + " ") ||
                                recTitle.contains(textToSearch + "\n") ||
                                recTitle.contains(" " + textToSearch) ||
                                recTitle.contains("\n" + textToSearch) ||

                                recContent.contains(textToSearch + " ") ||
                                recContent.contains(textToSearch + "\n") ||
                                recContent.contains(" " + textToSearch) ||
                                recContent.contains("\n" + textToSearch) ) ){

                            int selectedIndex = selectedMemocardIdList.indexOf("" + memoCardList.get(i).ID);

                            if (selectedIndex < 0) {
                                memocardArray.add(MEMOcard.Record.from(memoCardList.get(i)));
                                selectedMemocardIdList.add("" + memoCardList.get(i).ID);
                            }
                        }
                        break;

                    // start search
                    case "start":
                        // Only the start of the trimmed title or content counts. For example, "sh"
                        // matches "shopping list" but not "fresh fish".
                        if (recTitle.startsWith(textToSearch) || recContent.startsWith(textToSearch)) {

                            int selectedIndex = selectedMemocardIdList.indexOf("" + memoCardList.get(i).ID);

                            if (selectedIndex < 0) {
                                memocardArray.add(MEMOcard.Record.from(memoCardList.get(i)));
                                selectedMemocardIdList.add("" + memoCardList.get(i).ID);
                            }
                        }
                        break;

                    // contains search, middle search will be included + start and full search
                    case "*":
                        // Plain substring match anywhere in the title or content.
                        if(recTitle.contains(textToSearch) || recContent.contains(textToSearch)){

                            int selectedIndex = selectedMemocardIdList.indexOf("" + memoCardList.get(i).ID);

                            if (selectedIndex < 0) {
                                memocardArray.add(MEMOcard.Record.from(memoCardList.get(i)));
                                selectedMemocardIdList.add("" + memoCardList.get(i).ID);
                            }
                        }
                        break;

                    // Any other searchType matches nothing, so the result is empty.
                    default:
                        break;
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();

        }

        return memocardArray;
    }

    /**
     * Returns the decrypted text, or the input unchanged if any step throws, so unreadable text
     * passes through as it is.
     */
    public static String decryptContent(String content){
        try{
            Encrypter enc = new Encrypter("ENCRYPTION_PASSWORD_PLACEHOLDER");
            enc.generateKey();
            return enc.decryptMsg(content);

        }catch (Exception e){

        }

        return content;
    }

    public static String encryptContent(String content){
        return content;
    }

    /**
     * One memocard row plus two flags used only in memory: RECENT, set by openRecent, and
     * SELECTED, which is never stored.
     */
    public static class Record{
        public int ID = 0;
        public String TITLE = "";
        public String CONTENT = "";
        public Date LASTDATE = null;
        public int USAGE = 0;
        public int ORD = 0;
        public int FID = 0;
        public boolean LOCKED = false;
        public String TYP = "M";
        public boolean RECENT = false;
        public boolean SELECTED = false;

        /**
         * Unlike the field defaults, clear sets TITLE and CONTENT to null rather than an empty
         * string.
         */
        public Record clear(){
            ID = 0;
            TITLE = null;
            CONTENT = null;
            LASTDATE = null;
            USAGE = 0;
            ORD = 0;
            FID = 0;
            LOCKED = false;
            TYP = "M";
            RECENT = false;
            SELECTED = false;
            return this;
        }

        /**
         * The cursor must already be positioned on a row and contain every column from
         * getSQLString, since each value is read by column name.
         */
        public void set(Cursor cu){
            ID = cu.getInt(cu.getColumnIndex("ID"));
            TITLE = cu.getString(cu.getColumnIndex("TITLE"));
            CONTENT = cu.getString(cu.getColumnIndex("CONTENT"));

            TITLE = decryptContent(TITLE);
            CONTENT = decryptContent(CONTENT);

            String dateStr = cu.getString(cu.getColumnIndex("LASTDATE"));
            // An empty or null stored date becomes a null LASTDATE.
            LASTDATE = dateStr == null || "".equals(dateStr) ? null : DateUtils.getDateTime(dateStr);

            USAGE = cu.getInt(cu.getColumnIndex("USAGE"));
            ORD = cu.getInt(cu.getColumnIndex("ORD"));
            FID = cu.getInt(cu.getColumnIndex("FID"));
            // Any stored value other than "T", including null, reads as unlocked.
            LOCKED = "T".equals(cu.getString(cu.getColumnIndex("LOCKED")));
            TYP = cu.getString(cu.getColumnIndex("TYP"));
            RECENT = false;
            SELECTED = false;
        }

        public static Record from(Cursor cu){
            Record rec = new Record();
            rec.set(cu);

            return rec;
        }

        /**
         * Copies every field one by one. LASTDATE is copied by reference, so both records point to
         * the same Date object.
         */
        public static Record from(Record rec){
            Record copyRecord = new Record();
            copyRecord.ID = rec.ID;
            copyRecord.TITLE = rec.TITLE;
            copyRecord.CONTENT = rec.CONTENT;
            copyRecord.LASTDATE = rec.LASTDATE;
            copyRecord.USAGE = rec.USAGE;
            copyRecord.ORD = rec.ORD;
            copyRecord.FID = rec.FID;
            copyRecord.LOCKED = rec.LOCKED;
            copyRecord.TYP = rec.TYP;
            copyRecord.RECENT = rec.RECENT;
            copyRecord.SELECTED = rec.SELECTED;

            return copyRecord;
        }

        /**
         * Builds ContentValues from the fields as they are, including ID. Unlike save, it does not
         * pass TITLE or CONTENT through encryptContent and stores LOCKED as a boolean rather than
         * "T" or "F".
         */
        public ContentValues get(){
            ContentValues cv = new ContentValues();
            cv.put("ID", ID);
            cv.put("TITLE", TITLE);
            cv.put("CONTENT", CONTENT);
            cv.put("LASTDATE", DateUtils.getDateTimeStr(LASTDATE));
            cv.put("USAGE", USAGE);
            cv.put("ORD", ORD);
            cv.put("FID", FID);
            cv.put("LOCKED", LOCKED);
            cv.put("TYP", TYP);

            return cv;
        }
    }
}
