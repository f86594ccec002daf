/*
 * Wraps the media_documents table for a single MEDIA_TYPE (media, documents or apps) and drives
 * all reads through one shared QueryMaker, which joins data_attached to count each record's
 * attachments and offers free-text filtering over several columns. The open methods rewrite that
 * QueryMaker's where clause and filter, then pass the generated SQL to the inherited open or
 * openAll, after which record() and recordList() are read. filter, orderBy, updateSort and the
 * open methods all mutate the same QueryMaker state, so whichever ran last shapes the next search.
 * saveOrUpdate writes the row and then its attachments under sAttachType, and deleteMedia removes
 * a row and its attachment rows once a dialog confirms it.
 */
package main.java.com.selvavia._new_ui.custom_classes.module_classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import com.selvavia.speech.synthesis.DB.QueryMaker;
import com.johnnysapp.R;

import main.java.com.selvavia._new_ui.activities.common.Activity_Browse;
import main.java.com.selvavia._new_ui.attachment_helper.Attachments;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;

public class MediaTracks extends Table {

    /**
     * Codes stored in MEDIA_TYPE; attachment rows use separate codes (M, F, P), mapped in the
     * constructor and again in deleteMedia.
     */
    public static final String _MEDIA_MODE_MEDIA = "M";
    public static final String _MEDIA_MODE_DOCS = "D";
    public static final String _MEDIA_MODE_APPS = "A";

    /**
     * View modes for openSearch: every row of the type, rows with a non-empty MEDIA_KEYS, or rows
     * whose MEDIA_KEYS is empty or null.
     */
    public static final int OPEN_MODE_ALL		= 0;
    public static final int OPEN_MODE_SAVED		= 1;
    public static final int OPEN_MODE_CACHED	= 2;

    /**
     * 2 matches the last-view index handled by updateSort.
     */
    public int     LAST_SORT = 2;

    public String  sMediaType 		= _MEDIA_MODE_MEDIA;
    public String  sAttachType 		= _MEDIA_MODE_MEDIA;

    /**
     * Attachments of the currently opened record; openMedia swaps in an empty instance when that
     * record has none.
     */
    public Attachments		attachments	= new Attachments( mContext , Db );
    protected QueryMaker queryMaker;

    public MediaTracks(Context context, SQLiteDatabase db, String sMediaType) {
        super(context, db, "media_documents", "ID");
        queryMaker = new QueryMaker(context, db);

        // Any type other than the three codes leaves sAttachType at M, so the join and saves then
        // use attachment type M.
        this.sMediaType = sMediaType;
        // attachments are stored under their own type codes
        switch(this.sMediaType){
            case _MEDIA_MODE_MEDIA:this.sAttachType = _MEDIA_MODE_MEDIA; break;
            case _MEDIA_MODE_DOCS: this.sAttachType = "F"; break;
            case _MEDIA_MODE_APPS: this.sAttachType = "P"; break;
        }

        queryMaker = new QueryMaker(context, Db);
        // The LEFT JOIN plus GROUP BY M.ID keeps records without attachments and turns
        // COUNT(A.PID) into each record's attachment count, 0 when none exist. Every filter column
        // is wrapped in IFNULL(...,'') because a NULL operand makes the whole || chain NULL in
        // SQLite; through the join, attachment text in ATTACH_DATA is searchable too.
        queryMaker
                .select(
                        "M.ID,M.TIME," +
                                "IFNULL(M.LAST_TIME,'') LAST_TIME," +
                                "IFNULL(M.LAST_VIEW,'') LAST_VIEW," +
                                "M.MEDIA_NAME,M.MEDIA_PATH,M.MEDIA_DESCRIPTION," +
                                "M.MEDIA_KEYS,M.MEDIA_TYPE,M.MEDIA_CATG," +
                                "COUNT(A.PID) ATTACHS," +
                                "M.MEDIA_NAME name," +
                                "M.MEDIA_PATH package," +
                                "M.PHY_LOC," +
                                "M.MTYPE," +
                                "M.GDRIVE_ID "
                )
                .from("media_documents M ")
                .join("LEFT JOIN data_attached A ON A.TYPE='"+sAttachType+"' AND A.PID=M.ID ")
                .where(" WHERE M.MEDIA_TYPE='" + this.sMediaType + "' ")
                .orderBy("IFNULL(LAST_VIEW,IFNULL(LAST_TIME,TIME))", "DESC")
                .groupBy("M.ID")
                .filterFields("(" +
                        "IFNULL(M.TIME,'')||' '||" +
                        "IFNULL(M.LAST_TIME,'')||' '||" +
                        "IFNULL(M.MEDIA_NAME,'')||' '||" +
                        "IFNULL(M.MEDIA_DESCRIPTION,'')||' '||" +
                        "IFNULL(M.MEDIA_KEYS,'')||' '||" +
                        "IFNULL(M.LAST_VIEW,'')||' '||" +
                        "IFNULL(M.PHY_LOC,'')||' '||" +
                        "IFNULL(A.ATTACH_DATA,'')" +
                        ")");

    }

    @Override
    public boolean openAll(){
        // Clears any filter and resets the where clause to the type condition alone before
        // generating level-0 SQL.
        return openAll(queryMaker.filter("").where(" WHERE M.MEDIA_TYPE='" + sMediaType + "' ").generateSearchSQL(0));
    }

    public boolean openMedia(int ID){
        // Selects by ID alone, without the type condition; this.ID changes only when the open
        // succeeds.
        if(open(queryMaker.filter("").where("WHERE M.ID="+String.valueOf(ID)).generateSearchSQL(0))){
            this.ID = ID;
            // ATTACHS is the COUNT from the select; on zero a fresh Attachments replaces the old
            // one so the previous record's attachments do not carry over.
            if(record().getAsInteger("ATTACHS") > 0)
                attachments.open(ID , sAttachType);
            else
                attachments	= new Attachments( mContext, Db );
            return true;
        }
        return false;
    }

    public MediaTracks filter(String sValue, String sKeys){
        // sKeys must be empty or a full clause starting with WHERE: "" becomes " WHERE
        // M.MEDIA_TYPE='M' ", and "WHERE X=1" becomes "WHERE X=1 AND  M.MEDIA_TYPE='M' ". Nothing
        // is queried until an open method runs.
        sKeys	+= (sKeys.equals("")? " WHERE " : " AND ")+" M.MEDIA_TYPE='" + sMediaType + "' ";
        queryMaker.filter(sValue).where(sKeys);
        return this;
    }

    public int getRecordCount() {
        try {
            // Counts the raw table rows of this type, ignoring the current filter; a null cursor
            // or any exception yields 0.
            String sql = "SELECT ID FROM " + tableName + " WHERE MEDIA_TYPE='" + sMediaType + "' ";

            int iCount = 0;
            Cursor C;
            try {
                C = Db.rawQuery(sql, null);
                if (C == null) return 0;
                try {
                    iCount = C .getCount();
                } finally {
                    C .close();
                }
            } catch (Exception e) {
                return 0;
            }

            return iCount;
        } catch (Exception e) {
            return 0;
        }
    }

    public ContentValues getByPath(String sFilePath) {
        if(recordList() == null) return null;
        // Scans only the records loaded by the last open, using an exact, case-sensitive path
        // comparison.
        for(int i = 0; i < recordList().size(); i++){
            if(recordList().get(i).getAsString("MEDIA_PATH").equals(sFilePath))
                return recordList().get(i);
        }
        return null;
    }

    public ContentValues getMediaByPath(String sFilePath){
        // Doubling single quotes keeps the path inside the SQL literal, e.g. it's becomes it''s.
        String sEscapedPath = sFilePath == null ? null : sFilePath.replace("'", "''");
        // Replaces the loaded list with the matches and returns the first one, or null when the
        // open fails or finds nothing.
        return openAllEx(" WHERE MEDIA_PATH='" + sEscapedPath + "'") && recordList().size() > 0 ?
                recordList().get(0) :
                null ;
    }

    public boolean openAllEx(String sCondition){
        // Same WHERE/AND convention as filter, and it also clears the free-text filter.
        sCondition	+= (sCondition.equals("")? " WHERE " : " AND ")+" M.MEDIA_TYPE='" + sMediaType + "' ";
        return openAll(queryMaker.filter("").where(sCondition).generateSearchSQL(0));
    }

    public boolean openSearch(int searchL1Level){
        // Uses whatever where, filter and order earlier calls left in queryMaker.
        return openAll(queryMaker.generateSearchSQL(searchL1Level));
    }

    public boolean openSearch(int searchL1Level, int iViewMode){
        // Only the where clause is replaced, so filter and order persist; an unknown mode falls to
        // the default and behaves as OPEN_MODE_ALL.
        switch (iViewMode){
            case OPEN_MODE_ALL:
            default:
                queryMaker.where(" WHERE M.MEDIA_TYPE='" + sMediaType + "' " );
                break;
            case OPEN_MODE_SAVED:
                queryMaker.where(" WHERE M.MEDIA_TYPE='" + sMediaType + "' AND M.MEDIA_KEYS<>'' ");
                break;
            case OPEN_MODE_CACHED:
                queryMaker.where(" WHERE M.MEDIA_TYPE='" + sMediaType + "' AND (M.MEDIA_KEYS='' OR M.MEDIA_KEYS IS NULL) ");
                break;
        }
        return openAll(queryMaker.generateSearchSQL(searchL1Level));
    }

    public void openSearchWithSuggestions(final int searchL1Level, final Runnable callback) {
        // bCalled records that callback has been reached, so the catch block does not run it a
        // second time, for example when callback itself throws.
        boolean bCalled = false;
        try{
            clearError();

            if(openSearch(searchL1Level)){
                if(recordList().size() > 0){
                    sError = "";
                    bCalled = true;
                    callback.run();

                }else{
                    bCalled = true;
                    // With zero rows, QueryMaker gets a runnable that repeats the search at the
                    // same level and then calls callback, recording "empty result" only if that
                    // second open fails.
                    queryMaker.generateSearchWithSuggestions(new Runnable() {
                        @Override
                        public void run() {
                            if(!openSearch(searchL1Level))
                                sError	= sError.equals("") ? "empty result" : sError;
                            callback.run();
                        }
                    });
                }
            }else{
                sError	= sError.equals("") ? "empty result" : sError;
                bCalled = true;
                callback.run();
            }

        }catch(Exception e){
            // Any exception is stored in sError and logged, and callback still runs once.
            sError	= e.toString();
            Log.e( "open" , e.toString() );
            if(!bCalled) callback.run();
        }
    }

    public String getOrderBy() {
        return queryMaker.getOrderBy();
    }

    public String getOrder() {
        return queryMaker.getOrder();
    }

    public MediaTracks orderBy(String sOrderBy, String sOrder) {
        queryMaker.orderBy(sOrderBy,sOrder);
        return this;
    }

    public String[] popupOptions(){
        // Both option lists come from string-array resources; their positions are the indexes
        // updateSort expects.
        return mContext.getResources().getStringArray(R.array.popup_options_media);
    }

    public String[] sortOptions(){
        return mContext.getResources().getStringArray(R.array.sort_options_media);
    }

    /**
     * Indexes follow the sort options: 0 is last edit, 1 is creation, 2 is last view. Any other
     * index keeps the default, which matches 2. An empty sOrder keeps the current direction.
     */
    public void updateSort(int iSortAction, String sOrder){
        // Fallback chain: last view, else last edit, else creation time; e.g. a row with only TIME
        // sorts by TIME.
        String sOrderBy = "IFNULL(LAST_VIEW,IFNULL(LAST_TIME,TIME))";
        switch (iSortAction){
            case 0: sOrderBy = "IFNULL(LAST_TIME,TIME)"; break;
            case 1: sOrderBy = "TIME"; break;
            case 2: sOrderBy = "IFNULL(LAST_VIEW,IFNULL(LAST_TIME,TIME))"; break;
        }
        // For example, updateSort(1, "") sorts by TIME and keeps the current direction.
        orderBy(sOrderBy.equals("") ? getOrderBy() : sOrderBy, sOrder.equals("") ? getOrder() : sOrder);
    }

    public String getSortForMedia(){
        // Maps the current SQL order column to date_modified or date_added; the last-view order
        // has no counterpart and falls to date_modified. TIME with ASC gives "date_added ASC", and
        // an empty order gives a trailing "DESC ".
        String sOrderBy = "date_modified";
        switch (getOrderBy()){
            case "IFNULL(LAST_TIME,TIME)": sOrderBy = "date_modified"; break;
            case "TIME": sOrderBy = "date_added"; break;
        }
        return sOrderBy+" "+(getOrder().equals("") ? "DESC " : getOrder());
    }

    /**
     * A positive iRecID updates that row and stamps LAST_TIME. Otherwise a new row is inserted and
     * ID takes its id. bUpdate is true only for the update case and is passed to attachments.save as
     * such.
     */
    public boolean saveOrUpdate(int iRecID, ContentValues saveRecord){
        boolean bUpdate		= false;
        try{
            // ID is assigned up front so the update path saves attachments against iRecID; the
            // insert path overwrites it with the new id.
            ID 		= iRecID;
            bUpdate 	= iRecID > 0;

            clearError();
            if(iRecID > 0){
                // Only updates stamp LAST_TIME; an insert stores saveRecord exactly as given.
                saveRecord.put("LAST_TIME", DateUtils.getDateTimeStr());
                update(iRecID, saveRecord );

            }else{
                ID = insert(saveRecord);
            }

            // The attachment save's result becomes the method's result; any exception returns
            // false and leaves its text in sError.
            return attachments.save(ID, sAttachType, bUpdate);
        }catch(Exception e){
            sError = e.toString();
            Log.e("saveOrUpdate", e.toString());
            return false;
        }
    }

    public void deleteMedia(final int ID, final String type, final Runnable callback) {
        // Nothing is deleted until Yes is pressed; No or cancelling skips both the deletion and
        // callback.
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.action_confirm)
                .setMessage(R.string.msg_delete_confirm)
                .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Same type-to-attachment-code mapping as the constructor; an unknown type
                        // falls to M.
                        String sType = "M";
                        switch(type){
                            case MediaTracks._MEDIA_MODE_MEDIA:sType = "M"; break;
                            case MediaTracks._MEDIA_MODE_DOCS:  sType = "F"; break;
                            case MediaTracks._MEDIA_MODE_APPS:  sType = "P"; break;
                        }
                        delete(ID);
                        // Attachment rows for this record are removed after the record itself,
                        // matched on both type code and parent id.
                        Db.delete("data_attached", " TYPE='"+sType+"' AND PID="+String.valueOf(ID), null);
                        if(callback != null) callback.run();
                    }
                })
                .setNegativeButton(R.string.action_no_no, null)
                .setCancelable(true)
                .show();
    }

    public static String getType(String name){
        String sType = "";
        try{
            // A lowercased extension is put on a placeholder file name and spaces are stripped
            // before the MimeTypeMap lookup.
            String sFileName = "filename."+Activity_Browse.getFileExt(name.toLowerCase());
            if(sFileName.contains("")) sFileName = sFileName.replace(" ", "");

            MimeTypeMap mime 	= MimeTypeMap.getSingleton();

            if(mime.hasExtension(MimeTypeMap.getFileExtensionFromUrl(sFileName)))
                sType 			= mime.getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(sFileName));
        }catch(Exception e){
        }
        // Returns only the top-level MIME part, e.g. image/jpeg gives image; an unknown extension
        // or any exception, including a null name, gives "".
        return sType.contains("/") ? sType.split("/")[0] : sType ;
    }

    /**
     * Recomputes MTYPE from the stored MEDIA_PATH, writing only when exactly one row has the ID;
     * errors are logged, not thrown.
     */
    public void updateType(int ID){
        try{

            Cursor C	= Db.rawQuery("SELECT MEDIA_PATH FROM " + tableName + " WHERE ID=" + String.valueOf(ID), null);

            try {
                if( (C != null) & (C .getCount() == 1) ){
                    if(C .moveToFirst()){

                        String type = getType(C .getString(C .getColumnIndex("MEDIA_PATH")));
                        ContentValues mediaValue = new ContentValues();
                        mediaValue.put("MTYPE", type);
                        Db.update(tableName, mediaValue, "ID="+String.valueOf(ID) , null);
                    }
                }
            } finally {
                if(C != null) C.close();
            }

        }catch(Exception e){
            Log.e("updateWithType", e.toString());
        }
    }

}
