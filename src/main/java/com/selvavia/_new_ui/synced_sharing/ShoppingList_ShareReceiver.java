/*
 * Fetches shopping lists that other users have shared with this phone number, stores them locally,
 * and raises a notification that opens them. handleReception starts a GetShoppingListFromServer
 * task. Its background step calls validateAShoppingListAndSave for each list in the server reply
 * and then reports the saved global ids back to the server. The results reach the main thread
 * through the AfterReceived callback, which builds the notification. A list whose local copy is in
 * state "P" or "D" and which arrives in a newer version is not merged: its JSON is parked in a
 * "pr_<global id>.json" file and its shared row is marked "U".
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.custom_classes.Notification;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingItems;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.firebase.Firebase_MessagingService;
import main.java.com.selvavia._new_ui.module_shopping.Activity_ShoppingView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShoppingList_ShareReceiver {
    public static void handleReception(Context mContext, SQLiteDatabase Db, final String title, final String notification_body, Bundle payload) {
        final String bodyInfo = payload.getString("body_info");
        // The normalised number is what the background request sends as its "number" parameter,
        // both to fetch pending lists and to report them as downloaded.
        String number = Settings.getString(mContext, Db, "P_PHONE", "");
        number = PhoneNumberCleaner.format(number);

        GetShoppingListFromServer reqUpdate =
                new GetShoppingListFromServer(mContext, Db);

        reqUpdate.run(number, new AfterReceived() {
            @Override
            public void onReceived(int[] ids) {
                try {
                    // Nothing arrived in this batch, so no notification is shown.
                    if(ids == null || ids.length == 0)
                        return;

                    // The static counter gives each notification its own id. That id is also the
                    // PendingIntent request code, so a later notification does not overwrite an
                    // earlier one's extras through FLAG_UPDATE_CURRENT.
                    int NOTIFY_ID = Firebase_MessagingService.MSG_NOTIFICATION_ID;
                    Firebase_MessagingService.MSG_NOTIFICATION_ID++;
                    Intent myIntent = new Intent(mContext, Activity_ShoppingView.class);
                    myIntent.putExtra("NID", NOTIFY_ID);
                    myIntent.putExtra("ID", 0);
                    // The activity receives every global id of this batch, and a list that failed
                    // to save appears here as 0.
                    myIntent.putExtra("global_ids", ids);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
                            NOTIFY_ID,
                            myIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

                    final String NC_ID = Notification.createANotificationChannelHigh(mContext,
                            "sync_v3",
                            "Sync & Share");

                    Firebase_MessagingService.showANotification(mContext, Db,
                            title, notification_body, bodyInfo, null, NOTIFY_ID, pendingIntent, NC_ID);
                }
                catch (Exception ex) {ex.printStackTrace();}
            }

            // Errors are dropped, including the "Unknown Error" reported when the server had no
            // pending lists, so no notification appears in those cases.
            @Override
            public void onError(String error) {}
        });
    }

    /**
     * Imports one shared list from its JSON form and returns its global id, or 0 when a required
     * field is missing or a database step fails. If a shared row with this global id exists, the
     * local list keeps its id and its items are replaced; otherwise a new list and a new shared
     * row are created. Example: a row with DATA_VERSION 3 and ISSENT "P" receiving version 4
     * becomes "U" and the payload is only saved to disk, while receiving version 3 falls through
     * and overwrites the local list.
     */
    public static int validateAShoppingListAndSave(Context mContext, SQLiteDatabase mDB, JSONObject item) {
        try
        {
            int global_id = item.getInt("global_id");
            int version = item.getInt("data_version");

            int shopping_list_id = 0;
            int updateId = 0;

            Table_SharedShoppingList sharedList = new Table_SharedShoppingList(mContext, mDB);
            if(sharedList.getByGID(global_id)){
                updateId = sharedList.ID;
                shopping_list_id = sharedList.SHOPPING_ID;

                // Only lists in state "P" or "D" are held back. Any other state, or a version that
                // is not newer, falls through to the full import below.
                if(TextUtils.equals("P", sharedList.ISSENT) || TextUtils.equals("D", sharedList.ISSENT))
                {
                    // received a newer version, update its db status and keep the payload on disk
                    if(sharedList.DATA_VERSION < version) {
                        sharedList.ISSENT = "U";
                        sharedList.set();

                        // The file name is keyed on the global id, so a later newer payload for
                        // the same list replaces this one, and a successful full import below
                        // deletes it.
                        File f = new File(mContext.getFilesDir(), "pr_" + global_id + ".json");
                        Log.write(f, item.toString());

                        return global_id;
                    }
                }
            }

            // A zero shopping_list_id leaves the list unopened, so save inserts a new row and
            // getID returns the new id.
            Table_ShoppingList shoppingList = new Table_ShoppingList();
            if(shopping_list_id > 0)
                shoppingList.open(shopping_list_id, mDB);

            // The list, its items and the shared row are written in one transaction, so a JSON
            // error partway through does not leave a half-written list.
            mDB.execSQL("BEGIN TRANSACTION");
            shoppingList.setFieldListName(item.getString("list_name"));
            shoppingList.setFieldListDate(item.getString("list_date"));
            // list_notes is the only field here with a default. Every other getString and getInt
            // throws when its key is missing, which sends control to the rollback.
            shoppingList.setFieldListNotes(item.has("list_notes") ? item.getString("list_notes") : "");
            shoppingList.setFieldShoppingStatus(item.getString("shopping_status"));
            shoppingList.setFieldShoppingDate(item.getString("shopping_date"));
            shoppingList.setFieldShoppingOrder(item.getInt("shopping_order"));
            shoppingList.save(mContext, mDB, false);
            int saved_list_id = shoppingList.getID();

            // save shopping list items
            if(shopping_list_id > 0)
                Table_ShoppingListItems.deleteAll(mDB,shopping_list_id);

            // The incoming array becomes the whole item set, because any earlier items of an
            // existing list were deleted just above.
            JSONArray shopping_items = item.getJSONArray("shopping_items");
            if(shopping_items != null){
                for(int a=0; a < shopping_items.length(); a++){
                    JSONObject shopping_item = shopping_items.getJSONObject(a);
                    Table_ShoppingListItems list_item = new Table_ShoppingListItems();
                    list_item.setID(0);
                    list_item.setFieldShoppingId(saved_list_id);
                    // Each item is stored by the id that getOrSaveItem returns for its name, not
                    // by the name itself.
                    list_item.setFieldItemId(Table_ShoppingItems.getOrSaveItem(mDB, shopping_item.getString("item_name")));
                    list_item.setFieldQty(shopping_item.getDouble("qty"));
                    list_item.setFieldRate(shopping_item.getDouble("rate"));
                    list_item.setFieldItemDate(shopping_item.getString("item_date"));
                    list_item.setFieldItemStatus(shopping_item.getString("item_status"));
                    list_item.setFieldItemRemark( shopping_item.getString("item_remark"));
                    list_item.setFieldItemColor(shopping_item.getInt("item_color"));
                    list_item.setFieldItemOrder(shopping_item.getInt("item_order"));
                    list_item.setFieldItemEdited(shopping_item.getInt("item_edited"));
                    list_item.save(mContext, mDB, false);
                }
            }

            // updateId is set only when a shared row was found. In that case the row becomes "R"
            // with the new version; otherwise a new row is inserted with the sender details, and
            // send_only is stored as true only for the exact string "T".
            if(updateId > 0)
            {
                sharedList.ISSENT = "R";
                sharedList.DATA_VERSION = version;
                sharedList.set();
            }
            else
            {
                sharedList.set(saved_list_id, global_id,
                        item.getString("sent_by"),
                        item.getString("sent_by_name"),
                        item.getString("sent_on"),
                        item.getString("last_sent_by"),
                        item.getString("last_sent_by_name"),
                        item.getString("last_sent"),
                        TextUtils.equals("T", item.getString("send_only")),
                        "R",
                        version
                );
            }

            // A payload parked earlier for this list is removed once the full import has been
            // written.
            File f = new File(mContext.getFilesDir(), "pr_" + global_id + ".json");
            if(f.exists())
                f.delete();

            mDB.execSQL("COMMIT");

            return global_id;
        }
        catch (Exception e)
        {
            // Exceptions thrown before the BEGIN, such as a missing global_id, also land here, so
            // the rollback runs only when the database reports an open transaction.
            if (mDB.inTransaction()) mDB.execSQL("ROLLBACK");
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Downloads the pending lists for one number off the main thread and hands the saved ids to an
     * AfterReceived callback in onPostExecute. The context is held weakly, so mContextRef.get()
     * may yield null once the context has been collected.
     */
    public static class GetShoppingListFromServer extends AsyncTask<Void, Void, Void> {
        private final WeakReference<Context> mContextRef;
        private final SQLiteDatabase Db;
        private String mError = "";
        private AfterReceived mAfterReceived;
        private String number;
        /**
         * Stays null unless the server reports a positive count; onPostExecute turns null into an
         * "Unknown Error" callback.
         */
        private int[] result;

        public GetShoppingListFromServer(Context context, SQLiteDatabase mDB){
            mContextRef = new WeakReference<>(context);
            Db = mDB;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            mError = "";
            String resp;
            JSONObject jsonObject;

            try{
                Http.Params p = Http.getParams();
                p.add("action", "shopping_list");
                p.add("subAction", "getPendingFor");
                p.add("number", number);
                resp = Http.fetchStr(p.toString());
                jsonObject = Http.getJSON(resp);

                // Two failure cases set mError: a reply that cannot be parsed, and a reply whose
                // "status" is absent or is not "success".
                if (jsonObject == null) {
                    mError = "Invalid Response From Server";
                }
                else if(!jsonObject.has("status") || !TextUtils.equals(jsonObject.getString("status"), "success")) {
                    mError = "Error: Invalid Response";
                }
                else
                {
                    jsonObject = jsonObject.getJSONObject("data");

                    int count = jsonObject.getInt("count");
                    // A count of zero leaves result null, so the caller gets "Unknown Error"
                    // rather than an empty array.
                    if(count > 0)
                    {
                        JSONArray items = jsonObject.getJSONArray("data");
                        // The array is sized from the data array, not from count, so every
                        // returned entry gets a slot.
                        result = new int[items.length()];

                        String global_ids = "";

                        for(int x=0; x < items.length(); x++)
                        {
                            jsonObject = items.getJSONObject(x);

                            // A failed import returns 0, and that 0 is still stored and sent to
                            // the server in the id list.
                            int global_id = validateAShoppingListAndSave(mContextRef.get(), Db, jsonObject);
                            result[x] = global_id;

                            // Builds a comma-separated list of quoted ids; for ids 12 and 15 the
                            // string becomes "'12','15'".
                            global_ids += (TextUtils.isEmpty(global_ids) ? "":",") + "'" + global_id + "'";
                        }

                        // Reports the processed ids with "updatePendingFor". Its reply is ignored,
                        // and a failure here does not change result.
                        updateDownloaded(global_ids);
                    }
                }
            }
            catch (Exception ex)
            {
                // Any exception, including a network failure, is only logged and mError stays
                // empty. onPostExecute then reports whatever result holds: null, or a partly
                // filled array whose unset slots are 0.
                Log.d("MobileValidator.bg", ex.toString());
            }

            return null;
        }

        private void updateDownloaded(String global_ids) {
            try{
                Http.Params p = Http.getParams();
                p.add("action", "shopping_list");
                p.add("subAction", "updatePendingFor");
                p.add("number", number);
                p.add("ids", global_ids);
                Http.fetchStr(p.toString());
            }
            catch (Exception e){e.printStackTrace();}
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(mAfterReceived != null)
            {
                // The error text is checked first, and onReceived fires only with a non-null
                // result.
                if(!TextUtils.isEmpty(mError))
                {
                    mAfterReceived.onError(mError);
                }
                else
                {
                    if(result == null)
                    {
                        mAfterReceived.onError("Unknown Error");
                    }
                    else
                    {
                        mAfterReceived.onReceived(result);
                    }
                }
            }
        }

        /**
         * number and the callback must be set before execution, because doInBackground reads
         * number and onPostExecute reads the callback. Each call uses a new single-thread
         * executor, and shutdown only stops it from accepting more work, so the submitted task
         * still runs. An AsyncTask executes once, so each fetch needs a new instance.
         */
        public void run(String number, AfterReceived mAfterReceived) {
            this.number = number;
            this.mAfterReceived = mAfterReceived;

            //noinspection deprecation
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor);
            executor.shutdown();
        }
    }

    /**
     * Result callback for GetShoppingListFromServer. When a callback was supplied, exactly one of
     * its methods is called per run.
     */
    public interface AfterReceived{
        void onReceived(int[] global_ids);
        void onError(String error);
    }
}
