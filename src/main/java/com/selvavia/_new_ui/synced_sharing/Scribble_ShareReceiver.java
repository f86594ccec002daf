/*
 * Fetches the scribbles other users have shared with this phone number, stores each one locally
 * and then posts a notification that opens them. handleReception starts GetScribblesFromServer,
 * which queries the server off the main thread and saves each scribble through
 * validateAScribleAndSave. It then tells the server which global ids it received and hands the ids
 * back through AfterReceived on the main thread. The SQLiteDatabase passed in is shared by all
 * steps, together with cache files named sh_<global id>.json in the app files directory.
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.app.PendingIntent;
import android.content.ContentValues;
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
import main.java.com.selvavia._new_ui.custom_classes.module_classes.Scribbles;
import main.java.com.selvavia._new_ui.database.Table_SharedScribbles;
import main.java.com.selvavia._new_ui.database.Table_Sheet;
import main.java.com.selvavia._new_ui.database.Table_SheetColumn;
import main.java.com.selvavia._new_ui.firebase.Firebase_MessagingService;
import main.java.com.selvavia._new_ui.module_scribbles.Activity_Scribble_View;

import org.json.JSONArray;
import org.json.JSONObject;

public class Scribble_ShareReceiver {

    /**
     * extras must be non-null because it is read directly; the phone number comes from the P_PHONE
     * setting, empty by default, and is normalised before it is sent.
     */
    public static void handleReception(Context context, SQLiteDatabase Db, String title, String body, Bundle extras) {
        String b_info = extras.getString("body_info");
        String number = PhoneNumberCleaner.format(Settings.getString(context, Db, "P_PHONE", ""));
        new GetScribblesFromServer(context, Db).run(number, new AfterReceived() {
            @Override
            public void onReceived(int[] shared_gids) {
                try {
                    // Entries are 0 for scribbles that failed to save, since
                    // validateAScribleAndSave returns 0 on any exception; the notification is
                    // still shown if the array is non-empty.
                    if(shared_gids == null || shared_gids.length == 0) return;
                    // Takes the shared counter and advances it so each notification gets its own
                    // id and PendingIntent request code; with FLAG_UPDATE_CURRENT a reused code
                    // would overwrite the extras of an earlier pending notification.
                    int notification_id = Firebase_MessagingService.MSG_NOTIFICATION_ID;
                    Firebase_MessagingService.MSG_NOTIFICATION_ID++;
                    Intent intent = new Intent(context, Activity_Scribble_View.class);
                    intent.putExtra("NID", notification_id);
                    intent.putExtra("ID", 0);
                    intent.putExtra("global_ids", shared_gids);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pendingIntent = PendingIntent.getActivity(  context,notification_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    String channel_id = Notification.createANotificationChannelHigh(context,"sync_v3","Sync & Share");
                    Firebase_MessagingService.showANotification(context, Db, title, body, b_info, null, notification_id, pendingIntent, channel_id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Errors are dropped, so no notification appears; this includes a server reply with
            // count 0, which reaches here as "Unknown Error".
            @Override
            public void onError(String msg) {

            }
        });
    }
    /**
     * Both methods are called from onPostExecute on the main thread, and exactly one of them is
     * called per run.
     */
    public interface AfterReceived{
        void onReceived(int[] shared_ids);
        void onError(String msg);
    }

    /**
     * number and mAfterReceived are only set by run(), so the task must be started through run()
     * rather than by calling execute directly.
     */
    public static class GetScribblesFromServer extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so the task does not keep the context alive; get() returns null once the
         * context has been collected.
         */
        private final WeakReference<Context> mContextRef;
        private final SQLiteDatabase Db;
        private AfterReceived mAfterReceived;
        /**
         * An empty mError means no failure was detected; result stays null unless the server
         * reported at least one scribble.
         */
        private String mError = "";
        private String number;
        private int[] result;

        public GetScribblesFromServer(Context context, SQLiteDatabase db) {
            mContextRef = new WeakReference<>(context);
            Db = db;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... strings) {
            // Reset so that onPostExecute only reports a failure from this run.
            mError = "";
            try {
                Http.Params params = Http.getParams();
                params.add("action", "scribble");
                params.add("subAction", "getPendingFor");
                params.add("number", number);
                JSONObject response = Http.getJSON(Http.fetchStr(params.toString()));
                // A reply that does not parse as JSON is reported through onError with this
                // message.
                if (response == null) mError = "Invalid Response From Server";
                else {
                    if (!response.has("status") || !TextUtils.equals(response.getString("status"), "success")) {
                        mError = "Error: Invalid Response";
                    } else {
                        JSONObject data = response.getJSONObject("data");
                        // With count 0, result is left null, so onPostExecute calls
                        // onError("Unknown Error") instead of onReceived.
                        if (data.getInt("count") > 0) {
                            JSONArray scribbleArray = data.getJSONArray("data");
                            result = new int[scribbleArray.length()];
                            String ids = "";
                            for (int i = 0; i < scribbleArray.length(); i++) {
                                JSONObject json = scribbleArray.getJSONObject(i);
                                int globalId = validateAScribleAndSave(mContextRef.get(), Db, json);
                                result[i] = globalId;
                                // Builds a quoted, comma-separated id list; for example, global
                                // ids 12 and 15 give "'12','15'", and a failed save adds '0'.
                                ids += (TextUtils.isEmpty(ids) ? "" : ",") + "'" + globalId + "'";
                            }
                            // The server is acknowledged once per batch and only after every item
                            // has been processed.
                            updateDownloaded(ids);
                        }
                    }
                }
            } catch (Exception e) {
                // mError is not set here, so an exception after result was created delivers the
                // partly filled array, with 0 in unfilled slots; an earlier one leaves result
                // null.
                Log.d("MobileValidator.bg", e.toString());
            }

            return null;
        }

        /**
         * Tells the server which pending scribbles were fetched; its reply is ignored and failures
         * are only printed.
         */
        private void updateDownloaded(String ids) {
            try {
                Http.Params params = Http.getParams();
                params.add("action", "scribble");
                params.add("subAction", "updatePendingFor");
                params.add("number", number);
                params.add("ids", ids);
                Http.fetchStr(params.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // An error message takes precedence; a null result with no message becomes "Unknown
            // Error".
            if (mAfterReceived != null) {
                if (!TextUtils.isEmpty(mError)) mAfterReceived.onError(mError);
                else {
                    if (result == null) mAfterReceived.onError("Unknown Error");
                    else mAfterReceived.onReceived(result);
                }
            }
        }

        /**
         * Stores the number and callback before execution so that doInBackground sees them.
         * shutdown() stops new work but lets the already queued task finish, after which the
         * thread ends.
         */
        public void run(String number, AfterReceived afterReceived) {
            this.number = number;
            mAfterReceived = afterReceived;
            ExecutorService exec = Executors.newSingleThreadExecutor();
            executeOnExecutor(exec);
            exec.shutdown();
        }
    }

    /**
     * Returns global_id when the scribble was stored or set aside for later, and 0 if anything
     * throws.
     */
    public static int validateAScribleAndSave(Context c, SQLiteDatabase Db, JSONObject scribbleJson) {
        try {
            int global_id = scribbleJson.getInt("global_id");
            int data_version = scribbleJson.getInt("data_version");
            Table_SharedScribbles table_sharedScribbles = new Table_SharedScribbles(c, Db);
            int shared_id = 0;
            int scribble_id = 0;
            // getByGID loads the existing sharing record's fields into the table object when one
            // is found.
            if (table_sharedScribbles.getByGID(global_id)) {
                // A record in state P or D is not overwritten by a newer server version. Instead
                // it is marked U and the JSON is cached to a file, returning before any
                // transaction starts. For example, a local version of 3 and an incoming version of
                // 5 take this branch. An equal or older version falls through and overwrites the
                // local copy.
                if (TextUtils.equals("P", table_sharedScribbles.ISSENT) || TextUtils.equals("D", table_sharedScribbles.ISSENT)) {
                    if (table_sharedScribbles.DATA_VERSION < data_version) {
                        table_sharedScribbles.ISSENT = "U";
                        table_sharedScribbles.set();
                        Log.write(new File(c.getFilesDir(), "sh_" + global_id + ".json"), scribbleJson.toString());
                        return global_id;
                    }
                }
                // Reusing the existing ids makes saveOrUpdateScribble update the local scribble
                // instead of inserting a new one.
                shared_id = table_sharedScribbles.ID;
                scribble_id = table_sharedScribbles.SCRIBBLE_ID;
            }
            Scribbles scribble = new Scribbles(c, Db, "S");
            Table_Sheet table_sheet = new Table_Sheet(c, Db);
            Table_SheetColumn table_sheetColumn = new Table_SheetColumn(c, Db);
            // Everything from here to COMMIT is undone by the ROLLBACK in the catch if any step
            // throws.
            Db.execSQL("BEGIN TRANSACTION");
            if (scribble_id > 0) scribble.openScribble(scribble_id);
            ContentValues cv = new ContentValues();
            cv.put("TITLE", scribbleJson.getString("title"));
            cv.put("MEMO", scribbleJson.getString("memo"));
            cv.put("CATEGORY", scribbleJson.getString("category"));
            cv.put("METADATA", scribbleJson.getString("metadata"));
            // The sender's sent_on time fills both TIME and LAST_TIME.
            cv.put("TIME", scribbleJson.getString("sent_on"));
            cv.put("LAST_TIME", scribbleJson.getString("sent_on"));

            cv.put("SCRIBBLE_TYPE", "S");
            int saved_id = scribble.saveOrUpdateScribble(scribble_id,cv);
            // Only sheet-type scribbles carry rows and columns; existing ones are deleted first so
            // a re-received sheet replaces its contents instead of appending to them.
            if (TextUtils.equals(scribbleJson.getString("metadata"), "xxxxx-sheet-meta-key-xxxxx")) {
                if (scribble_id > 0) {
                    table_sheet.removeAll(scribble_id);
                    table_sheetColumn.removeAll(scribble_id);
                }
                JSONArray sheet_items = scribbleJson.getJSONArray("sheet_items");
                JSONArray sheet_columns = scribbleJson.getJSONArray("sheet_columns");
                // getJSONArray throws when the key is absent rather than returning null, so a
                // sheet without these arrays rolls back the whole save.
                if (sheet_items != null) {
                    for (int i = 0; i < sheet_items.length(); i++) {
                        JSONObject itemJson = sheet_items.getJSONObject(i);
                        table_sheet.set(
                                saved_id,
                                itemJson.getString("col1"),
                                itemJson.getString("col2"),
                                itemJson.getString("col3"),
                                itemJson.getInt("col_color"),
                                itemJson.getInt("item_edited"));
                    }
                }
                if (sheet_columns != null) {
                    for (int i = 0; i < sheet_columns.length(); i++) {
                        JSONObject columnJson = sheet_columns.getJSONObject(i);
                        int colWidth, extWidth;
                        // Missing widths default to 50 for the first column and 25 for the others;
                        // ext_width defaults to 0.
                        if (columnJson.has("col_width")) colWidth = columnJson.getInt("col_width");
                        else if (i == 0) colWidth = 50;
                        else colWidth = 25;
                        if (columnJson.has("ext_width")) extWidth = columnJson.getInt("ext_width");
                        else extWidth = 0;
                        table_sheetColumn.set(
                                saved_id,
                                columnJson.getInt("col_id"),
                                columnJson.getString("col_name"),
                                columnJson.getString("col_type"),
                                colWidth,
                                columnJson.getInt("col_visible") != 0,extWidth);
                    }
                }
            }
            // An existing record is marked R with the new version; otherwise a new record is
            // created in state R with the sender details.
            if (shared_id > 0) {
                table_sharedScribbles.ISSENT = "R";
                table_sharedScribbles.DATA_VERSION = data_version;
                table_sharedScribbles.set();
            } else {
                table_sharedScribbles.set(saved_id, global_id, scribbleJson.getString("sent_by"),
                        scribbleJson.getString("sent_by_name"),
                        scribbleJson.getString("sent_on"),
                        scribbleJson.getString("last_sent_by"),
                        scribbleJson.getString("last_sent_by_name"),
                        scribbleJson.getString("last_sent"),
                        TextUtils.equals("T", scribbleJson.getString("send_only")),
                        "R",
                        data_version);
            }
            // Deletes any copy cached earlier by the deferred-update branch, because the stored
            // data is now current.
            File cache_file = new File(c.getFilesDir(), "sh_" + global_id + ".json");
            if (cache_file.exists()) cache_file.delete();
            Db.execSQL("COMMIT");
            return global_id;
        } catch (Exception e) {
            // Checked because exceptions before BEGIN TRANSACTION happen outside any transaction.
            if (Db.inTransaction()) Db.execSQL("ROLLBACK");
            e.printStackTrace();
        }
        return 0;
    }
}
