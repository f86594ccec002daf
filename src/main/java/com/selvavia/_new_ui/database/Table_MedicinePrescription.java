/*
 * Wraps one row of the medicines_prescription table in a ContentValues map, loads it from a
 * cursor, and saves it by updating the row with its id or inserting a new one. Static helpers
 * build the column list, fetch single rows, and run the filtered lists and keyword search, each
 * returning null instead of an empty list. Deleting a prescription first clears its rows in the
 * pattern, list, schedule and history tables, optionally after a confirmation dialog.
 * MedicationInfo gathers a display summary for one schedule row. sendAlert checks that the number
 * written in medicine_for has an account, then sends a server request.
 */
package main.java.com.selvavia._new_ui.database;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.selvavia.speech.synthesis.DB.QueryMaker;
import com.johnnysapp.R;

import java.util.ArrayList;

import main.java.com.selvavia._new_ui._server_api.RetrofitCalls;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.CommunicationUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Lang;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;
import main.java.com.selvavia._new_ui.synced_sharing.AccountValidator;

import okhttp3.ResponseBody;

public class Table_MedicinePrescription
{
    /**
     * Holds the row keyed by column name. All getters, setters and save read and write this map
     * directly, and getData hands out this same instance.
     */
    private ContentValues mData=new ContentValues();
    public static final String TABLE_NAME="medicines_prescription";
    public static final String FIELD_ID ="id";
    public static final String FIELD_MEDICINE_SYMPTOM ="medicine_symptom";
    public static final String FIELD_MEDICINE_FOR ="medicine_for";
    public static final String FIELD_MEDICINE_FOR_ID ="medicine_for_id";
    public static final String FIELD_DR_NAME ="dr_name";
    public static final String FIELD_PRESCRIPTION ="prescription";
    public static final String FIELD_DESCRIPTION ="description";
    public static final String FIELD_DR_NUMBER ="dr_number";
    public static final String FIELD_MEDICATION_COMPLETED ="medication_completed";


    /**
     * Every column gets a default, so getFieldInt(FIELD_ID) can be unboxed before any load. An id
     * of 0 marks a row that is not stored yet, which is how save chooses to insert.
     */
    public Table_MedicinePrescription()
    {
        mData.put(FIELD_ID,0);//default id always 0
        mData.put(FIELD_MEDICINE_SYMPTOM,"");
        mData.put(FIELD_MEDICINE_FOR,"");
        mData.put(FIELD_MEDICINE_FOR_ID,0);
        mData.put(FIELD_DR_NAME,"");
        mData.put(FIELD_DR_NUMBER,"");
        mData.put(FIELD_PRESCRIPTION,"");
        mData.put(FIELD_DESCRIPTION,"");
        mData.put(FIELD_MEDICATION_COMPLETED,"F");//default it's a NO
    }

    public void setData(Cursor curr)
    {
        // Returns and keeps the defaults when the cursor is null, empty or still at position -1
        // before its first row, so the caller must move to a row first. Columns are found by name,
        // so the query must select all nine columns, as getAllFields does.
        if(curr==null || curr.getCount()==0 || !(curr.getPosition()>=0))return;
        mData.put(FIELD_ID, curr.getInt(curr.getColumnIndex(FIELD_ID)));
        mData.put(FIELD_MEDICINE_SYMPTOM,curr.getString(curr.getColumnIndex(FIELD_MEDICINE_SYMPTOM )));
        mData.put(FIELD_MEDICINE_FOR,curr.getString(curr.getColumnIndex(FIELD_MEDICINE_FOR)));
        mData.put(FIELD_MEDICINE_FOR_ID,curr.getInt(curr.getColumnIndex(FIELD_MEDICINE_FOR_ID)));
        mData.put(FIELD_DR_NAME,curr.getString(curr.getColumnIndex(FIELD_DR_NAME)));
        mData.put(FIELD_DR_NUMBER,curr.getString(curr.getColumnIndex(FIELD_DR_NUMBER)));
        mData.put(FIELD_PRESCRIPTION,curr.getString(curr.getColumnIndex(FIELD_PRESCRIPTION)));
        mData.put(FIELD_DESCRIPTION,curr.getString(curr.getColumnIndex(FIELD_DESCRIPTION)));
        mData.put(FIELD_MEDICATION_COMPLETED,curr.getString(curr.getColumnIndex(FIELD_MEDICATION_COMPLETED)));
    }
    public void setData(ContentValues data)
    {
        // putAll overwrites only the keys present in data and keeps the rest. Copied data includes
        // id, so a later save updates that row instead of inserting a new one.
        mData.putAll(data);//for copying data from one Table to other Table...
    }
    public ContentValues getData()
    {
        return mData;
    }

    public static String getAllFields()
    {
        return getAllFields("");
    }
    /**
     * With alias "MP" this yields " MP.id, MP.medicine_symptom, ... MP.medication_completed ". A
     * null or empty alias gives bare names. The surrounding spaces let the string sit directly
     * between SELECT and FROM.
     */
    public static String getAllFields(String tableAlias)
    {
        String prefix=TextUtils.isEmpty(tableAlias)?"":tableAlias+".";
        return " "+prefix+ FIELD_ID+", "+prefix+FIELD_MEDICINE_SYMPTOM+", "+prefix+FIELD_MEDICINE_FOR+
                ", "+prefix+FIELD_MEDICINE_FOR_ID+", "+prefix+FIELD_DR_NAME+", "+prefix+FIELD_DR_NUMBER+
                ", "+prefix+FIELD_PRESCRIPTION+", "+prefix+FIELD_DESCRIPTION+", "+
                prefix+FIELD_MEDICATION_COMPLETED+" ";
    }

    public String getField(String key)
    {
        return mData.getAsString(key);
    }
    /**
     * The key must hold a value that can be converted to an integer, because getAsInteger returns
     * null otherwise and unboxing that null throws.
     */
    public int getFieldInt(String key)
    {
        return mData.getAsInteger(key);
    }
    public boolean getFieldBoolean(String key)
    {
        return mData.getAsBoolean(key);
    }


    public void setField(String key, String value)
    {
        mData.put(key, value);
    }
    public void setFieldInt(String key, int value)
    {
        mData.put(key,value);
    }
    public void setFieldBoolean(String key, boolean value)
    {
        mData.put(key,value);
    }


    public void save(DBHandler db)
    {
        save(db.getWritableDatabase());
    }
    /**
     * The id is read before saving, so a new row (id 0) never triggers the shared-medication
     * update even though save gives it an id. Only rows that were already stored pass their change
     * on to Table_SharedMedications.
     */
    public void save(DBHandler db, boolean shareUpdate)
    {
        int id=getFieldInt(FIELD_ID);
        save(db.getWritableDatabase());
        if(shareUpdate && id>0)
        {
            Table_SharedMedications.updateMedicationIf(db.mContext, db.getWritableDatabase(), id, true, false, shareUpdate, null);
        }
    }
    /**
     * A positive id updates that row. Anything else inserts a new row and stores the returned
     * rowid back into mData, so a second save of the same object becomes an update.
     */
    public void save(SQLiteDatabase db)
    {

        String whereClause=FIELD_ID+"=?";
        if(getFieldInt(FIELD_ID)>0)
        {
            // Writes every key in mData, including id itself, to the row whose id matches.
            db.update(TABLE_NAME, mData, whereClause, new String[]{getFieldInt(FIELD_ID)+""});
        }
        else
        {
            // Removing id lets AUTOINCREMENT choose a positive key. Otherwise the row would be
            // written with id 0, which save and getList's ID>0 filter treat as unsaved.
            mData.remove(FIELD_ID);
            // insert returns -1 on failure, which is stored as the id. Because -1 is not above 0,
            // the next save tries the insert again.
            setFieldInt(FIELD_ID, (int) db.insert(TABLE_NAME, "ID", mData));
        }
    }






    /**
     * With confirmDialog, true is returned as soon as the dialog is shown, and rows are deleted
     * only if the user taps yes. So true here does not mean the rows were removed. A missing id
     * makes get return null, item.getField throws, and the method returns false.
     */
    public static boolean delete(final DBHandler db, final Context activity, final int PRSC_ID, boolean confirmDialog, final Runnable refresher)
    {
        try
        {
            if(confirmDialog)
            {
                Table_MedicinePrescription item=get(db, PRSC_ID);
                new AlertDialog.Builder(activity)
                        .setTitle(R.string.label_confirm)
                        .setMessage(Lang.getString(activity, R.string.label_confirm_delete_x, item.getField(FIELD_MEDICINE_SYMPTOM)))
                        .setPositiveButton(R.string.action_yes_yes, (dialog, which) -> delete(db, PRSC_ID,refresher))
                        .setNegativeButton(R.string.action_no_no, null)
                        .show();
                return true;
            }
            delete(db, PRSC_ID,refresher);
            return true;
        }
        catch(Exception e)
        {
            Log.e("delete", e.toString());
            return false;
        }
    }
    /**
     * Child rows in four tables are cleared by prescription id before the prescription row itself.
     * An exception in any step skips the remaining steps and the refresher and returns false.
     * Deletions done before the failure are kept.
     */
    public static boolean delete(DBHandler db, int PRSC_ID, Runnable refresher)
    {
        try
        {
            Table_MedicinePattern.deleteComplete(db, PRSC_ID);
            Table_MedicineList.deleteComplete(db, PRSC_ID);
            Table_MedicineSchedules.deleteComplete(db, PRSC_ID);
            Table_MedicinesHistory.deleteComplete(db, PRSC_ID);
            //finally deleting the original row...

            delete(db, PRSC_ID);
            if (refresher != null) refresher.run();
            return true;
        }
        catch(Exception ignore){}
        return false;
    }
    /**
     * Deleting an id that has no row is not an error and still returns true.
     */
    public static boolean delete(DBHandler db, int PRSC_ID)
    {
        try
        {
            db.getWritableDatabase().delete(TABLE_NAME, "id=?", new String[]{""+PRSC_ID});
            return true;
        }
        catch(Exception ignore){}
        return false;
    }






    public static Table_MedicinePrescription get(DBHandler db, int id)
    {
        return get(db.getReadableDatabase(),id);
    }
    public static Table_MedicinePrescription get(SQLiteDatabase db, int id)
    {
        return get(db, FIELD_ID ,id);
    }
    /**
     * fieldName is pasted into the SQL as a column name and fieldValue as a number. Only the first
     * matching row is returned, or null when nothing matches or an exception occurs. The cursor is
     * closed in every case.
     */
    public static Table_MedicinePrescription get(SQLiteDatabase db, String fieldName, int fieldValue)
    {
        Cursor curr=null;
        try {
            String query="SELECT "+ Table_MedicinePrescription.getAllFields()+" FROM "+TABLE_NAME+" WHERE "+
                    fieldName+"="+fieldValue;
            curr=db.rawQuery(query, null);
            if(curr!=null && curr.getCount()>0 && curr.moveToFirst())
            {
                Table_MedicinePrescription item=new Table_MedicinePrescription();
                item.setData(curr);
                return item;
            }
        }
        catch(Exception ignore)
        {}
        finally{
            try {
                if(curr!=null)curr.close();
            }catch(Exception ignore){}
        }
        return null;
    }

    /**
     * The LEFT JOIN adds medicine_name from medicines_list through PID. Grouping by MP.id keeps
     * each prescription to one row even when it has several medicines, and the newest ids come
     * first. completed=true matches only 'T'. false matches other values, but not NULL, since
     * NULL<>'T' is not true in SQL.
     */
    public static ArrayList<Table_MedicinePrescription> searchAll(DBHandler db, boolean completed, String text, int searchMode)
    {
        Cursor curr=null;
        try {
            //adding completed flag...
            String where=" WHERE MP."+FIELD_MEDICATION_COMPLETED+(completed?"=":"<>")+"'T' ";
            String select=getAllFields("MP")+", ML.medicine_name ";

            QueryMaker qm=new QueryMaker(null, db.getWritableDatabase());
            qm.select(select)
                    .from(TABLE_NAME+" MP ")
                    .join(" LEFT JOIN medicines_list ML ON ML.PID=MP.ID ")
                    .filter(text)
                    .where(where)
                    .groupBy("MP."+FIELD_ID)
                    .orderBy(FIELD_ID, "DESC")
                    //all selected fields concatenated, for keyword search
                    .filterFields("(IFNULL("+select.replace(",", ",'')||' '||IFNULL(")+",''))");

            String query=qm.generateSearchSQL(searchMode);
            curr=db.query(query, null);
            // moveToNext from position -1 visits every row. When there are no rows or an exception
            // occurs the method returns null, not an empty list.
            if(curr!=null && curr.getCount()>0)
            {
                ArrayList<Table_MedicinePrescription> list=new ArrayList<>();
                while (curr.moveToNext())
                {
                    Table_MedicinePrescription item=new Table_MedicinePrescription();
                    item.setData(curr);
                    list.add(item);
                }
                return list;
            }
        }
        catch(Exception ignore)
        {

        }
        finally{
            try {
                if(curr!=null)curr.close();
            }catch(Exception ignore){}
        }
        return null;
    }


    public static ArrayList<Table_MedicinePrescription> getList(DBHandler db)
    {
        return getList(db, "");
    }
    public static ArrayList<Table_MedicinePrescription> getList(DBHandler db, boolean completed)//ongoing or completed
    {
        return getList(db.getWritableDatabase(), completed);
    }
    /**
     * The clause starts with AND because getList appends it after "WHERE ID>0". As in searchAll,
     * 'T' means completed and rows with a NULL flag match neither case.
     */
    public static ArrayList<Table_MedicinePrescription> getList(SQLiteDatabase db, boolean completed)//ongoing or completed
    {
        String filter=" AND "+FIELD_MEDICATION_COMPLETED+(completed?"=":"<>")+"'T' ";
        return getList(db, filter);
    }
    public static ArrayList<Table_MedicinePrescription> getList(DBHandler db, String FILTER)
    {
        return getList(db.getReadableDatabase(), FILTER);
    }
    /**
     * FILTER is appended raw after "WHERE ID>0", so it must be empty or start with a conjunction
     * such as AND. Null becomes "". Rows without a positive id are never listed.
     */
    public static ArrayList<Table_MedicinePrescription> getList(SQLiteDatabase db, String FILTER)
    {
        FILTER=TextUtils.isEmpty(FILTER)?"":FILTER;
        Cursor curr=null;
        try {
            String query="SELECT "+ Table_MedicinePrescription.getAllFields()+" FROM "+TABLE_NAME+" WHERE ID>0 "+FILTER+" ORDER BY id DESC";
            curr=db.rawQuery(query, null);
            if(curr!=null && curr.getCount()>0)
            {
                ArrayList<Table_MedicinePrescription> list=new ArrayList<>();
                while(curr.moveToNext())
                {
                    Table_MedicinePrescription item=new Table_MedicinePrescription();
                    item.setData(curr);
                    list.add(item);
                }
                return list;
            }
        }
        catch(Exception ignore)
        {}
        finally{
            try {
                if(curr!=null)curr.close();
            }catch(Exception ignore){}
        }
        return null;

    }


    /**
     * The defaults of zero and empty strings are what callers receive when getInfo or getInfoEx
     * fails, because both return a fresh instance rather than null.
     */
    public static class MedicationInfo
    {
        public int SCHEDULE_ID=0;
        public int PATTERN_ID=0;
        public int PID=0;
        public String sizeStr="";
        public String nameStr="";
        public String dateStr="";
        public String numberName="";
    }

    /**
     * Uses the first schedule from Table_MedicineSchedules.getList(db, PRESCRIPTION_ID), in
     * whatever order that method gives. A null or empty list throws, is caught, and yields the
     * default MedicationInfo.
     */
    public static MedicationInfo getInfoEx(SQLiteDatabase db, int PRESCRIPTION_ID)//and get the info from the schedule_id
    {
        try
        {
            int SCHEDULE_ID=Table_MedicineSchedules.getList(db, PRESCRIPTION_ID).get(0).getFieldInt("id");
            return getInfo(db, SCHEDULE_ID);
        }
        catch(Exception e)
        {e.printStackTrace();}
        return new MedicationInfo();
    }
    public static MedicationInfo getInfo(SQLiteDatabase db, int SCHEDULE_ID)
    {
        try {
            MedicationInfo INFO=new MedicationInfo();
            Table_MedicineSchedules schedule=Table_MedicineSchedules.get(db, SCHEDULE_ID);
            INFO.SCHEDULE_ID=SCHEDULE_ID;
            INFO.PATTERN_ID=schedule.getFieldInt("pattern_id");
            INFO.PID=schedule.getFieldInt("pid");
            ArrayList<Table_MedicineSchedules> list=Table_MedicineSchedules.getList(db, INFO.PATTERN_ID);
            // If medicine_no is "3" and the list holds 12 schedules, sizeStr is "3/12". A null
            // list leaves just "3".
            INFO.sizeStr=schedule.getField("medicine_no")+(list==null?"":"/"+list.size());     //0/12
            StringBuilder nameStr=new StringBuilder();

            ArrayList<Table_MedicineList> medList=Table_MedicineList.getMedicinesFor(db, "pattern_id", INFO.PATTERN_ID);
            // Each medicine adds "name - dosage" and a newline, for example "Aspirin - 1 tab\nZinc
            // - 2\n". The trim at the join below removes the trailing newline.
            if(medList!=null)for(Table_MedicineList med:medList)
            {
                nameStr.append(med.getField("medicine_name"));
                nameStr.append(" - ");
                nameStr.append(med.getField("medicine_dosage"));
                nameStr.append("\n");
            }
            // The prescription is found through the schedule's pid. If it is missing, get returns
            // null, the call throws, and the default info is returned.
            INFO.numberName=get(db,schedule.getFieldInt("pid")).getField(FIELD_MEDICINE_FOR);
            // If numberName is "Mom", nameStr becomes "Mom\nAspirin - 1 tab\nZinc - 2". An empty
            // numberName leaves only the medicine lines.
            INFO.nameStr=(TextUtils.isEmpty(INFO.numberName)?"":INFO.numberName+"\n")+nameStr.toString().trim();
            INFO.dateStr=schedule.getField("medicine_on");
            return INFO;
        }
        catch(Exception e)
        {e.printStackTrace();}
        return new MedicationInfo();
    }


    /**
     * The progress dialog is shown first. Each result path dismisses it and shows a message only
     * while it is still showing, so once it has been dismissed later messages are dropped. The
     * schedule and prescription are read through the static ActivityEx.Db.
     */
    public static void sendAlert(Context activity, int SCHEDULE_ID)
    {
        ProgressDialog validateDialog=new ProgressDialog(activity);
        try {
            validateDialog.setTitle("Validating numbers...");
            validateDialog.setIndeterminate(true);
            validateDialog.show();
            Table_MedicineSchedules schedule=Table_MedicineSchedules.get(ActivityEx.Db, SCHEDULE_ID);

            // Takes the first entry returned by CommunicationUtils.extractNumbers for the
            // prescription's medicine_for text and formats it. If no number is found, get(0)
            // throws and the catch block reports the failure.
            String toNumber= PhoneNumberCleaner.format(CommunicationUtils.extractNumbers(
                    get(ActivityEx.Db, schedule.getFieldInt("pid")).getField(FIELD_MEDICINE_FOR),10).get(0).getAsString("number"));

            new AccountValidator.MobileValidator().setValidator(new AccountValidator.AfterValidate()
            {
                @Override
                public void onResult(String mobile, String fcmToken, boolean hasAccount) {} //unused...
                @Override
                public void onResult(ArrayList<ContentValues> validity)
                {
                    // invalid stays true once any entry lacks an account. An empty validity list
                    // leaves it false, so the alert is still sent.
                    boolean invalid=false;
                    for (int i=0;i<validity.size();i++)
                    {
                        if(invalid||!validity.get(i).getAsBoolean("HAS_ACCOUNT"))invalid=true;
                    }
                    if(invalid)
                    {
                        if(validateDialog!=null && validateDialog.isShowing())
                        {
                            validateDialog.dismiss();
                            MsgHelper.showMessage(activity, "The given number is not using JohnnysApp/Motherapp. You may either call or send a message...");
                        }
                    }
                    else
                    {
                        // The GET request carries the user's own phone and full name from
                        // Settings, the target number, the prescription id, and the schedule's
                        // number and time.
                        Http.Params params = Http.getParams();
                        params.add("action", "medication");
                        params.add("subAction", "send_alert");
                        params.add("number", Settings.getString(activity, ActivityEx.Db, "P_PHONE"));
                        params.add("to", toNumber);
                        params.add("name", Settings.getString(activity, ActivityEx.Db, "P_FULLNAME"));
                        params.add("id", schedule.getFieldInt("pid"));
                        params.add("schedule_no", schedule.getFieldInt("medicine_no"));
                        params.add("schedule_time", schedule.getField("medicine_on"));
                        // The response arrives later in these callbacks, which use the
                        // validateDialog and activity captured from sendAlert.
                        RetrofitCalls.get(Http.HTTP_ADDRESS + "?" + params.toString(),
                                new RetrofitCalls.RetrofitResponseHandler() {
                                    @Override
                                    public void onSuccess(ResponseBody response)
                                    {
                                        if (validateDialog != null && validateDialog.isShowing())
                                        {
                                            validateDialog.dismiss();
                                            MsgHelper.showMessage(activity, "Sent...");
                                        }
                                    }
                                    @Override
                                    public void onFailure(String message)
                                    {
                                        if (validateDialog != null && validateDialog.isShowing())
                                        {
                                            validateDialog.dismiss();
                                            MsgHelper.showMessage(activity, "Validation Failed: " + message);
                                        }
                                    }
                                });
                    }
                }
                @Override
                public void onError(String errorMsg)
                {
                    if(validateDialog!=null && validateDialog.isShowing())
                    {
                        validateDialog.dismiss();
                        MsgHelper.showMessage(activity, "Validation Failed: "+errorMsg);
                    }
                }
            }).validate(toNumber);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            if(validateDialog.isShowing())
            {
                validateDialog.dismiss();
                MsgHelper.showMessage(activity, "Validation Failed: "+e.getMessage());
            }
        }
    }


    /**
     * medication_completed holds one character. The code writes 'F' by default, and the filters
     * test for 'T'.
     */
    public static String getCreateTable()
    {
        return "CREATE TABLE IF NOT EXISTS "+TABLE_NAME+"("+
                FIELD_ID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
                FIELD_MEDICINE_SYMPTOM+" VARCHAR(100),"+
                FIELD_MEDICINE_FOR+" VARCHAR(50),"+
                FIELD_MEDICINE_FOR_ID+" INTEGER,"+
                FIELD_DR_NAME+" VARCHAR(50),"+
                FIELD_DR_NUMBER+" VARCHAR(20),"+
                FIELD_PRESCRIPTION+" VARCHAR(50),"+
                FIELD_DESCRIPTION+" TEXT,"+
                FIELD_MEDICATION_COMPLETED+" VARCHAR(1))";
    }

    /**
     * Sets NULL or empty completion flags to 'F'. The <>'T' filters in getList and searchAll never
     * match NULL, so those rows would otherwise appear in neither the ongoing nor the completed
     * lists.
     */
    public static String[] getUpdates()
    {
        return new String[]{
                "UPDATE "+TABLE_NAME+" SET "+FIELD_MEDICATION_COMPLETED+"='F' "+   //missing values default to 'F' (NO)
                " WHERE "+FIELD_MEDICATION_COMPLETED+" IS NULL OR "+FIELD_MEDICATION_COMPLETED+"='' "
        };
    }

    /**
     * The array is empty, so there are no upgrade statements to run.
     */
    public static String[] getUpgradeTable()
    {
        return new String[]{
        };
    }






}
