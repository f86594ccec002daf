/*
 * Sends shopping list snapshots to the server one at a time. processAllPending loads the pending
 * share rows and installs a listener. processOneBy copies the head row's ids into SHOPPING_ID and
 * SHARE_ID, has generateJSONFor write the file, and calls upload. ShareAsync posts that file in
 * the background and sets mError. onPostExecute then calls mAfterUpdate, which marks the row 'S'
 * and moves on to the next head. The ids, mJSONFile, mError and mAfterUpdate are per-instance
 * fields that each step overwrites, so one instance carries one upload at a time.
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.alarm_manager.NetworkChangeReceiver;
import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingList;
import main.java.com.selvavia._new_ui.database.Table_SharedShoppingListContacts;
import main.java.com.selvavia._new_ui.database.Table_ShoppingList;
import main.java.com.selvavia._new_ui.database.Table_ShoppingListItems;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds a JSON snapshot of one shared shopping list with its items and selected contacts, in the
 * form ShoppingList_ShareReceiver reads on the other phone. It writes the snapshot to the external
 * cache and uploads it as a multipart request.
 */
public class ShoppingList_Share {
    /**
     * Tag for the Log.d call when the upload throws.
     */
    private static final String TAG = ShoppingList_Share.class.getSimpleName();
    /**
     * Called from ShareAsync.onPostExecute on the main thread; setListener replaces it, so only
     * the latest listener is told.
     */
    private AfterUpdate mAfterUpdate;

    public interface AfterUpdate {
        void onSuccess(int GLOBAL_ID);

        void onError(String reason);
    }

    /**
     * Empty means success. It is cleared in onPreExecute, filled by doInBackground on failure, and
     * read in onPostExecute to choose between onSuccess and onError.
     */
    private String mError = "";
    /**
     * The local list id and the share row id that generateJSONFor and ShareAsync work on;
     * processOneBy overwrites both for each pending row.
     */
    private int SHOPPING_ID = 0;
    private int SHARE_ID = 0;

    /**
     * Set by generateJSONFor and posted by ShareAsync, so generateJSONFor must succeed before
     * upload is called.
     */
    private File mJSONFile;
    private ProgressDialog mDialog;
    /**
     * Queue of share rows; index 0 is the one being uploaded.
     */
    private ArrayList<Table_SharedShoppingList> pendingLists;

    public ShoppingList_Share() {

    }

    /**
     * For a single share, a caller can set the ids here, then call generateJSONFor, setListener
     * and upload directly.
     */
    public ShoppingList_Share(int SHOPPING_ID, int SHARE_ID) {
        this.SHOPPING_ID = SHOPPING_ID;
        this.SHARE_ID = SHARE_ID;
    }

    /**
     * Uploads pending shares one at a time. The head of pendingLists is sent, and the next starts
     * only from onSuccess, so uploads never overlap. The first error stops the chain. With nothing
     * pending, onSuccess(0) is called before returning.
     */
    public void processAllPending(final Context context, final SQLiteDatabase Db, final boolean
            isProgress, final AfterUpdate onFinish) {
        try {
            if (isProgress) {
                mDialog = new ProgressDialog(context);
                mDialog.setTitle("Sending Shopping List...");
                mDialog.setIndeterminate(true);
                mDialog.show();
            }

            final Table_SharedShoppingList mSharedList = new Table_SharedShoppingList(context, Db);
            // Rows returned by getAll(true); null and an empty list are both treated as nothing to
            // send.
            pendingLists = mSharedList.getAll(true);
            if (pendingLists == null || pendingLists.size() == 0) {
                if (isProgress && mDialog != null && mDialog.isShowing())
                    mDialog.dismiss();
                if (onFinish != null) onFinish.onSuccess(0);
                return;
            }

            // The listener reads the SHARE_ID field when the callback runs, which by then holds
            // the id of the head row processOneBy just sent.
            setListener(new AfterUpdate() {
                @Override
                public void onSuccess(int global_id) {
                    // Only a row still marked P, or without a global id, is switched to S and
                    // given the server's id.
                    if (mSharedList.get(SHARE_ID) && (TextUtils.equals(mSharedList.ISSENT, "P") ||
                            mSharedList.GLOBAL_ID == 0)) {
                        mSharedList.ISSENT = "S";
                        mSharedList.GLOBAL_ID = global_id;
                        // Saves the 'S' state and the server's id to the share row.
                        mSharedList.set();
                    }

                    // The head is removed only while more remain. For the last item the dialog
                    // closes and onFinish receives that item's global id.
                    if (pendingLists != null && pendingLists.size() > 1) {
                        pendingLists.remove(0);
                        processOneBy(context, Db);
                    } else {
                        if (isProgress && mDialog != null && mDialog.isShowing())
                            mDialog.dismiss();
                        if (onFinish != null) onFinish.onSuccess(global_id);
                    }
                }

                @Override
                public void onError(String reason) {
                    // The message is shown only when a progress dialog was on screen; onFinish
                    // is told either way.
                    if (isProgress && mDialog != null && mDialog.isShowing()) {
                        mDialog.dismiss();
                        MsgHelper.showMessage(context, reason);
                    }
                    if (onFinish != null) onFinish.onError(reason);
                }
            });

            // Starts the chain with the head; the rest are sent from onSuccess.
            processOneBy(context, Db);

        } catch (Exception e) {
            e.printStackTrace();
            if (onFinish != null) onFinish.onError(e.getMessage());
        }
    }

    private void processOneBy(Context context, SQLiteDatabase Db) {
        try {
            // The ids come from the head row, so any values given to the constructor are replaced.
            SHOPPING_ID = pendingLists.get(0).SHOPPING_ID;
            SHARE_ID = pendingLists.get(0).ID;

            // A failed snapshot ends the chain through onError without any upload.
            if (!generateJSONFor(context, Db)) {
                if (mAfterUpdate != null) mAfterUpdate.onError("Error: Could not prepare shopping list");
                return;
            }
            // Returns at once; the result arrives later through mAfterUpdate.
            upload();
        } catch (Exception e) {
            e.printStackTrace();
            if (mAfterUpdate != null) mAfterUpdate.onError(e.getMessage());
        }
    }

    /**
     * Returns false when SHOPPING_ID has no list or any step throws. On success mJSONFile points
     * at the written file, e.g. shop12_1700000000000.json.
     */
    public boolean generateJSONFor(Context context, SQLiteDatabase Db) {
        try {
            Table_SharedShoppingList mSharedList = new Table_SharedShoppingList(context, Db);
            Table_SharedShoppingListContacts mSharedContacts = new Table_SharedShoppingListContacts(context, Db);
            Table_ShoppingList mShoppingList = new Table_ShoppingList();
            // A missing list stops here, before the share row is read.
            if (!mShoppingList.open(SHOPPING_ID, Db)) return false;

            mSharedList.get(SHARE_ID);

            JSONObject json = new JSONObject();
            // The sender fields come from the latest send, with the number run through
            // PhoneNumberCleaner.format.
            json.put("sent_by", PhoneNumberCleaner.format(mSharedList.LAST_SENT_BY));
            json.put("sent_by_name", mSharedList.LAST_SENT_BY_NAME);
            json.put("sent_on", mSharedList.LAST_SENT);
            json.put("send_only", mSharedList.SEND_ONLY ? "T" : "F");
            json.put("data_version", mSharedList.DATA_VERSION);
            json.put("global_id", mSharedList.GLOBAL_ID);
            // The sender's own local list id travels together with global_id.
            json.put("id", SHOPPING_ID);

            json.put("list_name", mShoppingList.getFieldListName());
            json.put("list_date", mShoppingList.getFieldListDate());
            json.put("list_notes", mShoppingList.getFieldListNotes());
            json.put("shopping_status", mShoppingList.getFieldShoppingStatus());
            json.put("shopping_date", mShoppingList.getFieldShoppingDate());
            json.put("shopping_order", mShoppingList.getFieldShoppingOrder());

            JSONArray jaItems = new JSONArray();
            ArrayList<Table_ShoppingListItems> alItems = Table_ShoppingListItems.getAll(Db, SHOPPING_ID);
            if (alItems != null) {
                for (Table_ShoppingListItems mItem : alItems) {
                    JSONObject jItem = new JSONObject();
                    // Items travel by name; the receiver finds or adds the item by it.
                    jItem.put("item_name", mItem.getFieldExtra(Table_ShoppingListItems.EXTRA_FIELD_ITEM_NAME));
                    jItem.put("qty", mItem.getFieldQty());
                    jItem.put("rate", mItem.getFieldRate());
                    jItem.put("item_date", mItem.getFieldItemDate());
                    jItem.put("item_status", mItem.getFieldItemStatus());
                    jItem.put("item_remark", mItem.getFieldItemRemark());
                    jItem.put("item_color", mItem.getFieldItemColor());
                    jItem.put("item_order", mItem.getFieldItemOrder());
                    jItem.put("item_edited", mItem.getFieldItemEdited());
                    jaItems.put(jItem);
                }
            }
            json.put("shopping_items", jaItems);

            JSONArray jaContacts = new JSONArray();
            // Contacts are looked up by the share row id, not by the list id.
            ArrayList<Table_SharedShoppingListContacts> alContacts = mSharedContacts.getAll(SHARE_ID);
            if (alContacts != null) {
                for (Table_SharedShoppingListContacts mContact : alContacts) {
                    // Only contacts explicitly marked "F" are left out.
                    if (TextUtils.equals("F", mContact.SELECTED)) continue;
                    JSONObject jContact = new JSONObject();
                    jContact.put("name", mContact.DISPLAY_NAME);
                    jContact.put("number", mContact.NUMBER);
                    jContact.put("fcm_token", mContact.FCM_TOKEN);
                    jaContacts.put(jContact);
                }
            }
            json.put("contact_items", jaContacts);

            // The timestamp in the name gives each snapshot its own file.
            mJSONFile = new File(context.getExternalCacheDir(), "shop" + SHOPPING_ID + "_" +
                    System.currentTimeMillis() + ".json");
            if (mJSONFile.exists()) mJSONFile.delete();
            // Log.write stores the JSON text in the file that ShareAsync uploads.
            Log.write(mJSONFile, json.toString());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public ShoppingList_Share setListener(AfterUpdate afterUpdate) {
        this.mAfterUpdate = afterUpdate;
        return this;
    }

    public void upload() {
        // Each upload gets a new task; an AsyncTask can run only once.
        ShareAsync bg = new ShareAsync(this);
        // Ordering across uploads comes from the callback chain, not the executor.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        bg.executeOnExecutor(executor);
        // shutdown accepts no more work but lets the submitted task finish, after which the thread
        // ends.
        executor.shutdown();
    }

    private static class ShareAsync extends AsyncTask<Void, Void, Integer> {
        /**
         * The strong field keeps the ShoppingList_Share object alive until it has answered: its callers hold no reference to it.
         */
        final WeakReference<ShoppingList_Share> reference;
        final ShoppingList_Share share;

        ShareAsync(ShoppingList_Share instance) {
            reference = new WeakReference<>(instance);
            share = instance;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears a previous failure so that it cannot turn this result into an error.
            reference.get().mError = "";
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            JSONObject json;
            try {
                // Three parts are sent: the action, the subAction and the snapshot file.
                MultipartEntity entity = new MultipartEntity();
                entity.addPart("action", new StringBody("shopping_list"));
                entity.addPart("subAction", new StringBody("uploadjson"));
                entity.addPart("json_file", new FileBody(reference.get().mJSONFile));

                String data = Http.submitMultiData(entity, "");
                json = Http.getJSON(data);
                // A reply that is not JSON becomes the error text, e.g. "Error: <reply body>".
                if (json == null) {
                    reference.get().mError = "Error: " + data;
                    return 0;
                }

                // A reply with no status field counts as an error.
                String status = json.has("status") ? json.getString("status") : "error";
                if (TextUtils.equals(status, "success")) {
                    json = json.getJSONObject("data");
                    // For example, {"status":"success","data":{"global_id":42}} returns 42 with
                    // mError empty, so onSuccess(42) follows.
                    return json.getInt("global_id");
                } else if (TextUtils.equals(status, "removed")) {
                    // The list is no longer shared on the server: the local share row and its
                    // contacts go, and the caller gets onSuccess(0).
                    try {
                        // Both deletes use ActivityEx.Db. A failure here is only printed, so
                        // mError stays empty and the caller still gets onSuccess(0).
                        ActivityEx.Db.delete(Table_SharedShoppingList.TABLE, " ID=?",
                                new String[]{String.valueOf(reference.get().SHARE_ID)});
                        ActivityEx.Db.delete(Table_SharedShoppingListContacts.TABLE, " SHARE_ID=?",
                                new String[]{String.valueOf(reference.get().SHARE_ID)});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    reference.get().mError = "Error: Invalid Response";
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
                reference.get().mError = "Error: " + e.getMessage();
            }
            // Every path except success returns 0; whether that is reported as success or error
            // depends only on mError.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer globalId) {
            super.onPostExecute(globalId);
            try {
                // Runs on the main thread. With no listener set, the result is dropped.
                if (reference.get().mAfterUpdate != null) {
                    if (TextUtils.isEmpty(reference.get().mError))
                        reference.get().mAfterUpdate.onSuccess(globalId == null ? 0 : globalId);
                    else reference.get().mAfterUpdate.onError(reference.get().mError);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If a callback throws, the work is handed to NetworkChangeReceiver.process with
                // the application context.
                NetworkChangeReceiver.process(ActivityEx.appContext);
            }
        }

    }
}
