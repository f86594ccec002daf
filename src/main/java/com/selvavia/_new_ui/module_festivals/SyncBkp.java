/*
 * Downloads festival events, festival types, groups and greetings from the server in one multipart
 * request and writes them into local tables through the shared database handle ActivityEx.Db.
 * SyncTask.run starts the work on its own single-thread executor. doInBackground posts the request
 * and judges the reply either as plain text or as JSON. Only a JSON reply whose status is success
 * leads to the four save methods, run in turn. Those methods read the parsed reply kept in
 * jResponse, so they depend on doInBackground having parsed it first, and each catches its own
 * exceptions so one failing save does not stop the next.
 */
package main.java.com.selvavia._new_ui.module_festivals;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.base.abstracts.ActivityEx;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.DateUtils;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Pref;
import main.java.com.selvavia._new_ui.module_shopping.classes.Store;

import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONObject;

public class SyncBkp {
    /**
     * Fetches festivals, their types, groups and greetings from the server
     * and stores them in the local database.
     */
    public static class SyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Held weakly so a running task does not keep the Context alive; each use calls get(),
         * which returns null once the Context has been collected.
         */
        private final WeakReference<Context> mContext;

        /**
         * Raw reply body from Http.submitMultiData, examined first as plain text and then as JSON.
         */
        private String mResponse = "";
        /**
         * Text after the first colon of a non-JSON reply; for a reply such as "error:bad filter"
         * it holds "bad filter".
         */
        private String mResponseMessagae = "";
        /**
         * Parsed JSON reply; it stays null for plain-text replies, and the save methods read it
         * only after doInBackground has parsed it and seen a success status.
         */
        private JSONObject jResponse = null;

        public SyncTask(Context context) {
            mContext = new WeakReference<Context>(context);
        }

        /**
         * Runs the task on a new one-thread executor instead of the default AsyncTask executor;
         * calling shutdown right after still lets the already submitted task finish, and then the
         * thread ends.
         */
        public void run() {
            //Limit number of parallel processes to 1
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor);
            executor.shutdown();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The saved CAL_PREF setting is sent as the lfilter part of the request.
                Settings setObj = new Settings(mContext.get(), ActivityEx.Db);
                MultipartEntity multipartEntity = new MultipartEntity();
                multipartEntity.addPart("action", new StringBody("get_events"));
                multipartEntity.addPart("lfilter", new StringBody(setObj.getSetting("CAL_PREF")));
                mResponse = Http.submitMultiData(multipartEntity, "");

                // A reply that is not JSON counts as success only if it starts with "success" in
                // any letter case, so "Success:done" returns true and "Error:failed" returns
                // false; nothing is saved either way because jResponse stays null.
                if (!Http.tryToJSON(mResponse)) {
                    if(mResponse.contains(":")) {
                        // When a colon is present, the message after the first colon is kept
                        // before the success test is made.
                        mResponseMessagae = mResponse.substring(mResponse.indexOf(":") + 1);
                        if(!mResponse.toLowerCase().startsWith("success"))
                            return false;
                    }
                    else if(!mResponse.toLowerCase().startsWith("success"))
                        return false;
                    return true;
                }

                // status starts false, so a reply that looks like JSON but fails to parse or lacks
                // a status field ends as a failed sync.
                boolean status = false;
                try {
                    jResponse = new JSONObject(mResponse);
                    status = jResponse.getString("status").equalsIgnoreCase("success");
                } catch (Exception e) {
                    //No action - just handled for falsity
                }

                if(status) {
                    // Festival rows and their reminders are written first, then the type, group
                    // and greeting tables are replaced; each save returns early if the data object
                    // is missing.
                    saveEvents(); saveTypes(); saveGroups(); saveGreets();
                }
                return status;
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        }

        /**
         * Replaces each server festival by its server id (sid). A row marked local_updated T is
         * left untouched; any other match is deleted together with its F-type reminders, and a
         * fresh row and reminder are inserted. The try wraps the whole loop, so one failing
         * festival skips all later ones in the array.
         */
        private void saveEvents(){
            try {
                if(!jResponse.has("data")) return;
                JSONArray jArrFestivals = jResponse.getJSONObject("data").getJSONArray("data");
                // An empty array returns before touching the database, so existing festivals stay
                // as they are.
                if(jArrFestivals == null || jArrFestivals.length() == 0) return;

                // Voice and popup flags default to true when the preferences were never set, and
                // they are read once for the whole batch.
                boolean voice_enabled = Pref.init(mContext.get()).getBoolean("REMINDER_VOICE_COMMAND", true);
                boolean popup_enabled = Pref.init(mContext.get()).getBoolean("REMINDER_POPUP", true);
                ContentValues values;
                for (int i = 0; i < jArrFestivals.length(); i++) {
                    JSONObject festival = jArrFestivals.getJSONObject(i);
                    // Looks up the local copy by the server id stored in sid.
                    Cursor cursor = ActivityEx.Db.rawQuery("SELECT * FROM festivals WHERE sid=" + Store.getJInt(festival, "id"), null);
                    try {
                        if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
                        {
                            // Locally updated events are kept as they are
                            if("T".equals(cursor.getString(cursor.getColumnIndex("local_updated")))) {
                                // A continue inside the try still runs the finally block, so the
                                // cursor is closed before the next festival.
                                continue;
                            }
                            // Reminders are keyed by the local row id, not the server id, so that
                            // id is read before the row is deleted.
                            int fest_id = cursor.getInt(cursor.getColumnIndex("id"));
                            ActivityEx.Db.delete("festivals", "id=" + fest_id, null);
                            ActivityEx.Db.delete("reminders", "TYPE='" + "F" + "'"
                                    + "  AND " + "pid=" + fest_id, null);
                        }
                    } finally {
                        if(cursor!=null) cursor.close();
                    }

                    String s_time_from = Store.getJString(festival, "event_time_from");
                    String s_time_to = Store.getJString(festival, "event_time_to");
                    // A midnight start or end from the server is replaced by default hours:
                    // 00:00:00 becomes 08:00:00 for the start and 17:00:00 for the end; any other
                    // value, including null, passes through unchanged.
                    if(TextUtils.equals("00:00:00", s_time_from)) s_time_from ="08:00:00";
                    if(TextUtils.equals("00:00:00", s_time_to)) s_time_to ="17:00:00";

                    values = new ContentValues();
                    values.put("sid", Store.getJInt(festival, "id"));
                    values.put("place_name", Store.getJString(festival, "place_name"));
                    values.put("event_title", Store.getJString(festival, "event_title"));
                    values.put("event_details", Store.getJString(festival, "event_details"));
                    values.put("event_from", Store.getJString(festival, "event_from"));
                    values.put("event_to", Store.getJString(festival, "event_to"));
                    values.put("event_time_from", s_time_from);
                    values.put("event_time_to", s_time_to);
                    values.put("group_name", Store.getJString(festival, "group_name"));
                    values.put("event_types", Store.getJString(festival, "event_types"));
                    // New rows are stored with local_updated F, the value that the keep check
                    // above does not protect.
                    values.put("local_updated", "F");
                    // The new local row id returned here links the reminder to this festival
                    // through PID.
                    long lid = ActivityEx.Db.insert("festivals", "id", values);

                    //Save reminder
                    final String date = Store.getJString(festival, "event_from") + " " + s_time_from;
                    // The reminder time is the event_from date followed by the adjusted start
                    // time, for example "<event_from> 08:00:00" when the server sent 00:00:00.
                    Date date_dt = DateUtils.getDateTime(date);
                    Date CURRENT_DATE = DateUtils.getDateTime();
                    // An event whose start time has already passed is saved with reminded set to
                    // true.
                    boolean reminded = CURRENT_DATE.after(date_dt);
                    Reminder reminder = new Reminder(mContext.get(), ActivityEx.Db);
                    reminder.PID = (int)lid;
                    reminder.enabled = true;
                    reminder.reminded = reminded;
                    reminder.changed = true;
                    reminder.type = "F";
                    reminder.remindOn = date;
                    reminder.repeatFrq = "N";
                    reminder.msgMode = "JAM";
                    reminder.msgAlt = "JAM";
                    reminder.frqDays = 1;
                    reminder.voice_enabled = voice_enabled;
                    reminder.popup_enabled = popup_enabled;
                    reminder.snooze_total = 0;
                    // save receives the local festival id and type F again, matching the PID and
                    // type fields set above.
                    reminder.save((int) lid, "F");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Clears festivals_types by passing an empty where clause, then refills it from the types
         * array; a missing or empty array returns before the delete, so the old types are kept.
         */
        private void saveTypes(){
            try {
                if(!jResponse.has("data")) return;
                JSONArray jArrTypes = jResponse.getJSONObject("data").getJSONArray("types");
                if(jArrTypes == null || jArrTypes.length() == 0) return;

                // If an insert throws after this delete, the table is left holding only the rows
                // inserted so far.
                ActivityEx.Db.delete("festivals_types", "", null);
                for (int i = 0; i < jArrTypes.length(); i++) {
                    JSONObject type = jArrTypes.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("type_name", Store.getJString(type, "type_name"));
                    ActivityEx.Db.insert("festivals_types", "", values);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Same replace-all pattern as saveTypes, applied to festivals_groups and the groups array.
         */
        private void saveGroups(){
            try {
                if(!jResponse.has("data")) return;
                JSONArray jArrGroups = jResponse.getJSONObject("data").getJSONArray("groups");
                if(jArrGroups == null || jArrGroups.length() == 0) return;

                ActivityEx.Db.delete("festivals_groups", "", null);
                for (int i = 0; i < jArrGroups.length(); i++) {
                    JSONObject group = jArrGroups.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("group_name", Store.getJString(group, "group_name"));
                    ActivityEx.Db.insert("festivals_groups", "", values);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Replaces the greetings table with the greets array, keeping each greeting's server id in
         * sid along with its email and SMS texts.
         */
        private void saveGreets(){
            try {
                if(!jResponse.has("data")) return;
                JSONArray jArrGreets = jResponse.getJSONObject("data").getJSONArray("greets");
                if(jArrGreets == null || jArrGreets.length() == 0) return;

                ActivityEx.Db.delete("greetings", "", null);
                for (int i = 0; i < jArrGreets.length(); i++) {
                    JSONObject greet = jArrGreets.getJSONObject(i);
                    ContentValues values = new ContentValues();
                    values.put("sid", Store.getJInt(greet, "id"));
                    values.put("name", Store.getJString(greet, "name"));
                    values.put("description", Store.getJString(greet, "description"));
                    values.put("email_subject", Store.getJString(greet, "email_subject"));
                    values.put("email_body", Store.getJString(greet, "email_body"));
                    values.put("sms_message", Store.getJString(greet, "sms_message"));
                    ActivityEx.Db.insert("greetings", "", values);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

    }
}
