/*
 * Packs local scribbles that have pending shares into JSON cache files and uploads them one by one
 * as multipart HTTP posts, then stores the global id the server returns on each share row.
 * processAllPending loads the pending rows and installs an internal listener; processOneBy takes
 * the head of the list, generateJSONFor writes its file, and upload runs ShareAsync, whose
 * onPostExecute calls that listener, which marks the row and moves on to the next. The instance
 * fields SCRIBBLE_ID, SHARE_ID, mJSONFile and mError carry state between these steps, so
 * generateJSONFor must finish for the current ids before upload starts. The chain stops at the
 * first error.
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
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbleContacts;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.database.Table_Sheet;
import main.java.com.selvavia._new_ui.database.Table_SheetColumn;
import main.java.com.selvavia._new_ui.static_fx.MsgHelper;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class Scribble_Share {
    private static final String TAG = Scribble_Share.class.getSimpleName();

    /**
     * Ids of the scribble and share being processed, set by the constructor or by processOneBy;
     * generateJSONFor and the "removed" handling read them.
     */
    private int SCRIBBLE_ID = 0, SHARE_ID = 0;
    private AfterUpdate mAfterUpdate;

    /**
     * Written by generateJSONFor and sent by ShareAsync as the json_file part.
     */
    private File mJSONFile;
    /**
     * Empty means success: onPostExecute picks onSuccess or onError only from this.
     */
    private String mError = "";

    private ProgressDialog mDialog;

    //Resend all unsent
    private ArrayList<Table_SharedScribbles> pendingScribbles;


    public Scribble_Share() {
    }

    public Scribble_Share(int scribble_id, int share_id) {
        this.SCRIBBLE_ID = scribble_id;
        this.SHARE_ID = share_id;
    }


    /**
     * Sends every pending share in sequence, optionally behind an indeterminate progress dialog,
     * and reports once to afterUpdate: onSuccess with the last global id, or onError with the
     * first error.
     */
    public void processAllPending(Context context, SQLiteDatabase Db, boolean hasDialog, AfterUpdate afterUpdate) {
        try {
            if (hasDialog) {
                mDialog = new ProgressDialog(context);
                mDialog.setTitle("Sending scribble...");
                mDialog.setIndeterminate(true);
                mDialog.show();
            }

            Table_SharedScribbles mSharedScribble = new Table_SharedScribbles(context, Db);
            // Pending rows as returned by getAll(true); element 0 is always the one being
            // processed.
            pendingScribbles = mSharedScribble.getAll(true);

            // With nothing to send, the caller gets onSuccess(0) at once and no upload happens.
            if (pendingScribbles == null || pendingScribbles.size() == 0) {
                if (hasDialog && (mDialog != null && mDialog.isShowing())) mDialog.dismiss();
                if (afterUpdate != null) afterUpdate.onSuccess(0);
                return;
            }

            // Internal listener that advances the queue; the caller's afterUpdate is only told at
            // the end or on error.
            setListener(new AfterUpdate() {
                @Override
                public void onSuccess(int global_id) {
                    try {

                        // mSharedScribble is reused to reload the row for the just-sent SHARE_ID;
                        // it is marked "S" with the new global id only if still "P" or not yet
                        // given a global id.
                        if (mSharedScribble.get(SHARE_ID) && (TextUtils.equals(mSharedScribble.ISSENT, "P") || mSharedScribble.GLOBAL_ID == 0)) {
                            mSharedScribble.ISSENT = "S";
                            mSharedScribble.GLOBAL_ID = global_id;
                            mSharedScribble.set();
                        }

                        // The head was just uploaded; with 3 pending, two removals and two more
                        // uploads follow, and the third success goes to the caller with that
                        // share's global id.
                        if (pendingScribbles != null && pendingScribbles.size() > 1) {
                            pendingScribbles.remove(0);
                            processOneBy(context, Db);
                        } else {
                            if (hasDialog && (mDialog != null && mDialog.isShowing())) {
                                mDialog.dismiss();
                            }

                            if (afterUpdate != null) afterUpdate.onSuccess(global_id);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (afterUpdate != null) afterUpdate.onError(e.getMessage());
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // The message is shown only when a dialog was showing, but the caller's
                    // onError always runs, and no further share is processed.
                    if (hasDialog && (mDialog != null && mDialog.isShowing())) {
                        mDialog.dismiss();
                        MsgHelper.showMessage(context, errorMessage);
                    }


                    if (afterUpdate != null) {
                        afterUpdate.onError(errorMessage);
                    }
                }
            });

            processOneBy(context, Db);
        } catch (Exception e) {
            e.printStackTrace();
            if (afterUpdate != null) afterUpdate.onError(e.getMessage());
        }
    }

    /**
     * Loads the head share's ids into the fields generateJSONFor reads, then uploads; a failed
     * JSON build reports through mAfterUpdate instead of uploading.
     */
    private void processOneBy(Context context, SQLiteDatabase Db) {
        try {
            SCRIBBLE_ID = pendingScribbles.get(0).SCRIBBLE_ID;
            SHARE_ID = pendingScribbles.get(0).ID;

            if (generateJSONFor(context, Db)) {
                upload();
            } else if (mAfterUpdate != null) {
                mAfterUpdate.onError("Error: Unable to prepare scribble");
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mAfterUpdate != null) mAfterUpdate.onError(e.getMessage());
        }
    }


    /**
     * Returns true only after the JSON file is written; false when the scribble cannot be opened
     * or anything throws.
     */
    public boolean generateJSONFor(Context context, SQLiteDatabase Db) {
        try {
            Scribbles mScribbles = new Scribbles(context, Db, "S");
            Table_Sheet mSheetItems = new Table_Sheet(context, Db);
            Table_SheetColumn mSheetColumns = new Table_SheetColumn(context, Db);
            Table_SharedScribbles mShareScribble = new Table_SharedScribbles(context, Db);
            Table_SharedScribbleContacts mShareScribbleContacts = new Table_SharedScribbleContacts(context, Db);

            JSONObject jsonScribble = new JSONObject();
            if (mScribbles.openScribble(SCRIBBLE_ID)) {
                // The share row is loaded only for its sender, version and global-id fields; its
                // return value is not checked.
                mShareScribble.get(SHARE_ID);

                // The sender number is normalised with PhoneNumberCleaner, and send_only is
                // encoded as "T" or "F".
                jsonScribble.put("sent_by", PhoneNumberCleaner.format(mShareScribble.LAST_SENT_BY));
                jsonScribble.put("sent_by_name", mShareScribble.LAST_SENT_BY_NAME);
                jsonScribble.put("sent_on", mShareScribble.LAST_SENT);
                jsonScribble.put("send_only", (mShareScribble.SEND_ONLY ? "T" : "F"));
                jsonScribble.put("data_version", mShareScribble.DATA_VERSION);
                jsonScribble.put("global_id", mShareScribble.GLOBAL_ID);
                jsonScribble.put("id", SCRIBBLE_ID);


                jsonScribble.put("title", mScribbles.record().getAsString("TITLE"));
                jsonScribble.put("memo", mScribbles.record().getAsString("MEMO"));
                jsonScribble.put("category", mScribbles.record().getAsString("CATEGORY"));
                jsonScribble.put("metadata", mScribbles.record().getAsString("METADATA"));

                // Sheet rows and column definitions are attached only when METADATA equals this
                // marker string; other scribbles send title, memo, category and metadata alone.
                if (TextUtils.equals(mScribbles.record().getAsString("METADATA"), "xxxxx-sheet-meta-key-xxxxx")) {
                    JSONArray sheetItemsArray = new JSONArray();
                    JSONArray sheetColumnsArray = new JSONArray();

                    ArrayList<Table_Sheet> alSheetItems = mSheetItems.getAll(SCRIBBLE_ID);
                    if (alSheetItems != null) {
                        for (Table_Sheet sheetItem : alSheetItems) {
                            JSONObject itemObj = new JSONObject();
                            itemObj.put("col1", sheetItem.COL1);
                            itemObj.put("col2", sheetItem.COL2);
                            itemObj.put("col3", sheetItem.COL3);
                            itemObj.put("col_color", sheetItem.COL_COLOR);
                            itemObj.put("item_edited", sheetItem.ITEM_EDITED);

                            sheetItemsArray.put(itemObj);
                        }
                    }

                    ArrayList<Table_SheetColumn> alSheetColumns = mSheetColumns.getAll(SCRIBBLE_ID);
                    if (alSheetColumns != null) {
                        for (Table_SheetColumn column : alSheetColumns) {
                            JSONObject itemObj = new JSONObject();
                            itemObj.put("col_id", column.COL_ID);
                            itemObj.put("col_name", column.COL_NAME);
                            itemObj.put("col_type", column.COL_TYPE);
                            itemObj.put("col_width", column.COL_WIDTH);
                            itemObj.put("col_visible", column.COL_VISIBLE);
                            itemObj.put("ext_width", column.EXT_WIDTH);

                            sheetColumnsArray.put(itemObj);
                        }
                    }

                    jsonScribble.put("sheet_items", sheetItemsArray);
                    jsonScribble.put("sheet_columns", sheetColumnsArray);
                }


                //Attach Contact Items
                JSONArray myContacts = new JSONArray();
                ArrayList<Table_SharedScribbleContacts> alContacts = mShareScribbleContacts.getAll(SHARE_ID);
                if (alContacts != null) {
                    for (Table_SharedScribbleContacts contact : alContacts) {
                        // Every contact is sent unless SELECTED is exactly "F", so null or other
                        // values count as selected.
                        if (!TextUtils.equals("F", contact.SELECTED)) {
                            JSONObject itemObj = new JSONObject();

                            itemObj.put("name", contact.DISPLAY_NAME);
                            itemObj.put("number", contact.NUMBER);
                            itemObj.put("fcm_token", contact.FCM_TOKEN);

                            myContacts.put(itemObj);
                        }
                    }
                }

                jsonScribble.put("contact_items", myContacts);


                String jsonString = jsonScribble.toString();


                //Write to Cache
                mJSONFile = new File(context.getExternalCacheDir(), "s" + SCRIBBLE_ID + System.currentTimeMillis() + ".json");

                // Any existing file with the same name is removed so Log.write starts from an
                // empty file.
                if (mJSONFile.exists()) mJSONFile.delete();

                Log.write(mJSONFile, jsonString);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * onSuccess receives the server's global id, or 0 when nothing was pending or the server
     * answered "removed".
     */
    public interface AfterUpdate {
        void onSuccess(int global_id);

        void onError(String errorMessage);
    }


    /**
     * Returns this so a listener can be set and another call chained on the same instance.
     */
    public Scribble_Share setListener(AfterUpdate afterUpdate) {
        this.mAfterUpdate = afterUpdate;
        return this;
    }


    /**
     * Each call creates a single-thread executor; shutdown right after submitting lets the queued
     * task finish and then lets the thread end.
     */
    public void upload() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new ShareAsync(this).executeOnExecutor(executor);
        executor.shutdown();
    }


    /**
     * Keeps Scribble_Share reachable until it has answered: its callers hold no reference to it.
     */
    private static class ShareAsync extends AsyncTask<Void, Void, Integer> {
        final WeakReference<Scribble_Share> reference;
        final Scribble_Share share;

        ShareAsync(Scribble_Share instance) {
            reference = new WeakReference<>(instance);
            share = instance;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so an error from an earlier upload
            // cannot leak into this one.
            reference.get().mError = "";
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            try {
                MultipartEntity multipartEntity = new MultipartEntity();

                // Fixed action and subAction parts tell the server this is a scribble JSON upload;
                // the file goes as json_file.
                multipartEntity.addPart("action", new StringBody("scribble"));
                multipartEntity.addPart("subAction", new StringBody("uploadjson"));
                multipartEntity.addPart("json_file", new FileBody(reference.get().mJSONFile));


                String responseString = Http.submitMultiData(multipartEntity, "");
                // A response that does not parse to JSON is reported with the raw text in mError.
                JSONObject mJson = Http.getJSON(responseString);

                int globalid = 0;
                if (mJson == null) {
                    reference.get().mError = "Error: " + responseString;
                } else {
                    // A reply without a status field is treated as "error".
                    String status = (mJson.has("status") ? mJson.getString("status") : "error");

                    if (TextUtils.equals(status, "success")) {
                        // On success the id comes from data.global_id; a missing field throws and
                        // is reported by the catch below.
                        globalid = mJson.getJSONObject("data").getInt("global_id");
                    } else {
                        // On "removed" the local share row and its contacts are deleted by
                        // SHARE_ID and mError stays empty, so the listener gets onSuccess(0).
                        if (TextUtils.equals(status, "removed")) {
                            try {
                                ActivityEx.Db.delete("scribbles_shared", " ID=" + String.valueOf(reference.get().SHARE_ID), null);
                                ActivityEx.Db.delete("scribbles_shared_contacts", " SHARE_ID=" + String.valueOf(reference.get().SHARE_ID), null);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any other status is an error.
                            reference.get().mError = "Error: Invalid Response";
                        }
                    }
                }

                return globalid;
            } catch (Exception ex) {
                Log.d("MobileValidator.bg", ex.toString());
                reference.get().mError = "Error: " + ex.toString();
                // null is returned only with mError set, so onPostExecute takes the error branch
                // and never unboxes it.
                return null;
            }
        }

        @Override
        protected void onPostExecute(Integer globalId) {
            super.onPostExecute(globalId);

            try {
                // Success or failure is decided only by mError, not by globalId.
                if (reference.get().mAfterUpdate != null) {
                    if (TextUtils.isEmpty(reference.get().mError)) {
                        // globalId is unboxed to int here; it is non-null because mError is empty.
                        reference.get().mAfterUpdate.onSuccess(globalId);
                    } else {
                        reference.get().mAfterUpdate.onError(reference.get().mError);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // If the listener itself throws, NetworkChangeReceiver.process is called with the
                // application context.
                NetworkChangeReceiver.process(ActivityEx.appContext);
            }

        }
    }

}
