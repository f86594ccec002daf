/*
 * Downloads medication plans shared to this device's phone number, saves each into the local
 * prescription tables and raises a notification that opens the medication view for the saved
 * global ids. handleReception starts a GetMedicationFromServer task. The task fetches the pending
 * list, saves every entry through validateAMedicationAndSave, reports the saved ids back to the
 * server, then hands the id array to an AfterReceived callback from onPostExecute. handleAlert
 * skips the download and notifies for one id taken from the message bundle.
 * validateAMedicationAndSave rebuilds a prescription's patterns, schedules, reminders, medicine
 * list and history inside one SQL transaction, or stores the payload in a cache file when the
 * local shared record is flagged P or D with an older version.
 */
package main.java.com.selvavia._new_ui.synced_sharing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import main.java.com.selvavia._new_ui.custom_classes.Notification;
import main.java.com.selvavia._new_ui.custom_classes.Reminder;
import main.java.com.selvavia._new_ui.custom_classes.Settings;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Http;
import main.java.com.selvavia._new_ui.custom_classes.libraries.Log;
import main.java.com.selvavia._new_ui.custom_classes.libraries.PhoneNumberCleaner;
import main.java.com.selvavia._new_ui.database.Table_MedicineList;
import main.java.com.selvavia._new_ui.database.Table_MedicinePattern;
import main.java.com.selvavia._new_ui.database.Table_MedicinePrescription;
import main.java.com.selvavia._new_ui.database.Table_MedicineSchedules;
import main.java.com.selvavia._new_ui.database.Table_MedicinesHistory;
import main.java.com.selvavia._new_ui.database.Table_SharedMedications;
import main.java.com.selvavia._new_ui.firebase.Firebase_MessagingService;
import main.java.com.selvavia._new_ui.module_medication.Activity_MedicationView;

import org.json.JSONArray;
import org.json.JSONObject;

public class Medication_ShareReceiver {
    // MEDI SHARE
    public static void handleReception(Context activity, SQLiteDatabase Db, String sTitle, String sBody, Bundle data) {
        // The number stored under P_PHONE (empty if unset) is normalised first; the same value is
        // used for the pending-list query and for the later updatePendingFor call.
        String number = PhoneNumberCleaner.format(Settings.getString(activity, Db, "P_PHONE", ""));
        GetMedicationFromServer getMedicationFromServer = new GetMedicationFromServer(activity, Db);
        // Only the success path does anything: onError is empty, so a failed or empty download
        // ends without a notification. onReceived runs after every entry has been saved.
        getMedicationFromServer.run(number, new AfterReceived() {
            @Override
            public void onReceived(int[] ids) {
                showNotification(activity, ids, Db, sTitle, sBody, data);
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * Result channel for GetMedicationFromServer; onPostExecute calls at most one of the two
     * methods once per run.
     */
    public interface AfterReceived {
        void onReceived(int[] ids);

        void onError(String error);
    }

    /**
     * One-shot background download. An AsyncTask instance can only be executed once, so each
     * download needs a new instance started through run.
     */
    public static class GetMedicationFromServer extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so the task does not keep the context alive; get() can return null by the
         * time doInBackground uses it.
         */
        private final WeakReference<Context> mContextRef;
        private final SQLiteDatabase Db;
        /**
         * Non-empty only when the reply is missing or not a success; exceptions are logged but
         * leave it empty.
         */
        private String mError = "";
        private AfterReceived mAfterReceived;
        // data
        private int[] result;
        /**
         * Set by run before execution and sent with both the fetch and the updatePendingFor
         * request.
         */
        private String number;

        public GetMedicationFromServer(Context context, SQLiteDatabase Db) {
            this.mContextRef = new WeakReference<>(context);
            this.Db = Db;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reset so onPostExecute sees only this run's error state.
            mError = "";
            try {
                Http.Params getParams = Http.getParams();
                getParams.add("action", "medication");
                getParams.add("subAction", "getPendingFor");
                getParams.add("number", number);

                // Query is action=medication, subAction=getPendingFor plus the number; the reply
                // is read as {status, data:{count, data:[...]}}.
                JSONObject json = Http.getJSON(Http.fetchStr(getParams.toString()));

                if (json == null) {
                    mError = "Invalid Response From Server";
                } else if (!json.has("status") || !TextUtils.equals(json.getString("status"), "success")) {
                    mError = "Error: Invalid Response";
                } else {

                    JSONObject jsonData = json.getJSONObject("data");
                    // has result
                    int total = jsonData.getInt("count");
                    // With a count of zero or less, result stays null, so onPostExecute reports
                    // "Unknown Error" rather than calling onReceived with an empty array.
                    if (total > 0) {
                        // create
                        JSONArray jsonArray = jsonData.getJSONArray("data");
                        // Sized from the array length, not from count, so each returned entry has
                        // a slot.
                        result = new int[jsonArray.length()];
                        // Collects the saved ids as a quoted, comma-separated list, e.g. ids 12
                        // and 30 give '12','30'.
                        String downloaded = "";
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // validateAMedicationAndSave returns the entry's global id, or 0 when
                            // saving threw; that value goes into both result and the list.
                            int gid = validateAMedicationAndSave(mContextRef.get(), Db, jsonObject);
                            result[i] = gid;
                            // fill updated ids
                            downloaded += (TextUtils.isEmpty(downloaded) ? "" : ",") + "'" + gid + "'";
                        }

                        // update downloaded
                        updateDownloaded(downloaded);
                    }
                }
            } catch (Exception e) {
                // Any network, JSON or save exception ends up here and is only logged; mError
                // stays empty, so the callback outcome depends on whether result was already
                // assigned.
                Log.d("MobileValidator.bg", e.toString());
            }
            return null;
        }

        /**
         * Tells the server which ids were received, for the same number; the reply is ignored and
         * failures are only printed, so the caller cannot see them.
         */
        private void updateDownloaded(String ids) {
            try {
                Http.Params params = Http.getParams();
                params.add("action", "medication");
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
            // Checked in order: a server error first, then a null result, and only then the id
            // array.
            if (mAfterReceived != null) {
                if (!TextUtils.isEmpty(mError)) {
                    mAfterReceived.onError(mError);
                } else if (result == null) {
                    mAfterReceived.onError("Unknown Error");
                } else {
                    mAfterReceived.onReceived(result);
                }
            }
        }

        /**
         * Sets number and the callback before execution, which is why run must be used instead of
         * execute(). Each call makes its own single-thread executor; shutdown() right after
         * submitting lets the queued task finish and then lets the thread end.
         */
        public void run(String number, AfterReceived afterReceived) {
            this.number = number;
            mAfterReceived = afterReceived;
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executeOnExecutor(executor);
            executor.shutdown();
        }
    }

    // alert receiption
    public static void handleAlert(Context context, SQLiteDatabase Db, String sTitle, String sBody, Bundle data) {
        // start notification view
        int global_id = data.getInt("global_id");
        int schedule_no = data.getInt("schedule_no");
        String schedule_time = data.getString("schedule_time");
        // Wraps the single id in an array so the alert path and the download path both go through
        // showNotification.
        int[] ids = new int[]{global_id};
        showNotification(context, ids, Db, sTitle, sBody, data);
    }

    // ====================
    // show notification
    // ====================
    private static void showNotification(Context context, int[] gIds, SQLiteDatabase Db, String sTitle, String sBody, Bundle data) {
        try {
            // Null or empty id arrays produce no notification.
            if (gIds != null && gIds.length != 0) {
                // Bundle.getString returns null when body_info is absent; that null is passed on
                // as is.
                String body_info = data.getString("body_info");
                // make intent
                int batch_id = Firebase_MessagingService.MSG_NOTIFICATION_ID++;
                // start plan view
                Intent intent = new Intent(context, Activity_MedicationView.class);
                // The static counter is read and then incremented, so consecutive notifications
                // get n, n+1 and so on, and do not replace each other.
                intent.putExtra("NID", batch_id);
                // global_ids carries every received id to the activity.
                intent.putExtra("ID", 0);
                intent.putExtra("global_ids", gIds);
                // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TOP
                // reuses an existing instance of the view if one is in the stack.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // batch_id is also the request code, so each notification gets its own
                // PendingIntent; with a shared code, FLAG_UPDATE_CURRENT would overwrite the
                // extras of an earlier one.
                PendingIntent mPendingIntent = PendingIntent.getActivity(context, batch_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                // show notification
                String CHANNEL_ID = Notification.createANotificationChannelHigh(context, "sync_v3", "Sync & Share");
                Firebase_MessagingService.showANotification(context, Db, sTitle, sBody, body_info, null, batch_id, mPendingIntent, CHANNEL_ID);
            }
        } catch (Exception e) {
            // Failures are only printed, so a notification that cannot be built is skipped
            // silently.
            e.printStackTrace();
        }
    }

    // ==============
    // validate a medication and save
    // ==============
    public static int validateAMedicationAndSave(Context context, SQLiteDatabase Db, JSONObject jsonObject) {
        // Guards the rollback in the catch block.
        boolean inTransaction = false;
        try {
            int gid = jsonObject.getInt("global_id");
            int version = jsonObject.getInt("data_version");
            Table_SharedMedications shared = new Table_SharedMedications(context, Db);
            Table_MedicinePrescription medicine = new Table_MedicinePrescription();
            // get and validate
            int sId = 0, MID = 0;
            // check if exists
            if (shared.getByGID(gid)) {
                // check if sent and then received remotely with a newer version
                if ((TextUtils.equals("P", shared.ISSENT) || TextUtils.equals("D", shared.ISSENT))
                        && shared.DATA_VERSION < version) {
                    // mark as updated and keep the received data in a cache file
                    shared.ISSENT = "U";
                    // A record flagged P or D whose stored version is lower than the incoming one
                    // is not overwritten. It is flagged U and the raw JSON goes to
                    // medi_<gid>.json; for example, local version 3 with incoming 5 takes this
                    // path. An equal or higher local version falls through to the normal overwrite
                    // below.
                    shared.set();
                    Log.write(new File(context.getFilesDir(), "medi_" + gid + ".json"), jsonObject.toString());
                    // Returns before any transaction is opened, so nothing needs rolling back, and
                    // the caller still counts the id as received.
                    return gid;
                }
                // For an unknown gid, sId and MID stay 0, so a new prescription is created and a
                // new shared row is inserted later.
                sId = shared.ID;
                MID = shared.MID;
            }
            // validate
            if (MID > 0) medicine = Table_MedicinePrescription.get(Db, MID);
            // start tranasction
            Db.execSQL("BEGIN TRANSACTION");
            // Set right after BEGIN so the catch block only rolls back a transaction that was
            // actually opened; failures before this point just return 0.
            inTransaction = true;
            // put in levels
            medicine.setField("medicine_symptom", jsonObject.getString("medicine_symptom"));
            medicine.setField("medicine_for", jsonObject.getString("medicine_for"));
            medicine.setFieldInt("medicine_for_id", jsonObject.getInt("medicine_for_id"));
            medicine.setField("dr_name", jsonObject.getString("dr_name"));
            medicine.setField("dr_number", jsonObject.getString("dr_number"));
            medicine.setField("prescription", jsonObject.getString("prescription"));
            medicine.setField("description", jsonObject.getString("description"));
            medicine.setField("medication_completed", jsonObject.getString("medication_completed"));
            medicine.save(Db);

            // Read after save so a newly inserted row's id is available; it links every child row
            // below.
            int medicine_id = medicine.getFieldInt("id");
            // clear or create pattern and lists
            Table_MedicinePattern.deleteComplete(Db, medicine_id);
            Table_MedicineList.deleteComplete(Db, medicine_id);
            Table_MedicineSchedules.deleteComplete(Db, medicine_id);
            Table_MedicinesHistory.deleteComplete(Db, medicine_id);

            JSONArray patterns = jsonObject.getJSONArray("patterns");

            // traverse through patterns
            if (patterns != null) {
                for (int a = 0; a < patterns.length(); a++) {
                    JSONObject pattern = patterns.getJSONObject(a);
                    Table_MedicinePattern medicinePattern = new Table_MedicinePattern();
                    // put pattern in siblings
                    medicinePattern.setFieldInt("pid", medicine_id);
                    medicinePattern.setFieldInt("cycle_type", pattern.getInt("cycle_type"));
                    medicinePattern.setFieldInt("cycle_count", pattern.getInt("cycle_count"));
                    medicinePattern.setField("cycle_interval", pattern.getString("cycle_interval"));
                    medicinePattern.setFieldInt("medicate_when", pattern.getInt("medicate_when"));
                    medicinePattern.setField("start_time", pattern.getString("start_time"));
                    medicinePattern.setField("end_time", pattern.getString("end_time"));
                    medicinePattern.setField("schedule_type", pattern.getString("schedule_type"));
                    medicinePattern.setFieldInt("schedule_count", pattern.getInt("schedule_count"));
                    medicinePattern.setFieldInt("schedule_interval", pattern.getInt("schedule_interval"));
                    medicinePattern.setField("schedule_days", pattern.getString("schedule_days"));
                    medicinePattern.setField("start_from", pattern.getString("start_from"));

                    medicinePattern.save(Db);

                    // Local id of the saved pattern, stored on every schedule, list item and
                    // history row created for it.
                    int pattern_id = medicinePattern.getFieldInt("id");

                    // build for mapping
                    SparseIntArray schedule_map = new SparseIntArray(), medicine_map = new SparseIntArray();

                    // The two maps are created fresh for each pattern, so history can only resolve
                    // server ids of schedules and medicines from its own pattern.
                    JSONArray schedules = pattern.getJSONArray("schedules");
                    // build relationships
                    if (schedules != null) {
                        for (int x = 0; x < schedules.length(); x++) {
                            JSONObject schedule = schedules.getJSONObject(x);
                            Table_MedicineSchedules sched = new Table_MedicineSchedules();
                            sched.setFieldInt("pid", medicine_id);
                            sched.setFieldInt("pattern_id", pattern_id);
                            sched.setFieldInt("medicine_no", schedule.getInt("medicine_no"));
                            sched.setField("medicine_on", schedule.getString("medicine_on"));

                            // Saving yields the local id that the reminder and schedule_map both
                            // key on; e.g. server schedule 907 saved as local 15 maps 907 to 15.
                            sched.save(Db);

                            // add alarms
                            int scheduleID = sched.getFieldInt("id");
                            // has remindme
                            JSONObject reminder = schedule.getJSONObject("reminder_data");
                            if (reminder != null) {
                                // Each reminder is keyed by the new local schedule id with type C.
                                // The flags, repeat and message modes are fixed here; only
                                // reminded, remindOn and snooze_total come from the payload.
                                Reminder reminderTable = new Reminder(context, Db);

                                reminderTable.enabled = true;
                                reminderTable.reminded = TextUtils.equals("T", reminder.getString("reminded"));
                                reminderTable.changed = true;
                                reminderTable.voice_enabled = true;
                                reminderTable.popup_enabled = true;

                                reminderTable.PID = scheduleID;
                                reminderTable.type = "C";
                                reminderTable.remindOn = reminder.getString("remindOn");
                                reminderTable.repeatFrq = "N";
                                reminderTable.msgMode = "JAM";
                                reminderTable.msgAlt = "JAM";
                                reminderTable.frqDays = 1;
                                reminderTable.snooze_total = reminder.getDouble("snooze_total");
                                reminderTable.save(reminderTable.PID, "C");
                            }
                            // put in map
                            schedule_map.append(schedule.getInt("id"), scheduleID);
                        }
                    }

                    // list
                    JSONArray medicineArray = pattern.getJSONArray("medicines");
                    if (medicineArray != null) {
                        // Holds 0 while the first item is saved, then that first item's local id
                        // for every later item.
                        int primary = 0;
                        for (int x = 0; x < medicineArray.length(); x++) {
                            JSONObject medicineJson = medicineArray.getJSONObject(x);
                            // get primary
                            if (x == 0) primary = 0;
                            Table_MedicineList medicineItem = new Table_MedicineList();

                            medicineItem.setFieldInt("pid", medicine_id);
                            medicineItem.setFieldInt("pattern_id", pattern_id);
                            medicineItem.setFieldInt("primary_medicine", primary);
                            medicineItem.setField("medicine_name", medicineJson.getString("medicine_name"));
                            medicineItem.setField("medicine_dosage", medicineJson.getString("medicine_dosage"));
                            medicineItem.setField("medicine_stock", medicineJson.getString("medicine_stock"));
                            medicineItem.setFieldDouble("medicine_stock_needed", medicineJson.getDouble("medicine_stock_needed"));
                            medicineItem.setField("medication_completed", medicineJson.getString("medication_completed"));
                            medicineItem.save(Db);

                            // The first item's id is only known after its save; e.g. local ids 41,
                            // 42 and 43 get primary_medicine 0, 41 and 41.
                            if (x == 0) primary = medicineItem.getFieldInt("id");

                            // Maps the server's medicine id to the new local list id for the
                            // history rows below.
                            medicine_map.append(medicineJson.getInt("id"), medicineItem.getFieldInt("id"));
                        }
                    }
                    // history
                    JSONArray history = pattern.getJSONArray("history");
                    if (history != null) {
                        for (int x = 0; x < history.length(); x++) {
                            JSONObject historyJson = history.getJSONObject(x);
                            Table_MedicinesHistory historyItem = new Table_MedicinesHistory();
                            historyItem.setFieldInt("pid", medicine_id);
                            historyItem.setFieldInt("pattern_id", pattern_id);
                            // Server ids are translated through the maps; SparseIntArray.get
                            // returns 0 for an id not built in this pattern, so such rows store 0.
                            historyItem.setFieldInt("medicine_id", medicine_map.get(historyJson.getInt("medicine_id")));
                            historyItem.setFieldInt("schedule_id", schedule_map.get(historyJson.getInt("schedule_id")));
                            historyItem.setFieldInt("medicine_no", historyJson.getInt("medicine_no"));
                            historyItem.setField("medicine_dosage", historyJson.getString("medicine_dosage"));
                            historyItem.setField("medicine_on", historyJson.getString("medicine_on"));
                            historyItem.setFieldInt("medicine_status", historyJson.getInt("medicine_status"));
                            historyItem.setField("medicine_status_on", historyJson.getString("medicine_status_on"));
                            historyItem.save(Db);

                        }
                    }
                }
            }
            // update or insert shared
            if (sId > 0) {
                // An existing shared record keeps its sender details and only gets flag R and the
                // new version.
                shared.ISSENT = "R";
                shared.DATA_VERSION = version;
                shared.set();
            } else {
                // A new record links the local prescription to the gid with the sender fields from
                // the payload; send_only "T" becomes true, any other value false.
                shared.set(medicine_id, gid, jsonObject.getString("sent_by"), jsonObject.getString("sent_by_name"),
                        jsonObject.getString("sent_on"),
                        jsonObject.getString("last_sent_by"), jsonObject.getString("last_sent_by_name"),
                        jsonObject.getString("last_sent"),
                        TextUtils.equals("T", jsonObject.getString("send_only")), "R", version);
            }
            // remove chache file
            File file = new File(context.getFilesDir(), "medi_" + gid + ".json");
            // Any cached payload from an earlier U marking is removed once the full rebuild has
            // run.
            if (file.exists()) {
                file.delete();
            }
            // tranasction updated
            Db.execSQL("COMMIT");
            // The global id is returned only after COMMIT, so a non-zero result means the rows are
            // stored.
            return gid;

        } catch (Exception e) {
            // Undoes every table change made since BEGIN, leaving the prescription as it was
            // before this call.
            if (inTransaction) Db.execSQL("ROLLBACK");
            e.printStackTrace();
        }
        // 0 signals failure to the caller, which still places it in its result and downloaded
        // lists.
        return 0;
    }
}
