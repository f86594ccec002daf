/*
 * Loads, searches, sorts, saves and deletes asset records kept in the SQLite "assets" table,
 * together with the attachments, to-do events and log transactions linked to each asset. The
 * constructor builds one QueryMaker query that joins each asset to its type description and counts
 * its attachments. openAsset, openAllEx and the search methods run variations of that query
 * through the inherited open/openAll. openAsset sets the shared ID and then fills the attachment,
 * event and log lists; saveOrUpdate writes the record back and then syncs those same lists against
 * the database. Deletion removes the asset row, its attachment rows and audio files, its events
 * and its logs, and static helpers build share text and totals.
 */
package main.java.com.selvavia._new_ui.custom_classes.module_classes;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selvavia.speech.synthesis.DB.QueryMaker;
import com.johnnysapp.R;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;

import main.java.com.selvavia._new_ui.attachment_helper.Attachments;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Table;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.static_fx.DirHelper;

public class Assets extends Table{

    //Field Details
    public int LAST_SORT = 6;
    /**
     * Shared by every open and search method in this class, so filter, where and sort settings
     * passed through this class are applied to the same query.
     */
    protected QueryMaker queryMaker;

    /**
     * Replaced by an empty Attachments in openAsset when the opened asset has no attachments, so
     * those of a previously opened asset are not carried over.
     */
    public Attachments attachments = new Attachments(mContext, Db);
    public ArrayList<ToDo> alToDoEventObjects = new ArrayList<ToDo>();
    public ArrayList<ContentValues> alToDoEventList = new ArrayList<ContentValues>();

    /**
     * Logs linked through transactions.PTYPE='ASST' and PID; saveMyLogs writes every entry back
     * and deletes linked database logs that are no longer in this list.
     */
    public ArrayList<MyLogs> alMyLogs = new ArrayList<MyLogs>();

    public Assets(Context mContext, SQLiteDatabase Db)
    {
        super(mContext, Db, "assets", "ID");
        queryMaker = new QueryMaker(mContext, Db);
        // BMORE is the constant 'F' on every row, and ATTACHS counts the joined data_attached
        // rows, which GROUP BY A.ID collapses to one row per asset. The type and attachment tests
        // sit in the LEFT JOIN conditions, so assets with no type or no attachment still appear,
        // with ATTACHS 0. The default order is newest change first, falling back to creation TIME
        // when LAST_TIME is null.
        queryMaker.select("A.ID,A.ASSET_TYPE,AT.DESCRIPTION,A.ASSET_NAME,A.ASSET_DESC,A.PRCH_DATE,A.PRCH_VALUE,A.VAL_DATE,A.VAL_VALUE,A.CONTACT_NAME,A.CONTACT_URI,"
        +"'F' BMORE,COUNT(AA.PID) ATTACHS,A.TIME,IFNULL(A.LAST_TIME,'') LAST_TIME,IFNULL(A.LAST_VIEW,'') LAST_VIEW ")
                .from("assets A ").join("LEFT JOIN para AT ON AT.PCODE=A.ASSET_TYPE AND AT.PTYPE='ASST' LEFT JOIN data_attached AA ON AA.TYPE='A' AND AA.PID=A.ID ")
                .where("").orderBy("IFNULL(LAST_TIME,TIME)", "DESC").groupBy("A.ID")
                .filterFields("(IFNULL(A.ASSET_TYPE,'')||' '||"
                        +"IFNULL(A.ASSET_NAME,'')||' '||"
                        +"IFNULL(AT.DESCRIPTION,'')||' '||"
                        +"IFNULL(A.ASSET_DESC,'')||' '||"
                        +"IFNULL(A.PRCH_DATE,'')||' '||"
                        +"IFNULL(A.CONTACT_NAME,'')||' '||"
                        +"IFNULL(A.PRCH_VALUE,'')||' '||"
                        +"IFNULL(A.VAL_DATE,'')||' '||"
                        +"IFNULL(A.VAL_VALUE,'')||' '||"
                        +"IFNULL(AA.ATTACH_DATA,''))");
    }

    public boolean openAsset(int ID)
    {
        // ID is set before opening so that openEvents and openMyLogs query this asset's children.
        this.ID = ID;
        // The text filter is cleared and the WHERE replaced, so only this one asset is selected
        // whatever an earlier search had set.
        boolean bOpen = open(queryMaker.filter("").where("WHERE A.ID="+String.valueOf(ID)).generateSearchSQL(0));
        if (bOpen)
        {
            // ATTACHS comes from the COUNT in the constructor query; with 0 the attachment data is
            // not queried at all.
            if (record().getAsInteger("ATTACHS")>0)
                attachments.open(ID,"A");
            else
                attachments = new Attachments(mContext, Db);

            // The child lists are rebuilt only after a successful open; if the open fails they
            // keep what they held before.
            openEvents();
            openMyLogs();
        }
        return bOpen;
    }

    public void openEvents()
    {
        // The lists are replaced rather than cleared, so with an ID of 0 or less they end up empty
        // instead of holding an earlier asset's events.
        alToDoEventObjects = new ArrayList<ToDo>();
        alToDoEventList = new ArrayList<ContentValues>();
        if (ID>0) {
            String sql = "SELECT ID FROM todo_list WHERE TASK_TYPE='ASST' AND ASSET_ID=" + String.valueOf(ID);
            Cursor cursor = null;

            try {
                cursor = Db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            ToDo event = new ToDo(mContext, Db);
                            event.openToDo(cursor.getInt(cursor.getColumnIndex("ID")));
                            alToDoEventObjects.add(event);
                            alToDoEventList.add(event.record());
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    public void openMyLogs()
    {
        // Same replace-then-fill pattern as openEvents; each log also loads its attachment before
        // being added.
        alMyLogs = new ArrayList<MyLogs>();
        if (ID>0) {
            String sql = "SELECT ID FROM transactions WHERE PTYPE='ASST' AND PID=" + String.valueOf(ID);
            Cursor cursor = null;

            try {
                cursor = Db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            MyLogs mLog = new MyLogs(mContext, Db);
                            mLog.open(cursor.getInt(cursor.getColumnIndex("ID")));
                            mLog.openAttachment();
                            alMyLogs.add(mLog);
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }
    }

    public Assets filter(String filterfields,String where)
    {
        // Both values are passed to queryMaker and are used by the next openSearch; openAsset and
        // openAllEx replace them again.
        queryMaker.filter(filterfields).where(where);
        return this;
    }

    public int getRecordCount()
    {
        try {
            // Counts every asset row, ignoring any filter, and reports 0 when the query throws.
            Cursor cursor = Db.rawQuery("SELECT ID FROM "+tableName, null);
            int count = 0;
            try {
                if (cursor != null) {
                    count = cursor.getCount();
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return count;
        }catch (Exception e)
        {}
        return 0;
    }

    public boolean openAllEx(String where)
    {
        // Clears the text filter and runs the base query with the caller's clause, which is given
        // whole with its WHERE keyword, as openAsset passes "WHERE A.ID=n".
        return openAll(queryMaker.filter("").where(where).generateSearchSQL(0));
    }

    public boolean openSearch(int searchMode)
    {
        return openAll(queryMaker.generateSearchSQL(searchMode));
    }

    public void openSearchWithSuggestions(final int searchMode,final Runnable r)
    {
        // bCalled is set before each call to r, so the catch block runs r only if it was not
        // already called, including when r itself throws.
        boolean bCalled = false;
        try {
            clearError();
            if (openSearch(searchMode))
            {
                // There are three outcomes. Rows found run r now. No rows but suggestions
                // available hand a callback to queryMaker; when it runs, the search is repeated
                // and r is called. No rows and no suggestions run r with an empty list and no
                // error.
                if (recordList().size()>0) {
                    sError = "";
                    bCalled = true;
                    r.run();
                }
                else if (queryMaker.suggestionsAvailable())
                {
                    bCalled = true;
                    queryMaker.generateSearchWithSuggestions(new Runnable() {
                        @Override
                        public void run() {
                            if (!openSearch(searchMode))
                            {
                                // A failed retry keeps any error already set and otherwise reports
                                // "empty result".
                                sError = sError.equals("")?"empty result":sError;
                            }
                            r.run();
                        }
                    });
                }
                else {
                    bCalled = true;
                    r.run();
                }
            }
            else {
                // openSearch returned false: the same error rule as the retry applies, then r runs
                // so the caller can show the error.
                sError = sError.equals("") ? "empty result" : sError;
                bCalled = true;
                r.run();
            }

        }catch (Exception e)
        {
            sError = e.toString();
            Log.e("open", e.toString());
            if (!bCalled) r.run();
        }
    }

    public String getOrderBy()
    {
        return queryMaker.getOrderBy();
    }

    public String getOrder()
    {
        return queryMaker.getOrder();
    }

    public void orderBy(String orderBy,String order)
    {
        queryMaker.orderBy(orderBy,order);
    }

    public String[] sortOptions()
    {
        return mContext.getResources().getStringArray(R.array.sort_options_assets);
    }

    public String[] popupOptions()
    {
        return mContext.getResources().getStringArray(R.array.popup_options_assets);
    }

    public void updateSort(int sortOpt,String order)
    {
        //Last modified is used for any option not listed below
        String orderBy="IFNULL(LAST_TIME,TIME)";
        // Example: sortOpt 3 with order "" sorts by PRCH_VALUE in the direction already set on
        // queryMaker. Indices outside 0 to 8 keep the last-modified order.
        switch (sortOpt){

            case 0:
                orderBy = "ASSET_NAME";
                break;
            case 1:
                orderBy = "DESCRIPTION";
                break;
            case 2:
                orderBy = "PRCH_DATE";
                break;
            case 3:
                orderBy = "PRCH_VALUE";
                break;

            case 4:
                orderBy = "VAL_DATE";
                break;

            case 5:
                orderBy = "VAL_VALUE";
                break;

            case 6: //Last modified (default)
                orderBy = "IFNULL(LAST_TIME,TIME)";
                break;

            case 7:
                orderBy = "TIME";
                break;

            case 8:
                orderBy = "IFNULL(LAST_VIEW,TIME)";
                break;
            default:
                break;
        }

        orderBy = orderBy.equals("")?getOrderBy():orderBy;
        // An empty order keeps the current sort direction.
        order = order.equals("")?getOrder():order;
        orderBy(orderBy,order);
    }

    public boolean saveOrUpdate(int ID,ContentValues cVal)
    {
        // IDs above 0 update the existing row and stamp LAST_TIME; 0 or less inserts a row stamped
        // with TIME, and insert's return value becomes the new id.
        boolean bUpdate = ID>0;
        int id;
        try {
            clearError();
            if (ID>0){
                //Update record
                cVal.put("LAST_TIME", DateUtils.getDateTimeStr());
                update(ID,cVal);
                id = ID;
            }
            else {
                //New record
                cVal.put("TIME", DateUtils.getDateTimeStr());
                id = insert(cVal);
            }
            // this.ID moves to the saved row, so a later openEvents or openMyLogs reads this
            // asset.
            this.ID = id;
            //Save Attachments
            if (!attachments.save(id,"A",bUpdate))
                return false;

            // saveMyLogs runs only if saveEvents returned true. Both return true whenever they
            // finish, so false here comes from the attachment save or from an exception, whose
            // text is kept in sError.
            if (saveEvents(id,bUpdate) && saveMyLogs(id,bUpdate))
                return  true;

        }
        catch (Exception e)
        {
            sError = e.toString();
            Log.e("saveOrUpdate",e.toString());
        }

        return false;

    }

    public boolean saveEvents(int assetId,boolean bUpdate)
    {
        // Set Asset ID AND Call saveorUpdate
        //Get OLD ID's as List for the given Asset ID
        ArrayList<String> oldIds = new ArrayList<String>();
        // Existing IDs are read only on update, since a new asset has no linked events yet.
        if (bUpdate) {

            String sql = "SELECT ID FROM todo_list WHERE TASK_TYPE='ASST' AND ASSET_ID=" + String.valueOf(assetId);
            Cursor cursor = null;
            try {
                cursor = Db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            oldIds.add(cursor.getString(cursor.getColumnIndex("ID")));
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        for (int i=0;i<alToDoEventObjects.size();i++)
        {
            if (alToDoEventObjects.get(i)!=null)
            {
                // The ID is read before saving, so an event not yet saved cannot match and remove
                // an old ID.
                int id = alToDoEventObjects.get(i).ID;
                //Create entries for Event
                ContentValues values;
                values = new ContentValues();
                // Only these five columns are copied from the event's record, plus ASSET_ID, which
                // ties the event to this asset even if it was created before the asset had an id.
                values.put("TASK_NAME",alToDoEventObjects.get(i).record().getAsString("TASK_NAME"));
                values.put("TASK_TYPE",alToDoEventObjects.get(i).record().getAsString("TASK_TYPE"));
                values.put("TASK_TIME",alToDoEventObjects.get(i).record().getAsString("TASK_TIME"));
                values.put("TASK_NOTE",alToDoEventObjects.get(i).record().getAsString("TASK_NOTE"));
                values.put("CONTACT_URI",alToDoEventObjects.get(i).record().getAsString("CONTACT_URI"));
                values.put("ASSET_ID",assetId);
                alToDoEventObjects.get(i).saveOrUpdate(alToDoEventObjects.get(i).ID,values);

                // Example: the database holds events 3, 5 and 7, and the list holds event 5 and an
                // unsaved one. Event 5 is updated and leaves oldIds, the unsaved one is saved with
                // ASSET_ID set, and 3 and 7 are deleted below.
                int oldIdIndex = oldIds.indexOf(String.valueOf(id));
                if (oldIdIndex>=0)
                    oldIds.remove(oldIdIndex);
            }
        }
        if (oldIds.size()>0)
        {
            //Delete events no longer attached to this asset
            for (int i=0;i<oldIds.size();i++)
            {
                deleteEvent(Integer.parseInt(oldIds.get(i)));
            }
        }
        return true;
    }

    private void deleteEvent(int event_id)
    {
        ToDo event = new ToDo(mContext, Db);
        event.deleteAToDo(event_id);
    }

    private void deleteEvents(int assetId)
    {
        String sql = "SELECT ID FROM todo_list WHERE TASK_TYPE='ASST' AND ASSET_ID="+String.valueOf(assetId);
        Cursor cursor = null;
        try {
            cursor = Db.rawQuery(sql,null);
            if (cursor!=null){
                if (cursor.getCount()>0){
                    while (cursor.moveToNext()){
                        ToDo event = new ToDo(mContext, Db);
                        event.deleteAToDo(cursor.getInt(cursor.getColumnIndex("ID")));
                    }
                }
            }
        }
        finally {
            if (cursor!=null)
                cursor.close();
        }
    }

    public boolean saveMyLogs(int assetId,boolean bUpdate)
    {
        //Get OLD ID's as List for the given Asset ID
        ArrayList<String> oldIds = new ArrayList<String>();
        if (bUpdate) {

            String sql = "SELECT ID FROM transactions WHERE PTYPE='ASST' AND PID=" + String.valueOf(assetId);
            Cursor cursor = null;
            try {
                cursor = Db.rawQuery(sql, null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            oldIds.add(cursor.getString(cursor.getColumnIndex("ID")));
                        }
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        for (int i=0;i<alMyLogs.size();i++)
        {
            int id = alMyLogs.get(i).record.ID;

            // Type and parent are overwritten on every log, so a log added before the asset had an
            // id ends up linked to it.
            alMyLogs.get(i).record.PTYPE = "ASST";
            alMyLogs.get(i).record.TRN_TYPE = "ASST";
            alMyLogs.get(i).record.PID = assetId;

            alMyLogs.get(i).save();

            // Same bookkeeping as saveEvents: IDs left in oldIds belong to logs removed from
            // alMyLogs, and those logs are deleted below.
            int oldIdIndex = oldIds.indexOf(String.valueOf(id));
            if (oldIdIndex>=0)
                oldIds.remove(oldIdIndex);

        }
        if (oldIds.size()>0)
        {
            //Delete logs no longer attached to this asset
            for (int i=0;i<oldIds.size();i++)
            {
                deleteMyLog(Integer.parseInt(oldIds.get(i)));
            }
        }
        return true;
    }

    private void deleteMyLog(int log_id)
    {
        MyLogs mLogs = new MyLogs(mContext,Db);
        mLogs.delete(log_id,false,null);
    }

    /**
     * Deletes every log linked to the asset, one MyLogs per row, called from deleteAsset.
     */
    private void deleteMyLogs(int assetId)
    {
        String sql = "SELECT ID FROM transactions WHERE PTYPE='ASST' AND PID="+String.valueOf(assetId);
        Cursor cursor = null;
        try {
            cursor = Db.rawQuery(sql,null);
            if (cursor!=null){
                if (cursor.getCount()>0){
                    while (cursor.moveToNext()){
                        MyLogs mLogs = new MyLogs(mContext,Db);
                        mLogs.delete(cursor.getInt(cursor.getColumnIndex("ID")),false,null);
                    }
                }
            }
        }
        finally {
            if (cursor!=null)
                cursor.close();
        }
    }

    public void deleteAssets(final int ID,final Runnable r)
    {
        // Only the Yes button deletes and then runs r; No or cancelling closes the dialog without
        // calling r.
        new AlertDialog.Builder(mContext).setTitle(R.string.action_confirm)
                .setMessage(R.string.msg_delete_confirm)
                .setPositiveButton(R.string.action_yes_yes, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        deleteAsset(ID);
                        if (r!=null) r.run();

                    } // end onClick()

                }) // end setPositiveButton()
                .setNegativeButton(R.string.action_no_no, null)
                .setCancelable(true)
                .show();
    }


    public void deleteAsset(int id)
    {
        try {
            clearError();

            // Attachment rows are read before they are deleted, because the audio file names come
            // from ATTACH_DATA.
            Cursor cursor= Db.rawQuery("SELECT ATTACH_ID, ATTACH_DATA FROM data_attached WHERE TYPE='A' AND PID ="
                    +String.valueOf(id),null);
            try {
                while (cursor.moveToNext()) {

                    // Only rows whose ATTACH_ID contains "recording:" have a file removed from the
                    // audio directory.
                    if (cursor.getString(cursor.getColumnIndex("ATTACH_ID")).contains("recording:"))
                    {
                        new File(DirHelper.DIR_AUDIOS+ DirHelper.DIR_SEPARATOR +cursor.getString(cursor.getColumnIndex("ATTACH_DATA"))).delete();
                    }
                }

                Db.delete("assets","ID="+String.valueOf(id),null);
                Db.delete("data_attached"," TYPE='A' AND PID="+String.valueOf(id),null);
                deleteEvents(id);
                deleteMyLogs(id);

            }
            finally {
                if (cursor!=null)
                    cursor.close();
            }

        }catch (Exception e)
        {
            // Errors are kept in sError rather than thrown, and steps done before the error are
            // not undone.
            sError = e.toString();
            Log.e("deleteToDo",e.toString());

        }
    }

    public static void merge(ArrayList<ToDo> source,ArrayList<ToDo> dest)
    {
        for(int i=0;i<source.size();i++)
            dest.add(source.get(i));
    }

    public static String getShareString(ContentValues v)
    {
        try
        {

            String sDetail =  "";
            sDetail += v.getAsString("ASSET_NAME")+"\n";
            // Each optional field adds a line only when present and non-empty; the name line
            // always comes first.
            sDetail += (v.getAsString("DESCRIPTION")!=null && !v.getAsString("DESCRIPTION").isEmpty())?"Group: "+v.getAsString("DESCRIPTION")+"\n":"";
            sDetail += (v.getAsString("ASSET_DESC")!=null && !v.getAsString("ASSET_DESC").isEmpty())?v.getAsString("ASSET_DESC")+"\n":"";
            sDetail += (v.getAsString("PRCH_DATE")!=null && !v.getAsString("PRCH_DATE").isEmpty())?"Prch.dt: "+v.getAsString("PRCH_DATE")+"\n":"";
            sDetail += (v.getAsString("PRCH_DATE")!=null && !v.getAsString("PRCH_DATE").isEmpty())?"Prch.dt: "+v.getAsString("PRCH_DATE")+"\n":"";
            return sDetail;


        }catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }

    public static String getServiceShareString(Context mContext,SQLiteDatabase Db,int ID)
    {
        try
        {
            Assets assets = new Assets(mContext,Db);
            // openAsset also loads the asset's events and logs, and those logs supply the lines
            // below.
            assets.openAsset(ID);

            String sDetail =  "";
            sDetail += getShareString(assets.record());

            if (assets.alMyLogs!=null && assets.alMyLogs.size()>0)
            {
                sDetail += "\nLogs:\n";
                for (MyLogs log:assets.alMyLogs)
                {
                    // Each log adds one line made of its local date, a colon, its description and
                    // a full stop.
                    sDetail += DateUtils.getLocalDate(log.record.TRN_DATE)+ ": "+log.record.TRN_DESC+".\n";
                }
            }

            return sDetail;


        }catch (Exception e)
        {
            e.printStackTrace();
        }

        // Any exception while loading or formatting yields an empty string.
        return "";
    }

    /**
     * Totals filled by getSummary; the zero values stand when the query fails.
     */
    public static class AssetSummary {

        public int TOTAL_ASSETS = 0;
        public BigDecimal PURCHASE_VALUE = new BigDecimal(0);
        public BigDecimal VALUATION_VALUE = new BigDecimal(0);

    }

    public static AssetSummary getSummary(SQLiteDatabase Db,String sWhere)
    {
        AssetSummary assetSummary = new AssetSummary();
        Cursor c = null;

        // sWhere is appended as is, so it must start with WHERE when non-empty; an empty string
        // totals the whole table. An aggregate without GROUP BY returns one row even when nothing
        // matches, so TOTAL_ASSETS then reads 0.
        String sql = "SELECT COUNT(ID) TOTAL_ASSETS, SUM(PRCH_VALUE) PURCHASE_VALUE,SUM(VAL_VALUE) VALUATION_VALUE FROM assets "+sWhere;
        try
        {
            c = Db.rawQuery(sql, null);

            if (c!=null)
            {
                if (c.getCount()>0) {

                    if (c.moveToFirst())
                    {
                        assetSummary.TOTAL_ASSETS = c.getInt(c.getColumnIndex("TOTAL_ASSETS"));
                        // The BigDecimal is built from the double's decimal text, so 0.1 stays 0.1.
                        // stripTrailingZeros only drops trailing zeros, so 1500.0 becomes 1.5E+3
                        // (scale -2) when printed with toString.
                        assetSummary.PURCHASE_VALUE = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("PURCHASE_VALUE"))).stripTrailingZeros();
                        assetSummary.VALUATION_VALUE = BigDecimal.valueOf(c.getDouble(c.getColumnIndex("VALUATION_VALUE"))).stripTrailingZeros();
                    }
                }
            }
        }
        catch (Exception e){Log.e("AssetSummary",e.toString());}
        finally
        {
            if (c!=null)
                c.close();
        }

        return assetSummary;
    }

}
