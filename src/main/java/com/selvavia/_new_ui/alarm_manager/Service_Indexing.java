/*
 * Keeps local SQLite tables in step with three device sources: launchable installed apps go into
 * media_documents, contacts that have phone numbers go into tmp_contacts and tmp_contact_numbers,
 * and recent calls for each active contact profile go into that profile and the MyLogs table.
 * onStartCommand checks the license, then onStart reads the INDEX_WHAT and ONLYIFNEEDED extras and
 * starts each job as an AsyncTask on the shared thread pool, so the jobs can run in parallel.
 * Three static flags are shared by every instance and thread: each job sets its flag while it runs
 * and clears it at the end. finalizeService stops the service only when all three flags are false.
 * The call-log job starts on every onStart, whatever INDEX_WHAT holds.
 */
package main.java.com.selvavia._new_ui.alarm_manager;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.IBinder;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_ContactProfile;
import main.java.com.selvavia._new_ui.database.Table_MyLogs;
import main.java.com.selvavia._new_ui.license.LicenseManager;
import main.java.com.selvavia._new_ui.module_mylogs.MyLogs;
import main.java.com.selvavia._new_ui.module_phone.Phone_CallLogSearch;
import main.java.com.selvavia._new_ui.static_fx.LogHelper;

public class Service_Indexing extends Service
{
    /**
     * Key of the int extra that onStart reads. Its value is one of the INDEX_* codes below, and
     * INDEX_ALL is used when the extra is absent.
     */
    public static final String INDEX_WHAT = "INDEX_WHAT"; //APPS,CONTACTS,ALL
    public static final int INDEX_APPS = 1;
    public static final int INDEX_CONTACTS = 2;
    /**
     * onStart has no branch for this code, so a start with it runs only the call-log job.
     */
    public static final int INDEX_SMS = 3;
    /**
     * Also the default that getIntExtra returns, so an intent without the INDEX_WHAT extra indexes
     * both apps and contacts.
     */
    public static final int INDEX_ALL = 0;

    /**
     * Rewritten by every onStart, and later read by the apps task on a background thread, so that
     * task sees the value set by the most recent start.
     */
    public static boolean ONLYIFNEEDED = false;
    /**
     * Set and cleared by the apps task. The check-and-set happens under the Service_Indexing.class
     * lock, so two starts that overlap cannot both index apps.
     */
    public static boolean APPS_INDEXING = false;
    /**
     * Guarded the same way by the contacts task. A second request that finds it true ends at once
     * without indexing.
     */
    public static boolean CONTACTS_INDEXING = false;
    /**
     * Set by indexCallLog before the task starts, without taking the class lock, and cleared by
     * the completion callback on the main thread.
     */
    public static boolean CALLOG_INDEXING = false;

    /**
     * Assigned to the service itself in onCreate and passed to every indexing job as its Context.
     */
    public Context context;
    /**
     * Number of this instance, added to the front of every log message so lines from a recreated
     * service can be told apart.
     */
    private int currentInstanceID = 0;
    /**
     * Static counter that onCreate increments, so the first instance in a process gets 1 and each
     * later one gets the next number.
     */
    private static int instanceID = 0;

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onRebind(Intent intent) {}

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning false means the system will not call onRebind.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Pre-increment, so the counter's starting value of 0 is never used as an instance number.
        currentInstanceID = ++instanceID;
        context = this;
        LogHelper.log(currentInstanceID + "onCreate", "Service_Indexing");
    }
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // When the license check fails, no job runs. START_STICKY is still returned, so after the
        // process is killed the system may recreate the service with a null intent, which onStart
        // treats as INDEX_ALL.
        if(LicenseManager.allowAppToRun())
            onStart(intent,startId);
        return Service.START_STICKY;
    }
    @Override
    public void onStart(Intent intent, int startId)
    {
        LogHelper.log(currentInstanceID + "onStart", "Service_Indexing");
        try {
            // Logs "null" when there is no intent and "unknown" when the intent has no "from"
            // extra.
            String from = (intent == null) ? "null" : (intent.hasExtra("from")) ? intent.getStringExtra("from") : "unknown";
            LogHelper.log(currentInstanceID + "from>" + from, "Service_Indexing");
        }catch (Exception e){
            Log.e("Service_Indexing", "onStart caught unexpected exception", e);
        }
        // Reset on every start, and false for a null intent, so a stale true from an earlier start
        // does not carry over.
        ONLYIFNEEDED = (intent != null) && intent.getBooleanExtra("ONLYIFNEEDED", false);
        int indexWhat = (intent == null) ? INDEX_ALL : intent.getIntExtra(INDEX_WHAT, INDEX_ALL);
        // Each job has its own try block, so an exception while starting one job does not stop the
        // others from starting.
        try {
            if (indexWhat == INDEX_APPS || indexWhat == INDEX_ALL){
                LogHelper.log(currentInstanceID + "indexWhat=INDEX_APPS/INDEX_ALL", "Service_Indexing");
                indexApps(context);
            }
        }catch (Exception e){
            Log.e("Service_Indexing", "onStart caught unexpected exception", e);
        }
        try {
            if (indexWhat == INDEX_CONTACTS || indexWhat == INDEX_ALL) {
                LogHelper.log(currentInstanceID + "indexWhat=INDEX_CONTACTS/INDEX_ALL", "Service_Indexing");
                // The second argument is true for INDEX_ALL or when ONLYIFNEEDED is set. With
                // INDEX_ALL the rebuild is skipped if tmp_contacts already has rows. With
                // INDEX_CONTACTS and no ONLYIFNEEDED extra the argument is false, so the tables
                // are rebuilt.
                indexContacts(context, indexWhat == INDEX_ALL || ONLYIFNEEDED);
            }
        }catch (Exception e){
            Log.e("Service_Indexing", "onStart caught unexpected exception", e);
        }

        try {
            // Not gated by indexWhat: every start also refreshes the call-log data of the contact
            // profiles.
            indexCallLog();
        }catch (Exception e){
            Log.e("Service_Indexing", "onStart caught unexpected exception", e);
        }
    }

    public void finalizeService(Context mContext)
    {
        try {
            LogHelper.log(currentInstanceID + "finalizeService:APPS_INDEXING?" + APPS_INDEXING + ", CONTACTS_INDEXING?" + CONTACTS_INDEXING+ ", CALLOG_INDEXING?" + CALLOG_INDEXING, "Service_Indexing");
            if (!APPS_INDEXING && !CONTACTS_INDEXING && !CALLOG_INDEXING) {
                LogHelper.log(currentInstanceID + "finalizeService", "Service_Indexing");
                mContext.stopService(new Intent(mContext, Service_Indexing.class));
            }
        } catch (Exception e) {
            Log.e("finalizeService", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Does not touch the static flags, so a task still running after destruction keeps its
        // flag until the task itself clears it.
        super.onDestroy();
        LogHelper.log(currentInstanceID + "onDestroy", "Service_Indexing");

    }

    /*APPS INDEXING*/
    public void indexApps(final Context mContext)
    {
        // The database handle is opened on the calling thread and captured by the task and its
        // helper methods.
        final SQLiteDatabase Db = ActivityEx.createDb(mContext);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                boolean start;
                synchronized (Service_Indexing.class) {
                    // Indexing starts only if no other apps run is active and IsONLYIFNEEDED
                    // reports that existing app rows make the run unnecessary is false.
                    start = !APPS_INDEXING && !IsONLYIFNEEDED();
                    if (start) APPS_INDEXING = true;
                }
                if (start)
                {
                    LogHelper.log(currentInstanceID + "APPS_INDEXING:Start", "Service_Indexing");
                    try {
                        // Collects each indexed package as a quoted, comma-separated list, for
                        // example 'a.b','c.d', which removeOldApps uses as its keep-list.
                        String where = "";
                        PackageManager manager = mContext.getPackageManager();
                        List<ApplicationInfo> apps = manager.getInstalledApplications(PackageManager.GET_META_DATA);
                        for (ApplicationInfo info : apps) {
                            String packageName = info.packageName;
                            Intent intent = manager.getLaunchIntentForPackage(packageName);
                            // Packages without a launch intent are skipped and left out of the
                            // keep-list, so any earlier rows for them are deleted by
                            // removeOldApps.
                            if (intent == null) continue;
                            // Adds a row only for packages not yet stored. Existing rows keep the
                            // name they were first saved with.
                            saveOrIgnore(packageName, info.loadLabel(manager).toString());
                            where = where + (where.equals("") ? "" : ",") + "'" + packageName + "'";
                        }
                        // Runs after the loop so the keep-list is complete before rows are
                        // deleted.
                        removeOldApps(where);
                        APPS_INDEXING = false;
                    }catch (Exception e) {
                        APPS_INDEXING = false;
                        Log.e("indexApps", e.toString());
                    }finally {
                        // The flag is cleared in the try, the catch and the finally. The finally
                        // makes sure it is cleared on every path through the block.
                        APPS_INDEXING = false;
                    }
                    LogHelper.log(currentInstanceID + "APPS_INDEXING:Finish", "Service_Indexing");
                    // On this path finalizeService is reached through onPostExecute on the main
                    // thread.
                    return null;
                }
                // On the skip path finalizeService runs here on the background thread, and
                // onPostExecute calls it once more on the main thread.
                finalizeService(mContext);
                return null;
            }

            // Inserts an app row only when no media_documents row of type 'A' already has this
            // package name as MEDIA_PATH. A null cursor is treated the same as no match.
            private void saveOrIgnore(String app_id, String app_nm) {
                try {
                    ContentValues val;
                    String qry = "SELECT ID FROM media_documents WHERE MEDIA_PATH='" + app_id + "' AND MEDIA_TYPE='A'";
                    Cursor cursor = Db.rawQuery(qry, null);
                    try {
                        if ((cursor == null) || (cursor.getCount() == 0)) {
                            val = new ContentValues();
                            val.put("MEDIA_NAME", app_nm);
                            val.put("MEDIA_DESCRIPTION", "");
                            val.put("MEDIA_KEYS", "");
                            val.put("MEDIA_TYPE", "A");
                            val.put("MTYPE", "application");
                            // TIME and LAST_TIME both get the current date-time string when the
                            // app is first indexed.
                            val.put("TIME", DateUtils.getDateTimeStr());
                            val.put("LAST_TIME", DateUtils.getDateTimeStr());
                            val.put("MEDIA_PATH", app_id);
                            Db.insert("media_documents", "ID", val);
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                } catch (Exception e) {
                    Log.e("saveOrIgnore", e.toString());
                }
            }

            // Deletes the attached data first and the documents second. The first statement's
            // subquery selects IDs from the media_documents rows that the second statement
            // removes; in the other order it would find no rows and the data_attached rows would
            // remain.
            private void removeOldApps(String apps) {
                try {
                    Db.execSQL("DELETE FROM data_attached WHERE TYPE='P' AND PID IN(SELECT ID FROM media_documents WHERE MEDIA_TYPE='A' AND MEDIA_PATH NOT IN(" + apps + "))");
                    Db.execSQL("DELETE FROM media_documents WHERE MEDIA_TYPE='A' AND MEDIA_PATH NOT IN(" + apps + ")");
                } catch (Exception e) {
                    Log.e("removeOldApps", e.toString());
                }
            }

            // True only when ONLYIFNEEDED is set and at least one app row exists. Any exception
            // gives false, so indexing goes ahead.
            private boolean IsONLYIFNEEDED() {
                try {
                    if (!ONLYIFNEEDED) return false;
                    String qry = "SELECT ID FROM media_documents WHERE MEDIA_TYPE='A'";
                    Cursor cursor = Db.rawQuery(qry, null);
                    try{
                        return (cursor != null) && (cursor.getCount() > 0);
                    }finally {
                        if (cursor != null) cursor.close();
                    }
                } catch (Exception e) {
                }
                return false;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finalizeService(mContext);
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*CONTACTS INDEXING*/
    public void indexContacts(final Context mContext, final boolean onlyIfNeeded)
    {
        final SQLiteDatabase Db = ActivityEx.createDb(mContext);
        if(onlyIfNeeded)
        {
            try {
                String qry = "SELECT * FROM tmp_contacts";
                Cursor cursor = Db.rawQuery(qry, null);
                try {
                    // Returning inside the try still runs the finally, which closes the cursor.
                    if (cursor != null && cursor.getCount() > 0) return;
                }finally {
                    if(cursor != null) cursor.close();
                }
            } catch (Exception e) {e.printStackTrace();}
        }
        new AsyncTask<Void, Void, Void>() {
            // Set only when the contacts provider query itself throws. It stops the finally block
            // from replacing the live tables, so they keep their previous content.
            private boolean contactsQueryFailed = false;
            @Override
            protected Void doInBackground(Void... voids) {
                // Check-and-set under the class lock. A request that finds a run in progress calls
                // finalizeService and returns, and onPostExecute calls it again.
                synchronized (Service_Indexing.class) {
                if (CONTACTS_INDEXING)
                {
                    finalizeService(mContext);
                    return null;
                }
                CONTACTS_INDEXING = true;
                }
                LogHelper.log(currentInstanceID + "CONTACTS_INDEXING:Start", "Service_Indexing");
                try {
                    // Clears the staging tables so that rows from an interrupted earlier run are
                    // not copied into the live tables.
                    Db.delete("tmp_contacts_tmp", "", null);
                    Db.delete("tmp_contact_numbers_tmp", "", null);

                    // Fills only the staging tables. The live tables are untouched until the
                    // finally block.
                    searchAllContacts();

                    CONTACTS_INDEXING = false;
                } catch (Exception e) {
                    CONTACTS_INDEXING = false;
                    Log.e("indexContacts", e.toString());
                } finally {
                    // move the freshly built temp tables into the live contact tables
                    if (!contactsQueryFailed) try {
                        Db.delete("tmp_contacts", "", null);
                        Db.delete("tmp_contact_numbers", "", null);
                        // SELECT * copies columns by position, so each staging table must have the
                        // same columns, in the same order, as its live table.
                        Db.execSQL("INSERT INTO tmp_contacts SELECT * FROM tmp_contacts_tmp");
                        Db.execSQL("INSERT INTO tmp_contact_numbers SELECT * FROM tmp_contact_numbers_tmp");
                        Db.delete("tmp_contacts_tmp", "", null);
                        Db.delete("tmp_contact_numbers_tmp", "", null);
                    } catch (Exception e) {}
                    // Cleared again here because the finally runs after both the normal path and
                    // the catch.
                    CONTACTS_INDEXING = false;
                }
                LogHelper.log(currentInstanceID + "CONTACTS_INDEXING:Finish", "Service_Indexing");
                return null;
            }

            private void searchAllContacts()
            {
                Cursor people = null;
                try {
                    ArrayList<String> keys = new ArrayList<String>();
                    try {
                        people = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
                    }catch (Exception ex){
                        ex.printStackTrace();
                        // Only a thrown query sets the failure flag. A null cursor inserts nothing
                        // and leaves the flag false, so the swap then copies empty staging tables
                        // over the live ones.
                        contactsQueryFailed = true;
                        return;
                    }
                    if (people != null)
                    try {
                            if (people.getCount() > 0)
                                while (people.moveToNext()) {
                                    String contact_id = people.getString(people.getColumnIndex(ContactsContract.Contacts._ID));
                                    Cursor phones = null;
                                    try {
                                        phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{contact_id}, null);
                                        if ((phones != null) && (phones.getCount() > 0)) {
                                            String lookup_key = people.getString(people.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                                            String display_name = people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                                            ContentValues cdata = new ContentValues();
                                            cdata.put("CONTACT_ID", contact_id);
                                            cdata.put("TYPE", "C");
                                            cdata.put("LOOKUP_KEY", lookup_key);
                                            cdata.put("DISPLAY_NAME", display_name);
                                            Db.insert("tmp_contacts_tmp", "ID", cdata);
                                            // Cleared for each contact, so duplicates are removed
                                            // only within one contact's numbers and never across
                                            // contacts.
                                            keys.clear();
                                            while (phones.moveToNext())
                                            {
                                                String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                phoneNumber = PhoneNumberCleaner.format(phoneNumber);
                                                int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                                String customType = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                                String phoneTypeLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type, customType);
                                                // An empty type label is stored as "Mobile".
                                                phoneTypeLabel = phoneTypeLabel.equals("") ? "Mobile" : phoneTypeLabel;

                                                String accType = phones.getString(phones.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE));
                                                if (accType == null) accType = "";

                                                // The duplicate key joins the cleaned number and the
                                                // account type. Number 123 in account type A and in
                                                // account type B gives two rows; 123 twice in A
                                                // gives one.
                                                String chk = phoneNumber + accType;
                                                int index = keys.indexOf(chk);
                                                if (index >= 0) continue;

                                                String photo_uri = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                                                String photo_thumbnail_uri = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                                                ContentValues enum_num = new ContentValues();
                                                // CID holds the _ID of the provider's phone data
                                                // row, not an ID from the local tables.
                                                enum_num.put("CID", phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)));
                                                enum_num.put("CONTACT_ID", contact_id);
                                                enum_num.put("NUMBER", phoneNumber);
                                                enum_num.put("TYPE", phoneTypeLabel);
                                                enum_num.put("PHOTO_URI", photo_uri);
                                                enum_num.put("PHOTO_THUMBNAIL_URI", photo_thumbnail_uri);
                                                enum_num.put("ACCOUNT_TYPE", accType);
                                                enum_num.put("ACCOUNT_NAME", phones.getString(phones.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)));
                                                Db.insert("tmp_contact_numbers_tmp", "ID", enum_num);
                                                keys.add(chk);
                                            }
                                        }
                                    } finally {
                                        if(phones != null) phones.close();
                                    }
                                }
                        } finally {
                        if(people != null) people.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Deprecated
            private void searchContactsBy(boolean whatsAppOnly)
            {
                Cursor contacts = null;
                try {
                    ArrayList<String> keys = new ArrayList<String>();
                    ArrayList<String> numbers = new ArrayList<String>();
                    // Fixed text is concatenated into the selection, while the per-contact query
                    // below passes the same string as a bound argument.
                    String selection = ContactsContract.RawContacts.ACCOUNT_TYPE + (whatsAppOnly ? "=" : "<>") + "'" + "com.whatsapp" + "' ";

                    try {
                        contacts = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, selection, null, ContactsContract.Contacts.DISPLAY_NAME);
                    }catch (Exception ex){
                        Log.e("searchContactsBy", ex.toString());
                        return;
                    }
                    if (contacts != null)
                    try {
                        if (contacts.getCount() > 0)
                            while (contacts.moveToNext()) {
                                String contactId = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));

                                // keys holds contact IDs already handled. The outer cursor has one
                                // row per phone number, so a contact with three numbers would
                                // otherwise be processed three times.
                                int CID = keys.indexOf(contactId);
                                if (CID >= 0) continue;

                                Cursor people = null;
                                try {
                                    people = mContext.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
                                    if (people != null && people.getCount() > 0 && people.moveToFirst()) {
                                        Cursor phones = null;
                                        try {
                                            phones = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ? AND " + ContactsContract.RawContacts.ACCOUNT_TYPE + (whatsAppOnly ? "=" : "<>") + " ?", new String[]{contactId, "com.whatsapp"}, null);
                                            if (phones != null && phones.getCount() > 0) {
                                                ContentValues contactNameData = new ContentValues();
                                                contactNameData.put("CONTACT_ID", contactId);
                                                contactNameData.put("TYPE", "C");
                                                contactNameData.put("LOOKUP_KEY", people.getString(people.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY)));
                                                contactNameData.put("DISPLAY_NAME", people.getString(people.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));
                                                // SQLiteDatabase.insert returns the new row ID, or
                                                // -1 on failure, and that value is stored as CID on
                                                // every number row of this contact.
                                                CID = (int) Db.insert("tmp_contacts_tmp", "ID", contactNameData);
                                                numbers.clear();
                                                while (phones.moveToNext()) {
                                                    String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                                    phoneNumber = PhoneNumberCleaner.format(phoneNumber);
                                                    int type = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                                    String customType = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LABEL));
                                                    String phoneTypeLabel = (String) ContactsContract.CommonDataKinds.Phone.getTypeLabel(mContext.getResources(), type, customType);
                                                    phoneTypeLabel = phoneTypeLabel.equals("") ? "Mobile" : phoneTypeLabel;

                                                    // Here duplicates are checked by cleaned number
                                                    // alone within one contact, with no account type in
                                                    // the key.
                                                    int index = numbers.indexOf(phoneNumber);
                                                    if (index >= 0) continue;

                                                    String photo_uri = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                                                    String photo_thumbnail_uri = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                                                    ContentValues enum_num = new ContentValues();
                                                    enum_num.put("CID", CID);
                                                    enum_num.put("CONTACT_ID", contactId);
                                                    enum_num.put("NUMBER", phoneNumber);
                                                    enum_num.put("TYPE", phoneTypeLabel);
                                                    enum_num.put("PHOTO_URI", photo_uri);
                                                    enum_num.put("PHOTO_THUMBNAIL_URI", photo_thumbnail_uri);
                                                    enum_num.put("ACCOUNT_TYPE", phones.getString(phones.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)));
                                                    enum_num.put("ACCOUNT_NAME", phones.getString(phones.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)));
                                                    Db.insert("tmp_contact_numbers_tmp", "ID", enum_num);
                                                    numbers.add(phoneNumber);
                                                }
                                            }
                                        } finally {
                                            if (phones != null) phones.close();
                                        }
                                    }
                                } finally {
                                    if (people != null) people.close();
                                }

                                // Recorded even when the contact produced no rows, so its later
                                // phone rows in the outer cursor are skipped.
                                keys.add(contactId);
                            }
                    } finally {
                        contacts.close();
                    }
                } catch (Exception e) {
                    Log.e("searchContactsBy", e.toString());
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs on the main thread after every doInBackground return, including the early
                // return when another run is active.
                finalizeService(mContext);
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*CALL LOGS*/
    public void indexCallLog(){
        try {
            CALLOG_INDEXING = true;
            new CallLogIndex(this, new Runnable(){
                @Override
                public void run() {
                    try{
                        CALLOG_INDEXING = false;
                        finalizeService(context);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).process();
        }catch (Exception e){
            CALLOG_INDEXING = false;
            e.printStackTrace();
        }
    }
    /**
     * For each active contact profile, reads calls since the profile's stored read time, updates
     * the profile's last-call time and read time, and, if enabled, writes one MyLogs entry per
     * call. The Context is held through a WeakReference, and onComplete runs on the main thread
     * when the task ends.
     */
    public static class CallLogIndex extends AsyncTask<Void, Void, Void>{
        private final SQLiteDatabase Db;
        private final WeakReference<Context> mContext;
        private Runnable mRunnable;
        public CallLogIndex(final Context context, Runnable onComplete)
        {
            mContext = new WeakReference<>(context);
            mRunnable = onComplete;
            // The referent cannot be cleared yet because the constructor's context argument still
            // holds it strongly, so get() returns that context here.
            Db = ActivityEx.createDb(mContext.get());
        }
        public void process()
        {

            // Runs on the thread pool so it can run alongside the apps and contacts tasks.
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... params) {
            Table_ContactProfile profile;
            try {
                ArrayList<Table_ContactProfile> profiles = Table_ContactProfile.getActive(Db);
                // With no active profiles the task ends early, but onPostExecute still runs the
                // callback.
                if(profiles == null || profiles.size() == 0) return null;
                for (int i = 0; i < profiles.size(); i++)
                {
                    profile = profiles.get(i);
                    // Each profile has its own try, so an exception on one profile skips only that
                    // profile's save.
                    try {

                    String CONTACT_NAME = profile.getField("contact_name");
                    // Cleaned with the same formatter as the contact numbers, so the stored number
                    // matches how contacts are indexed.
                    String CONTACT_NUMBER = PhoneNumberCleaner.format(profile.getField("contact_number"));

                    Cursor cursor = null;
                    java.util.Date lastCallTime = null;
                    long readTime = 0;

                    String CALL_LAST_TIME = profile.getField("call_last_time");
                    if (!TextUtils.isEmpty(CALL_LAST_TIME))
                        lastCallTime = DateUtils.getDateTime(CALL_LAST_TIME);

                    int SAVE_CALL_LOGS_LIMIT = profile.getFieldInt("save_call_logs_limit");
                    long CALL_LOG_READ_TIME = profile.getFieldLong("call_log_read_time");
                    // readTime starts from the stored read time, not the look-back value computed
                    // below. If a profile's first run finds no calls, 0 is saved again and the
                    // next run repeats the look-back window.
                    readTime = CALL_LOG_READ_TIME;

                    // A stored read time of 0 means the profile was never read. The query then
                    // starts from the DateUtils time for the negated limit in unit "D"; a limit of
                    // 7 passes -7.
                    if (CALL_LOG_READ_TIME == 0)
                        CALL_LOG_READ_TIME = DateUtils.getDateTime(SAVE_CALL_LOGS_LIMIT * -1, "D").getTime();

                    // Old log entries for this number are trimmed by the limit before new ones are
                    // added.
                    Table_MyLogs.deleteOldLogs(Db, CONTACT_NUMBER, SAVE_CALL_LOGS_LIMIT);

                    // Saving needs both the "T" flag and a positive limit. With a limit of 0 only
                    // the profile's time fields are updated.
                    boolean SAVE_CALL_LOGS = TextUtils.equals("T", profile.getField("save_call_logs")) && SAVE_CALL_LOGS_LIMIT > 0;

                    try {
                        cursor = Phone_CallLogSearch.getCallLogCursorByNumber(mContext.get(), CONTACT_NUMBER, CALL_LOG_READ_TIME, true);
                        if ((cursor != null) && (cursor.getCount() > 0))
                        {
                            while (cursor.moveToNext())
                            {
                                long date = cursor.getLong(cursor.getColumnIndex(CallLog.Calls.DATE));
                                // Tracks the newest call date seen. Starting from a stored 0,
                                // calls dated 500 and 800 leave readTime at 800, and that becomes
                                // the next run's starting point.
                                readTime = Math.max(readTime, date);
                                Date d = new Date(date);
                                // Keeps the latest call time, starting from the stored value, so
                                // an older call never replaces a newer stored time.
                                if ((lastCallTime == null) || (lastCallTime.before(d))) lastCallTime = d;
                                if (SAVE_CALL_LOGS)
                                {
                                    // Called just before the new record is saved, with the same
                                    // number and timestamp string that the record gets as
                                    // TRN_DATE.
                                    Table_MyLogs.deleteSimilar(Db, CONTACT_NUMBER, DateUtils.getDateTimeStr(d));
                                    int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
                                    String typeStr;
                                    // Call types not listed here are recorded as "Incoming Call".
                                    switch (type) {
                                        case CallLog.Calls.INCOMING_TYPE: typeStr = "Incoming Call"; break;
                                        case CallLog.Calls.OUTGOING_TYPE: typeStr = "Outgoing Call"; break;
                                        case CallLog.Calls.MISSED_TYPE: typeStr = "Missed Call"; break;
                                        case CallLog.Calls.VOICEMAIL_TYPE: typeStr = "Voicemails Call"; break;
                                        case CallLog.Calls.REJECTED_TYPE: typeStr = "Rejected Call"; break;
                                        case CallLog.Calls.BLOCKED_TYPE: typeStr = "Blocked Call"; break;
                                        default: typeStr = "Incoming Call"; break;
                                    }
                                    // The log record is written through ActivityEx.Db, not the Db
                                    // field this task opened.
                                    MyLogs logs = new MyLogs(mContext.get(), ActivityEx.Db);
                                    // Clears the record before filling it, so no field carries
                                    // over from an earlier call.
                                    logs.record.clear();
                                    logs.record.PTYPE = "CALL";
                                    logs.record.TRN_TYPE = "CALL";
                                    // The log title is the cleaned number, a dash, then the
                                    // profile's contact name.
                                    logs.record.TRN_NAME = CONTACT_NUMBER + " - " + CONTACT_NAME;
                                    logs.record.TRN_DESC = typeStr + " on " + DateUtils.getLocalDateTime(d);
                                    logs.record.PID = profile.getFieldInt("contact_id");
                                    logs.record.TRN_DATE = DateUtils.getDateTimeStr(d);
                                    logs.record.ENTRY_TIME = DateUtils.getDateTimeStr(d);
                                    logs.record.LAST_TIME = DateUtils.getDateTimeStr(d);
                                    logs.record.LAST_VIEW = "";
                                    logs.save();
                                }
                            }
                        }
                    } finally {
                        if (cursor != null) cursor.close();
                    }
                    // The last-call time is written only when one is known. The read time is
                    // always written, and it stays unchanged when no newer calls were found.
                    if (lastCallTime != null) profile.setField("call_last_time", DateUtils.getDateTimeStr(lastCallTime));
                    profile.setFieldLong("call_log_read_time", readTime);
                    profile.save(Db);
                    } catch (Exception e) {e.printStackTrace();}
                }
            }catch (Exception e){e.printStackTrace();}
            return null;
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after every doInBackground return, since every exception
            // there is caught. This is how indexCallLog clears its flag and calls finalizeService.
            if(mRunnable != null) mRunnable.run();
            super.onPostExecute(aVoid);
        }
    }
}
